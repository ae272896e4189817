/*
 * Lists drives in a RecyclerView, one row per drive with date, start and end times, both
 * addresses, total distance and private distance. The adapter subscribes once to the listener's
 * drive stream in its constructor and replaces its whole list on each emission. A row click
 * reports the drive currently bound to that holder back to the listener.
 */
package com.talrovan.Intelsys.kmadmin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class DrivesRecyclerViewAdapter extends RecyclerView.Adapter<DrivesRecyclerViewAdapter.ViewHolder> {

    /**
     * Implemented by the hosting activity, which receives row taps and supplies the drive stream.
     */
    interface Listener {
        void onDriveSelected(Drive drive);
        Observable<List<Drive>> getDrives();
    }

    private CompositeDisposable disposableBag = new CompositeDisposable();

    private final ArrayList<Drive> drives;
    private final Listener listener;

    DrivesRecyclerViewAdapter(Listener listener) {
        this.listener = listener;

        this.drives = new ArrayList<>();

        // Subscribed during construction, so the listener must already be able to serve getDrives
        // when the adapter is created.
        listener.getDrives()
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .subscribe(drives -> {
                    // The same list instance is cleared and refilled, then every row is redrawn;
                    // the empty list emitted on a range change empties the screen.
                    this.drives.clear();
                    this.drives.addAll(drives);
                    notifyDataSetChanged();
                });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kmadmin, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Drive drive = drives.get(position);
        if (drive != null) {
            holder.setDrive(drive);
        }
    }

    @Override
    public int getItemCount() {
        return drives.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView date;
        private final TextView startTime;
        private final TextView endTime;
        private final TextView startLoc;
        private final TextView endLoc;
        private final TextView totalDistance;
        private final TextView privateDistance;

        private Drive drive;

        ViewHolder(View view) {
            super(view);

            this.view = view;
            date = view.findViewById(R.id.date);
            startTime = view.findViewById(R.id.start_time);
            endTime = view.findViewById(R.id.end_time);
            startLoc = view.findViewById(R.id.start_address);
            endLoc = view.findViewById(R.id.end_address);
            totalDistance = view.findViewById(R.id.history_total_distance);
            privateDistance = view.findViewById(R.id.private_distance);

            // The drive field is read at click time, so a recycled holder reports whatever drive
            // it was last bound to.
            RxView.clicks(this.view).subscribe(aVoid -> {
                listener.onDriveSelected(drive);
            });
        }

        void setDrive(Drive drive) {
            this.drive = drive;
            populate();
        }

        private void populate() {
            // Both patterns use the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            date.setText(dateFormat.format(drive.start));
            startTime.setText(timeFormat.format(drive.start));
            endTime.setText(timeFormat.format(drive.end));
            startLoc.setText(drive.addressStart);
            endLoc.setText(drive.addressEnd);
            // Two decimals with the default locale's separator, so 12.5 shows as "12.50 km" or
            // "12,50 km".
            totalDistance.setText(String.format("%1$.2f km", drive.totalDistance));
            if (drive.privateDistance != null) {
                privateDistance.setText(String.format("%1$.2f km", drive.privateDistance));
            } else {
                // Blank when the server sent no private distance.
                privateDistance.setText("");
            }
        }
    }
}
