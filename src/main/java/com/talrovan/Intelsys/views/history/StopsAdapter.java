/*
 * Binds each Stop to a row with two tappable parts: the travel before it, showing duration and
 * distance, and the stop itself, showing number, place, arrival time and stop length. Taps on
 * those two parts go to the HistoryListener.
 */
package com.talrovan.Intelsys.views.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.stops.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops of the legacy history, numbered like their pins, each under the travel that led to it.
 */
public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

    private List<Stop> stops = new ArrayList<>();
    private HistoryListener historyListener;

    public void setHistoryListener(HistoryListener historyListener) {
        this.historyListener = historyListener;
    }

    public void setData(List<Stop> stops) {
        // The list is kept as given, not copied, and setting it does not notify the RecyclerView.
        this.stops = stops;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_stop, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Stop stop = stops.get(position);
        // Distance uses two decimals in the default locale, so 3.456 reads "3.46 km", or "3,46 km"
        // where the comma is the decimal mark.
        holder.travel.setText(stop.getTimeIntervalBetweenStopsFormatted() + " (" + String.format("%.2f km", stop.getTravDist()) + ")");
        // Numbers count from 1 by list position, so they follow the order of the list passed to
        // setData.
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(stop.getLocationName());
        holder.time.setText(stop.getStuDateTime().toString("HH:mm") + " " + stop.getFormattedStopTime());
        // The listener is called directly, so setHistoryListener must have run before any row is
        // tapped.
        holder.travel.setOnClickListener(v -> historyListener.onTravelClicked(stop));
        holder.stop.setOnClickListener(v -> historyListener.onStopClicked(stop));
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView travel;
        final View stop;
        final TextView number;
        final TextView name;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            travel = view.findViewById(R.id.stop_travel);
            stop = view.findViewById(R.id.stop_row);
            number = view.findViewById(R.id.stop_number);
            name = view.findViewById(R.id.stop_name);
            time = view.findViewById(R.id.stop_time);
        }
    }
}
