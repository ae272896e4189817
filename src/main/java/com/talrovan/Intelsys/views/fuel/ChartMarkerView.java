/*
 * Shows the tooltip for a highlighted chart point, with its time, fuel and speed. The constructor
 * builds two lookup tables from the chart data, each keyed by a point's x value and holding the
 * ready-made fuel or speed text. Fuel comes from lines whose id starts with "fuel" and speed from
 * lines whose id starts with "speed". refreshContent turns the highlighted x into a date with the
 * x-axis offset, then looks up both texts by that same x.
 */
package com.talrovan.Intelsys.views.fuel;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.fuel.FuelChartActivity.ChartDataObject;
import com.talrovan.Intelsys.views.fuel.FuelChartActivity.ChartDataPoint;
import com.talrovan.Intelsys.views.fuel.FuelChartActivity.ChartLine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChartMarkerView extends MarkerView {

    private TextView date;
    private TextView fuel;
    private TextView speed;

    private ChartDataObject data;

    /**
     * Keys are point x values and must match the highlighted x exactly. If several fuel lines
     * share an x, the line read last sets the text.
     */
    private HashMap<Float, String> fuelMap;
    private HashMap<Float, String> speedMap;

    public ChartMarkerView(Context context, int layoutResource, ChartDataObject data) {
        super(context, layoutResource);

        this.data = data;

        date = findViewById(R.id.date);
        speed = findViewById(R.id.speed);
        fuel = findViewById(R.id.fuel);

        setOffset(-getWidth() / 2, -getHeight());

        fuelMap = new HashMap<>();
        speedMap = new HashMap<>();

        for (ChartLine line : data.getLines()) {
            if (line.getLineId().startsWith("fuel")) {
                for (ChartDataPoint p : line.getValues()) {
                    // Fuel is rounded to a whole number, so a value of 42.6 with tooltip label "L"
                    // becomes "43 L".
                    fuelMap.put(p.getTime(),
                            String.format(Locale.US, "%1$d %2$s", Math.round(p.getValue()), line.getTooltipLabel()));
                }
            }

            if (line.getLineId().startsWith("speed")) {
                for (ChartDataPoint p : line.getValues()) {
                    // Speed keeps two decimals, so 12.5 with label "km/h" becomes "12.50 km/h".
                    speedMap.put(p.getTime(),
                            String.format(Locale.US, "%1$.2f %2$s", p.getValue(), line.getTooltipLabel()));
                }
            }
        }
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // x is seconds relative to the axis offset. With an offset of 1000 and x of 60.5, the
        // result is round(60.5) + 1000 = 1061 seconds, or 1061000 ms.
        long timestamp = (Math.round(e.getX()) + data.getXConfig().getOffset()) * 1000;

        // The pattern is day.month followed by hours:minutes:seconds, with no year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss");

        String dateText = formatter.format(new Date(timestamp));

        // The lookup uses the unrounded x, while the date above uses the rounded one. An x with no
        // matching point shows "-".
        String fuelText = fuelMap.get(e.getX());
        String speedText = speedMap.get(e.getX());

        fuel.setText(fuelText == null? "-" : fuelText);
        speed.setText(speedText == null? "-" : speedText);

        date.setText(dateText);
    }
}
