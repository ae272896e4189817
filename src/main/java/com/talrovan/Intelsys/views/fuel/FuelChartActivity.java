/*
 * Shows a chart of fuel, speed and ignition for the selected car over a chosen date range, with a
 * time axis. Choosing a range subscribes chartDataObserver to chartDataObservable, which calls the
 * API on an IO thread and delivers the result on the main thread. The observer stores the result
 * in chartData, calls redrawChart, and drives isChartDataExecuting, which shows or hides the
 * loading indicator. redrawChart turns chartData into line data sets: filled bands for areas,
 * plain lines, and two-point segments with difference labels for markings. It also sorts these
 * sets into fuel, speed and ignition groups that the legend buttons toggle. The environment and
 * chartData are saved with the instance state, so a restore with saved data redraws without a new
 * request.
 */
package com.talrovan.Intelsys.views.fuel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.fuel.FuelGraphData;
import com.talrovan.Intelsys.views.NavEnvironment;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FuelChartActivity extends ReportActivity {

    private static final String TAG = FuelChartActivity.class.getName();

    /**
     * This key is read both from the launching intent's extras and from the saved state bundle.
     * Its value must be a NavEnvironment name.
     */
    public static final String STATE_NAV_ENV = "state_nav_env";
    private static final String STATE_CHART_DATA = "state_chart_data";

    private ApiClient apiClient;

    private TextView labelLeftPortrait;
    private TextView labelLeftLandscape;
    private TextView labelRightPortrait;
    private TextView labelRightLandscape;

    private ViewGroup legendBtnContainer;

    private View loadingIndicator;

    private LineChart chart;

    /**
     * redrawChart appends the data sets whose line id starts with "fuel", "speed" or "ignition" to
     * these lists. Each legend button flips visibility for one whole list.
     */
    private ArrayList<LineDataSet> fuelLines = new ArrayList<>();
    private ArrayList<LineDataSet> speedLines = new ArrayList<>();
    private ArrayList<LineDataSet> ignitionLines = new ArrayList<>();

    BottomNavigationView bottomNav;

    ChartDataObject chartData;
    /**
     * Starts as false, turns true when a request is subscribed and turns false on completion or
     * error. Its subscriber in onCreate shows the loading indicator while it is true.
     */
    BehaviorProcessor<Boolean> isChartDataExecuting = BehaviorProcessor.createDefault(false);
    private Disposable chartDataRequest;
    /**
     * The callable runs only when subscribed, after onCreate has set apiClient. It reads the car
     * and the start and end dates at that moment, so each subscription fetches the range current
     * at that time. The lambda's return type proves FuelGraphData is a ChartDataObject.
     */
    Observable<ChartDataObject> chartDataObservable = Observable.<ChartDataObject>fromCallable(() -> {
        ApiClient.ApiResult result = apiClient.callGetFuelGraphData(getSelectedCar().getCarRegNo(), getStart().getTime(), getEnd().getTime());
        return new FuelGraphData(result.content);
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    Observer<ChartDataObject> chartDataObserver = new Observer<ChartDataObject>() {
        @Override
        public void onNext(ChartDataObject data) {
            // This runs on the main thread because of observeOn, so the chart can be touched here.
            chartData = data;
            redrawChart();
        }

        @Override
        public void onError(Throwable e) {
            isChartDataExecuting.onNext(false);
            Log.e(TAG, "error getting chart data object", e);
            // IOExceptions are only logged; every other error is also recorded in Crashlytics. In
            // both cases the user sees a toast and handleApiError gets the error.
            if (!(e instanceof IOException)) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            Toast.makeText(FuelChartActivity.this, R.string.fuel_chart_could_not_load_data, Toast.LENGTH_SHORT).show();
            handleApiError(e);
        }

        @Override
        public void onComplete() {
            isChartDataExecuting.onNext(false);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // A new range cancels the request still running for the previous one, and
            // BaseActivity.onDestroy cancels the last.
            if (chartDataRequest != null) disposables.remove(chartDataRequest);
            chartDataRequest = d;
            disposables.add(d);
            // The chart is cleared so the previous range's data is not shown while the new data
            // loads.
            chart.clear();
            isChartDataExecuting.onNext(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fuel_chart);

        chart = findViewById(R.id.chart);

        setSupportActionBar(findViewById(R.id.toolbar));
        // This is not null because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setReportTitle();

        // Use the credentials of the last login for the API
        apiClient = new ApiClient(getApplicationContext());
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

        loadingIndicator = findViewById(R.id.login_loading);
        // The indicator is visible while a request runs and gone otherwise. The processor starts
        // as false, so the indicator starts out gone.
        isChartDataExecuting.toObservable().subscribe((v) -> {
            if (v) {
                loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.GONE);
            }
        });

        View portraitUnitLabels = findViewById(R.id.unit_labels_portrait);
        labelLeftPortrait = findViewById(R.id.left_label_portrait);
        labelRightPortrait = findViewById(R.id.right_label_portrait);
        labelLeftLandscape = findViewById(R.id.left_label_landscape);
        labelRightLandscape = findViewById(R.id.right_label_landscape);

        legendBtnContainer = findViewById(R.id.legend_buttons_container);
        findViewById(R.id.action_fuel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips every set in the fuel group, so a second tap restores the first
                // state. The speed and ignition buttons below work the same way on their own
                // groups.
                for (LineDataSet set : fuelLines) {
                    set.setVisible(!set.isVisible());
                    chart.invalidate();
                }
            }
        });
        findViewById(R.id.action_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (LineDataSet set: speedLines) {
                    set.setVisible(!set.isVisible());
                    chart.invalidate();
                }
            }
        });
        findViewById(R.id.action_ignition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (LineDataSet set: ignitionLines) {
                    set.setVisible(!set.isVisible());
                    chart.invalidate();
                }
            }
        });

        // in landscape, the chart goes fullscreen, the portrait unit labels are hidden and the left and right
        // units are shown in the top corners instead
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
            portraitUnitLabels.setVisibility(View.GONE);
            labelLeftLandscape.setVisibility(View.VISIBLE);
            labelRightLandscape.setVisibility(View.VISIBLE);
        } else {
            portraitUnitLabels.setVisibility(View.VISIBLE);
            labelLeftLandscape.setVisibility(View.GONE);
            labelRightLandscape.setVisibility(View.GONE);
        }

        // On a fresh start the environment comes from the intent extra. On a restore it comes from
        // the bundle, and valueOf throws if the stored name is not a NavEnvironment constant.
        if (savedInstanceState == null) {
            environment = NavEnvironment.valueOf(getIntent().getExtras().getString(STATE_NAV_ENV));
            onReadyForDateSelection();
        } else {
            environment = NavEnvironment.valueOf(savedInstanceState.getString(STATE_NAV_ENV));
            // Saved chart data is redrawn directly. Only when none was saved, as after a failed or
            // unfinished load, is the range fetched again.
            chartData = (ChartDataObject) savedInstanceState.getParcelable(STATE_CHART_DATA);
            if (chartData != null) {
                redrawChart();
            } else {
                chartDataObservable.subscribe(chartDataObserver);
            }
            displaySelectedDateRange();
        }

        // This runs after environment is set, because the menu it inflates depends on it.
        setupBottomNav();
    }

    public void displaySelectedDateRange() {
        SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy");

        // Each date is shown as day, short month name and four-digit year, and the two are joined
        // by " - ".
        String dateRangeStr = fmt.format(getStart().getTime()) + " - " + fmt.format(getEnd().getTime());

        TextView textView = findViewById(R.id.selected_date_range);
        textView.setText(dateRangeStr);
    }

    /**
     * Each of the two environments gets its own menu. The item for this screen returns true
     * without navigating, the other item opens the matching screen, and any other id returns
     * false. For any other environment no menu is inflated.
     */
    private void setupBottomNav() {
        bottomNav = findViewById(R.id.bottom_nav);
        if (environment == NavEnvironment.FUEL_REPORT) {
            bottomNav.inflateMenu(R.menu.bottom_fuel_report);
            bottomNav.setOnNavigationItemSelectedListener((item) -> {
                switch(item.getItemId()) {
                    case R.id.action_chart:
                        Log.d(TAG, "already at report");
                        return true;
                    case R.id.action_report:
                        showFuelPath();
                        return true;
                }
                return false;
            });
            setActiveBottomNavBarItem(bottomNav, R.id.action_chart);
        } else if (environment == NavEnvironment.LOCATION_HISTORY) {
            bottomNav.inflateMenu(R.menu.bottom_location_history);
            bottomNav.setOnNavigationItemSelectedListener((item) -> {
                switch(item.getItemId()) {
                    case R.id.action_fuel:
                        Log.d(TAG, "already at report");
                        return true;
                    case R.id.action_map:
                        showLocationHistory();
                        return true;
                }
                return false;
            });
            setActiveBottomNavBarItem(bottomNav, R.id.action_fuel);
        }
    }

    /**
     * @return The date selection mode.
     */
    @Override
    public int getPeriodDialogType() {
        // Returns 0 for the location history environment and 1 for every other environment.
        return (environment == NavEnvironment.LOCATION_HISTORY)? 0 : 1;
    }

    @Override
    public void onNewDateRangeSelected(Calendar start, Calendar end) {
        // super runs first, so when the request executes and reads getStart and getEnd it sees the
        // new range.
        super.onNewDateRangeSelected(start, end);
        chartDataObservable.subscribe(chartDataObserver);
        displaySelectedDateRange();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_NAV_ENV, environment.name());
        // A null chartData is stored as null, and on restore that leads to a new request instead
        // of a redraw.
        outState.putParcelable(STATE_CHART_DATA, (Parcelable) chartData);
        super.onSaveInstanceState(outState);
    }

    private void setLeftLabel(String label) {
        labelLeftLandscape.setText(label);
        labelLeftPortrait.setText(label);
    }

    private void setRightLabel(String label) {
        labelRightLandscape.setText(label);
        labelRightPortrait.setText(label);
    }

    private void redrawChart() {
        // A new marker is made on every redraw because its lookup tables are built from the
        // current chartData.
        chart.setMarker(new ChartMarkerView(getApplicationContext(), R.layout.chart_tooltip, chartData));

        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);

        // With no x config the axis keeps its default bounds and labels. With a config, x values
        // are seconds relative to the config's offset.
        ChartAxisConfig xConfig = chartData.getXConfig();
        if (xConfig != null) {
            xAxis.setAxisMinimum(xConfig.getMin());
            xAxis.setAxisMaximum(xConfig.getMax());

            xAxis.setGranularity(xConfig.getStep());
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                private SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Adds the offset and converts seconds to milliseconds. With offset 1000 and
                    // value 3600, the label shows the time of epoch millisecond 4600000.
                    return format.format(new Date((((long) (value + xConfig.getOffset())) * 1000)));
                }
            });
        }

        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setDrawGridLines(true);

        ChartAxisConfig yLeftConfig = chartData.getYLeftConfig();
        if (yLeftConfig != null) {
            setLeftLabel(yLeftConfig.getLabel());
            yAxisLeft.setAxisMinimum(yLeftConfig.getMin());
            yAxisLeft.setAxisMaximum(yLeftConfig.getMax());
        }

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisRight.setDrawGridLines(false);


        ChartAxisConfig yRightConfig = chartData.getYRightConfig();
        if (yRightConfig != null) {
            setRightLabel(yRightConfig.getLabel());
            yAxisRight.setAxisMinimum(yRightConfig.getMin());
            yAxisRight.setAxisMaximum(yRightConfig.getMax());
        }

        chart.getLegend().setEnabled(false);

        List<ILineDataSet> dataSets = new ArrayList<>();

        // Area bands are drawn at the left axis maximum, so when filled they span the chart's full
        // height over their time span.
        float areaLimit = yAxisLeft.getAxisMaximum();
        for (ChartLine line : chartData.getAreas()) {
            // An area needs at least two points to form a segment.
            if (line.getValues().size() < 2) continue;

            ChartDataPoint last = null;
            for (ChartDataPoint point : line.getValues()) {
                if (last != null) {
                    // A point with a value above 0 starts a band that runs to the next point's
                    // time. For points (10,1), (20,0), (30,1), this gives a band from 10 to 20,
                    // nothing from 20 to 30, and then the ghost band from 30 to the axis end.
                    if (last.getValue() > 0) {
                        ArrayList<Entry> values = new ArrayList<>();
                        values.add(new Entry(last.getTime(), areaLimit));
                        values.add(new Entry(point.getTime(), areaLimit));

                        LineDataSet dataSet = new LineDataSet(values, "");
                        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                        dataSet.setColor(line.getFillColor());
                        // The outline is almost zero width, so only the fill is seen.
                        dataSet.setLineWidth(0.01f);
                        dataSet.setDrawFilled(true);
                        dataSet.setDrawCircles(false);
                        dataSet.setDrawValues(false);
                        // The fill alpha of 76 out of 255 gives about 30% opacity.
                        dataSet.setFillAlpha(76);
                        dataSet.setFillColor(line.getFillColor());
                        // Highlighting is off so that tapping a band does not bring up the
                        // tooltip.
                        dataSet.setHighlightEnabled(false);

                        dataSets.add(dataSet);

                        // A line id without a known prefix returns null, so no legend button
                        // toggles that set.
                        ArrayList<LineDataSet> list = getTypedLineList(line.getLineId());
                        if (list != null) {
                            list.add(dataSet);
                        }
                    }
                }
                last = point;
            }

            // Add 'ghost point'
            if (last != null) {
                // When the last point is above 0, its band is extended to the x-axis maximum, so
                // an area still on at the end of the range reaches the right edge.
                if (last.getValue() > 0) {
                    ArrayList<Entry> values = new ArrayList<>();
                    values.add(new Entry(last.getTime(), areaLimit));
                    values.add(new Entry(xAxis.mAxisMaximum, areaLimit));

                    LineDataSet dataSet = new LineDataSet(values, "");
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSet.setColor(line.getFillColor());
                    dataSet.setLineWidth(0.01f);
                    dataSet.setDrawFilled(true);
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setFillAlpha(76);
                    dataSet.setFillColor(line.getFillColor());
                    dataSet.setHighlightEnabled(false);

                    dataSets.add(dataSet);

                    ArrayList<LineDataSet> list = getTypedLineList(line.getLineId());
                    if (list != null) {
                        list.add(dataSet);
                    }
                }
            }
        }

        // Each line point becomes one entry with its own x and y, plotted against the axis the
        // line asks for.
        for (ChartLine line : chartData.getLines()) {
            ArrayList<Entry> values = new ArrayList<>();

            for (ChartDataPoint point : line.getValues()) {
                values.add(new Entry(point.getTime(), point.getValue()));
            }
            LineDataSet dataSet = new LineDataSet(values, line.getName());
            dataSet.setAxisDependency(line.getAxisDependency());
            dataSet.setColor(line.getColor());
            dataSet.setValueTextColor(line.getColor());
            dataSet.setLineWidth(line.getWidth());
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);

            ArrayList<LineDataSet> list = getTypedLineList(line.getLineId());
            if (list != null) {
                list.add(dataSet);
            }

            dataSets.add(dataSet);
        }

        for (ChartLine line : chartData.getMarkings()) {
            // A marking with a single point passes this check but yields no segment, because a
            // segment needs a second point.
            if (line.getValues().size() < 1) continue;

            // markings are drawn from consecutive, non-overlapping pairs of points
            ChartDataPoint last = null;
            for (ChartDataPoint point : line.getValues()) {
                if (last == null) {
                    last = point;
                    continue;
                }

                ArrayList<Entry> values = new ArrayList<>();
                values.add(new Entry(last.getTime(), last.getValue()));
                values.add(new Entry(point.getTime(), point.getValue()));

                LineDataSet dataSet = new LineDataSet(values, line.getName());
                dataSet.setAxisDependency(line.getAxisDependency());
                dataSet.setColor(line.getColor());
                dataSet.setValueTextColor(line.getColor());
                dataSet.setLineWidth(line.getWidth());
                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSet.setHighlightEnabled(false);

                // This overrides the setDrawValues(false) above, so marking segments show value
                // labels while the other kinds do not.
                dataSet.setDrawValues(true);
                dataSet.setValueTextSize(14);
                dataSet.setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        // The first entry of the pair gets an empty label. The second entry shows
                        // the rounded change from the first, with a plus sign unless the change is
                        // negative: 50 then 80 gives "+30", and 80 then 50 gives "-30". The
                        // leading spaces push the text to the right of the point.
                        int index = dataSet.getEntryIndex(entry);
                        if (index > 0) {
                            float diff = value - values.get(index - 1).getY();
                            return String.format("         %1$s%2$d", (diff < 0)? "" : "+", Math.round(diff));
                        }
                        return "";
                    }
                });

                dataSets.add(dataSet);

                ArrayList<LineDataSet> list = getTypedLineList(line.getLineId());
                if (list != null) {
                    list.add(dataSet);
                }

                // Resetting here means each point is used in one segment only. Points p1 to p5
                // give the segments p1–p2 and p3–p4, and p5 is left unpaired.
                last = null;
            }
        }

        // Areas, lines and markings all go into one LineData, and invalidate makes the chart draw
        // it.
        chart.setData(new LineData(dataSets));
        chart.invalidate();
    }

    /**
     * Maps a line id to its group by prefix, checking "fuel" first, then "speed", then "ignition".
     * It returns null when no prefix matches.
     */
    private ArrayList<LineDataSet> getTypedLineList(String lineId) {
        if (lineId.startsWith("fuel")) {
            return fuelLines;
        }
        if (lineId.startsWith("speed")) {
            return speedLines;
        }
        if (lineId.startsWith("ignition")) {
            return ignitionLines;
        }

        return null;
    }

    /**
     * A point's time is its x value, read as seconds relative to the x-axis config's offset by
     * both the axis labels and the tooltip.
     */
    public interface ChartDataPoint {
        float getTime();
        float getValue();
    }

    /**
     * The line id's prefix decides the line's legend group and whether the tooltip shows its
     * values. The fill color is used only for area bands.
     */
    public interface ChartLine {
        ArrayList<ChartDataPoint> getValues();

        YAxis.AxisDependency getAxisDependency();
        String getLineId();
        String getName();
        String getTooltipLabel();

        int getColor();
        float getWidth();
        boolean hasTooltip();

        int getFillColor();
        Integer getButtonStyle();
    }

    /**
     * min and max set the axis bounds, and step sets the x-axis granularity. offset is the number
     * of seconds added to an x value to get epoch seconds, and label is shown as the y-axis unit
     * text.
     */
    public interface ChartAxisConfig {
        float getMin();
        float getMax();
        int getStep();
        String getLabel();
        long getOffset();
    }

    /**
     * Lines are drawn as plain curves, areas as filled bands switched on by positive values, and
     * markings as point pairs labelled with their difference. A null axis config leaves that axis
     * as the chart library sets it.
     */
    public interface ChartDataObject {
        ArrayList<ChartLine> getLines();
        ArrayList<ChartLine> getAreas();
        ArrayList<ChartLine> getMarkings();

        ChartAxisConfig getXConfig();
        ChartAxisConfig getYLeftConfig();
        ChartAxisConfig getYRightConfig();
    }
}
