/*
 * Shows a selected car's driving history for a chosen date range, as a list of stops and as
 * markers and route lines on a Google map. When the map is ready, the car's current position gets
 * a marker and the base class is asked for a date range. Each new range starts HistoryGetterTask,
 * which fetches and parses the track points into linesForPolyLine, draws them, and on success
 * starts StopPointsGetter, which fetches and parses the stops. After both loads the stops are
 * split into per-stop lines, listed, marked and totalled, so the track points must be parsed
 * before the stops are processed. Taps in the list either zoom to a stop's marker or highlight the
 * line leading up to that stop.
 */
package com.talrovan.Intelsys.views.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.cars.CarLegacy;
import com.talrovan.Intelsys.stops.Stop;
import com.talrovan.Intelsys.views.MapUtils;
import com.talrovan.Intelsys.views.NavEnvironment;
import com.talrovan.Intelsys.views.ReportActivity;
import com.talrovan.Intelsys.views.SimpleDividerItemDecoration;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as the map-ready callback and as the tap listener for StopsAdapter; the selected car and
 * the start and end of the date range come from ReportActivity.
 */
public class HistoryActivity extends ReportActivity
        implements OnMapReadyCallback, HistoryListener {
    private static final String TAG = HistoryActivity.class.getName();

    /**
     * Created in onCreate with the stored username and password; both load tasks call it from
     * their background threads.
     */
    ApiClient apiClient;
    TextView dateFilter;
    TextView noData;
    Toolbar toolbar;
    BottomNavigationView bottomNav;

    private RecyclerView mRecyclerView;
    private StopsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public TextView mTvTotalDistance;
    public TextView mTvTotalTime;
    /**
     * Shows the car's current position; created in onMapReady only when the car has a valid
     * position.
     */
    Marker carMarker;

    SupportMapFragment mapFragment;
    GoogleMap map;
    /**
     * Stays null until the first createStopsMarkers call with a map and stops, and zoomToMarkers
     * reads its size.
     */
    List<Marker> markers = null;
    /**
     * Lets onStopClicked find the marker for a tapped stop; createStopsMarkers clears and refills
     * it together with markers.
     */
    HashMap<Stop, Marker> stopsToMarkers = new HashMap<>();
    /**
     * Track points in the order they were parsed; createRoutePolyline and setPointsAmongStops stop
     * scanning at the first point later than a stop, so the points are expected in rising time
     * order.
     */
    List<LineOnMap> linesForPolyLine;
    /**
     * Each stop's line leading up to it; the null key holds the trailing line after the last stop,
     * which HashMap allows.
     */
    HashMap<Stop, Polyline> stopsTolines = new HashMap<>();
    /**
     * Parsed stops; replaced by stopsParser on the stop task's background thread, or by an empty
     * list in showNoStops.
     */
    List<Stop> stops;

    /**
     * Thinned track points keyed by the index of the first stop of each consecutive pair.
     */
    HashMap<Integer, List<LineOnMap>> pointsBetweenStops;
    /**
     * Keyed like pointsBetweenStops with null values; it is created only once, so its size is set
     * by the first load that reaches setPointsAmongStops.
     */
    HashMap<Integer, Bitmap> hashOfImg;
    /**
     * The red, raised line of the stop tapped last; createRoutePolyline resets it to null because
     * it removes every line in stopsTolines.
     */
    Polyline activePolyline;
    /**
     * The whole track as one line, drawn only when there are no stops.
     */
    Polyline singleLine;
    SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy,M,d,H,m");
    boolean mapIsExpanded = false;

    /**
     * Holds the distance-admin subscription so onDestroy can dispose it.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    /** The load tasks started here with their progress dialogs; onDestroy cancels and dismisses them. */
    private final HashMap<AsyncTask<String, Void, Boolean>, ProgressDialog> loadTasks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Credentials come from the stored preferences before any request is made.
        apiClient = new ApiClient(getApplicationContext());
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

        setContentView(R.layout.activity_history);

        noData = findViewById(R.id.history_no_data);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setReportTitle();

        // Fiddle with the collapsing layout
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // With no scroll flags, the toolbar stays in place instead of scrolling away with the
        // content.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.history_route_parts_list);

        // Tells the list that its own size does not change with its content, so it can skip
        // re-measuring when items change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mAdapter = new StopsAdapter();
        mAdapter.setHistoryListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.history_map);
        // The map arrives later in onMapReady; until then map is null, which is why the drawing
        // methods check it.
        mapFragment.getMapAsync(this);

        // Field to display selected date range
        dateFilter = findViewById(R.id.history_date_filter);
        displaySelectedDateRange();
        // The picker belongs to the base class; a chosen range comes back through
        // onNewDateRangeSelected.
        dateFilter.setOnClickListener(v -> showDatePickerDialog());

        mTvTotalDistance = findViewById(R.id.history_total_distance);
        mTvTotalTime = findViewById(R.id.history_total_driving_time);

        setupBottomNav();
    }

    /**
     * The map item is this screen, so selecting it only logs; the fuel item opens the fuel chart
     * for the location-history context. Returning true accepts the selection, and false rejects
     * unknown items.
     */
    private void setupBottomNav() {
        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.inflateMenu(R.menu.bottom_location_history);

        bottomNav.setOnNavigationItemSelectedListener((item) -> {
            switch (item.getItemId()) {
                case R.id.action_map :
                    Log.d(TAG, "already at report");
                    return true;

                case R.id.action_fuel :
                    showFuelChart(NavEnvironment.LOCATION_HISTORY);
                    return true;
            }

            return false;
        });

        // Marks this screen's item as the active one.
        setActiveBottomNavBarItem(bottomNav, R.id.action_map);
    }

    /**
     * Formats the base class's start and end as day, short month name and four-digit year in the
     * default locale, joined by " - ".
     */
    public void displaySelectedDateRange() {
        SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy");
        String dateText = fmt.format(this.start.getTime()) + " - " + fmt.format(this.end.getTime());

        dateFilter.setText(dateText);
    }

    /** Called by super class when new date range selected */
    @Override
    public void onNewDateRangeSelected(final Calendar start, final Calendar end) {
        super.onNewDateRangeSelected(start, end);
        // Totals show "-" until showTotals runs for the new range's stops.
        mTvTotalDistance.setText("-");
        mTvTotalTime.setText("-");
        displaySelectedDateRange();

        // Each new range starts a new task; earlier tasks are cancelled only when this activity is
        // destroyed.
        new HistoryGetterTask(this)
                .execute()
        ;
    }

    /**
     * Shows the empty-data label and centres the map at zoom 16 on the car if its position is
     * valid; markers and lines from earlier loads are left on the map.
     */
    public void onNoData() {
        noData.setVisibility(View.VISIBLE);

        if (getSelectedCar().hasValidPosition()) {
            CameraPosition cp = new CameraPosition.Builder().zoom(16).target(
                    new LatLng(getSelectedCar().getLat(), getSelectedCar().getLng())).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    @Override
    public void onStopClicked(final Stop stop) {
        // Stops drawn by createStopsMarkers are found here; any other stop does nothing.
        Marker marker = stopsToMarkers.get(stop);
        if (marker != null) {
            marker.showInfoWindow();

            // Zoom 18 frames the single stop more closely than the zoom 16 used for the car in
            // onNoData.
            CameraPosition cp = new CameraPosition.Builder()
                    .zoom(18)
                    .target(marker.getPosition()).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    @Override
    public void onTravelClicked(final Stop stop) {
        // Taps before the map is ready are ignored.
        if (map != null) {
            // The previously selected line is replaced by a blue copy at the default z-index, kept
            // under its stop so that a new load removes it.
            if (activePolyline != null) {
                List<LatLng> points = activePolyline.getPoints();
                activePolyline.remove();

                PolylineOptions options = new PolylineOptions();
                options.color(Color.BLUE);
                options.geodesic(true);
                options.addAll(points);
                Polyline blueCopy = map.addPolyline(options);
                // Without this, the map entry would still point at the removed line, and the next
                // createRoutePolyline would leave the blue copy on the map.
                stopsTolines.replaceAll((s, line) -> line == activePolyline ? blueCopy : line);
            }

            // A stop without an entry gets no highlight, while the previous selection has already
            // been turned blue.
            Polyline polyLine = stopsTolines.get(stop);

            if (polyLine != null) {
                List<LatLng> points = polyLine.getPoints();
                polyLine.remove();

                PolylineOptions options = new PolylineOptions();
                options.color(Color.RED);
                options.addAll(points);
                // A z-index of 1 draws the red line above the blue lines, which keep the default
                // index.
                options.zIndex(1);
                options.geodesic(true);

                activePolyline = map.addPolyline(options);
                // The red line replaces the stop's entry, so the next tap or redraw finds and
                // removes it.
                stopsTolines.put(stop, activePolyline);

                zoomToLine(activePolyline);
            }
        }
    }

    /****************************************************************
     * Getters and setters
     ****************************************************************/
    @Override
    public Calendar getStart() {
        return super.getStart();
    }

    @Override
    public Calendar getEnd() {
        return super.getEnd();
    }

    /****************************************************************
     * Reaction on map selection etc. etc.
     ****************************************************************/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the car marker and the first date range, since both of those depend on it.
        map = googleMap;

        if (getSelectedCar().hasValidPosition()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view is only rendered to a bitmap for the
            // marker icon.
            View view = inflater.inflate(R.layout.car_marker_view, null);

            ((TextView) view.findViewById(R.id.marker_label)).setText(getSelectedCar().getName());
            ((ImageView) view.findViewById(R.id.marker_icon)).setImageResource(CarLegacy.getMarkerImageResource(getSelectedCar()));

            carMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(getSelectedCar().getLat(), getSelectedCar().getLng()))
                    .title(getSelectedCar().getName())
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            MapUtils.getBitmapFromView(view))));
        }

        // Select first date range
        onReadyForDateSelection();
    }


    /**
     * Does nothing until both the map and the stops exist. It removes the previous markers, adds
     * one orange pin per stop numbered in list order (the third stop shows "3"), with the stop's
     * length as title and its address as snippet, and then frames all of them.
     */
    public void createStopsMarkers() {
        if ((map != null) && (stops != null)) {

            if (markers != null) {
                for (Marker marker : markers) {
                    marker.remove();
                }
                markers.clear();
                stopsToMarkers.clear();

            } else {
                markers = new ArrayList<>();
            }

            int markerno = 1;
            for (Stop stop: stops) {
                Marker m = map.addMarker(new MarkerOptions()
                        .title(stop.getLengthFormatted())
                        .snippet(stop.getAddress())
                        .position(new LatLng(stop.getLat(), stop.getLng()))
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                MapUtils.writeTextOnDrawable(this, R.drawable.ic_orange_pin_mid_border, String.valueOf(markerno)))));

                markers.add(m);
                stopsToMarkers.put(stop, m);
                ++markerno;
            }

            zoomToMarkers();
        }
    }

    /**
     * Runs twice per load: after the track points are parsed, when stops still holds what the
     * previous load parsed (or null before any), and again after the new stops are parsed. Each
     * run removes every line it drew before and redraws them.
     */
    public void createRoutePolyline() {

        if (map != null && linesForPolyLine != null) {

            for (Map.Entry<Stop, Polyline> entry : stopsTolines.entrySet()) {
                entry.getValue().remove();
            }
            stopsTolines.clear();
            // The selected line was among them.
            activePolyline = null;

            if (singleLine != null) {
                singleLine.remove();
            }

            // Splits the track by stop start time. For example, with points at times 1 to 5 and
            // stops starting at 2 and 4, the first stop's line gets points 1 and 2, the second
            // stop's line gets 3 and 4, and the trailing line gets 5.
            if (stops != null && stops.size() > 0) {
                // Carried across stops, so each point lands in at most one line.
                Long timeOfLastPointAdded = null;
                for (Stop stop : stops) {
                    PolylineOptions options = new PolylineOptions();
                    options.color(Color.BLUE);
                    options.geodesic(true);

                    for (LineOnMap line : linesForPolyLine) {
                        if ((timeOfLastPointAdded == null ||
                                timeOfLastPointAdded < line.getDateTime().getMillis()) &&
                                stop.getStuDateTime().getMillis() >= line.getDateTime().getMillis()) {
                            options.add(line.getLocation());

                            timeOfLastPointAdded = line.getDateTime().getMillis();
                        }

                        // Stops scanning at the first point after this stop's start; the next stop
                        // begins its scan from the first point again, but skips points already
                        // used.
                        if (stop.getStuDateTime().getMillis() < line.getDateTime().getMillis()) {
                            break;
                        }
                    }

                    // A stop that received no points still gets an empty line and a map entry.
                    Polyline polyLine = map.addPolyline(options);
                    stopsTolines.put(stop, polyLine);
                }

                // Collects the points after the last stop's start into the trailing line.
                PolylineOptions options = new PolylineOptions();
                options.color(Color.BLUE);
                options.geodesic(true);

                for (LineOnMap line : linesForPolyLine) {
                    if (timeOfLastPointAdded == null ||
                            timeOfLastPointAdded < line.getDateTime().getMillis()) {
                        options.add(line.getLocation());

                        timeOfLastPointAdded = line.getDateTime().getMillis();
                    }
                }

                Polyline polyLine = map.addPolyline(options);
                stopsTolines.put(null, polyLine);

            } else {
                // Without stops, the whole track goes into singleLine, which is not in
                // stopsTolines, so a travel tap cannot highlight it.
                PolylineOptions options = new PolylineOptions();
                options.color(Color.BLUE);
                options.geodesic(true);
                for (LineOnMap line : linesForPolyLine) {
                    options.add(line.getLocation());
                }
                singleLine = map.addPolyline(options);
            }
        }
    }

    public void zoomToMarkers() {
        // Reads markers without a null check, so it runs only after createStopsMarkers has created
        // the list.
        if (map != null && markers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // Markers are kept 80 pixels away from the map's edges.
            int padding = 80; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.animateCamera(cu);
        }
    }

    public void zoomToLine(Polyline polyline) {
        // Empty lines are skipped because LatLngBounds.Builder.build throws when no point has been
        // included.
        if ((map != null) && polyline != null && polyline.getPoints().size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LatLng p : polyline.getPoints()) {
                builder.include(p);
            }

            LatLngBounds bounds = builder.build();
            int padding = 100; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.animateCamera(cu);
        }
    }

    /****************************************************************
     * Stops parsing and display
     ****************************************************************/
    public String stopsParser(String xmlRecords) {


        String result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader ( xmlRecords ) );

            stops = new ArrayList<>();

            long prevETu = 0;
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                Stop stop = new Stop();

                if(xpp.getEventType() == XmlPullParser.START_TAG){
                    if(xpp.getName().equals("num")){
                        stops.add(stop);
                        stop.setLat(xpp.getAttributeValue(0));
                        stop.setLon(xpp.getAttributeValue(1));
                        stop.setSt(xpp.getAttributeValue(2));
                        stop.setEt(xpp.getAttributeValue(3));
                        stop.setPt(xpp.getAttributeValue(4));
                        stop.setAi(xpp.getAttributeValue(5));
                        stop.setOi(xpp.getAttributeValue(6));
                        stop.setTravDist(xpp.getAttributeValue(8));
                        // The two time values come from indexes 9 and 10 with 11 attributes and
                        // from 10 and 11 with 12; any other count leaves them unset.
                        if (xpp.getAttributeCount() == 11) {
                            stop.setStu(xpp.getAttributeValue(9));
                            stop.setEtu(xpp.getAttributeValue(10));
                        } else if (xpp.getAttributeCount() == 12) {
                            stop.setStu(xpp.getAttributeValue(10));
                            stop.setEtu(xpp.getAttributeValue(11));
                        }

                        // Zero means no previous stop, so the first stop gets no travel time. For
                        // example, a previous end of 1000 and a current start of 1600 give 600, in
                        // the stop's own units.
                        if (prevETu != 0) {
                            stop.setTravelTime(stop.getStu() - prevETu);
                        }

                        prevETu = stop.getEtu();
                    }
                }
                xpp.next();
            }
            result = "done";
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            result = "XmlPullParserException";
        } catch (IOException e) {
            e.printStackTrace();
            result = "IOException";
        }

        return result;
    }

    /**
     * First load step, registered in loadTasks by its constructor so onDestroy can cancel it. It
     * fetches the track points for the range, draws them, and starts the stop load.
     */
    public class HistoryGetterTask
            extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;

        private String parserRes;
        private boolean error = false;

        public HistoryGetterTask(Activity act) {
            context = act;
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            parserRes = null;
            loadTasks.put(this, dialog);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.loading_data));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            // A finishing activity gets no dialog.
            if (!isFinishing()) {
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Results are handled only while the dialog is still showing, so a dialog already
            // dismissed by onDestroy means nothing is drawn.
            if (dialog.isShowing()) {
                dialog.dismiss();

                // Fail on errors rather than just displaying no data
                if (error) {
                    Toast.makeText(HistoryActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    onNoData();

                } else if (parserRes.equals("done")) {
                    HistoryActivity.this.createRoutePolyline();
                    StopPointsGetter stopPointsGetter = new StopPointsGetter(HistoryActivity.this);
                    stopPointsGetter.execute();

                } else if(parserRes.equals("XmlPullParserException")){
                    HistoryActivity.this.onNoData();
                    Log.e(TAG,"XmlPullParserException1");

                } else if(parserRes.equals("IOException")){
                    Toast.makeText(getApplicationContext(),"IOException",Toast.LENGTH_SHORT).show();
                    Log.e(TAG,"IOException");
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... none) {
            ApiClient.ApiResult response = apiClient.callGetHistory(
                    getSelectedCar().getCarRegNo(),
                    start.getTime(),
                    end.getTime());

            if (response != null) {
                // Parsing runs off the main thread and replaces the linesForPolyLine field.
                parserRes = HistoryActivity.this.linesParserForPolyLine(response.getContent());

            } else {
                error = true;
            }

            return null;
        }
    }


    /**
     * Second load step, started only by HistoryGetterTask after a successful parse. It fetches the
     * stops for the same range and then builds the list, markers, lines and totals.
     */
    public class StopPointsGetter
            extends AsyncTask<String, Void, Boolean>{
        private ProgressDialog dialog;
        private Context context;
        private String parserRes;

        private boolean error = false;
        private boolean emptyData = false;

        public StopPointsGetter(Activity act) {
            context = act;
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            parserRes = null;
            loadTasks.put(this, dialog);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.loading_data));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (dialog.isShowing()) {
                dialog.dismiss();

                if (error) {
                    Toast.makeText(HistoryActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                } else if (emptyData) {
                    Toast.makeText(HistoryActivity.this, R.string.no_data_found, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "No data found");
                    onNoData();
                    showNoStops();

                } else if (parserRes.equals("done")) {
                    noData.setVisibility(View.GONE);

                    // Needs both the new stops and the new track points, so it comes before the
                    // list and the map are refreshed.
                    setPointsAmongStops(stops);

                    mAdapter.setData(stops);
                    mAdapter.notifyDataSetChanged();

                    HistoryActivity.this.createStopsMarkers();
                    // Redraws the track again, now split by the new stops.
                    HistoryActivity.this.createRoutePolyline();
                    showTotals(stops);

                } else if (parserRes.equals("XmlPullParserException")) {
                    HistoryActivity.this.onNoData();
                    showNoStops();
                    Log.e(TAG, "XmlPullParserException2");

                } else if (parserRes.equals("IOException")) {
                    Toast.makeText(HistoryActivity.this, "IOException Exception", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "IOException Exception");
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... none) {
            ApiClient.ApiResult response = apiClient.callGetStopPoints(
                    getSelectedCar().getCarRegNo(),
                    start.getTime(),
                    end.getTime());

            if (response != null) {
                String content = response.getContent();

                // Only a body exactly equal to this empty root counts as no data; any other body
                // goes to the parser.
                if (content.equals("<nums></nums>")) {
                    emptyData = true;

                } else {
                    parserRes = HistoryActivity.this.stopsParser(content);
                }

            } else {
                error = true;
            }

            return null;
        }
    }

    /** Takes the previous range's stops off the list and the map, and draws the new track whole. */
    private void showNoStops() {
        // An empty list instead of null lets createStopsMarkers run and remove the old markers,
        // and sends createRoutePolyline into its no-stops branch, which draws singleLine.
        stops = new ArrayList<>();
        mAdapter.setData(stops);
        mAdapter.notifyDataSetChanged();
        createStopsMarkers();
        createRoutePolyline();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.history, menu);
        // The base class adjusts the inflated menu before the superclass call returns.
        configureOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_fullscreen: {
                // Each tap flips between the expanded and the normal layout.
                mapIsExpanded = !mapIsExpanded;
                setMapExpanded(mapIsExpanded);
                return true;
            }

            case R.id.action_distance_admin: {
                // The check is asynchronous; its subscription goes into disposables so onDestroy
                // can stop it, and the admin screen opens only when the flag is true.
                ClientConfig.getDistanceAdminEnabled()
                        .doOnSubscribe(disposable -> disposables.add(disposable))
                        .subscribe(enabled -> {
                            if (enabled) {
                                showDistanceAdmin();
                            } else {
                                Log.e(TAG, "distance admin is not enabled for this account");
                            }
                        }, e -> {
                            // ClientConfig logged and reported the failure; nothing opens.
                        });
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A weight of 0 gives the list no share of the spare space in its LinearLayout parent, so the
     * map gets it; 1.2 gives the list its share back.
     */
    public void setMapExpanded(Boolean mapIsExpanded) {
        if (mapIsExpanded) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
            lp.weight = 0.0f;
            mRecyclerView.setLayoutParams(lp);

        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
            lp.weight = 1.2f;
            mRecyclerView.setLayoutParams(lp);
        }
    }

    /**
     * Turns each "num" start tag into a track point from its first three attributes: latitude,
     * longitude and time. Returns the same status strings as stopsParser.
     */
    public String linesParserForPolyLine(String xmlRecords) {

        String result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader ( xmlRecords ) );

            linesForPolyLine = new ArrayList<>();

            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                LineOnMap line = new LineOnMap();

                if(xpp.getEventType() == XmlPullParser.START_TAG){
                    if(xpp.getName().equals("num")){
                        linesForPolyLine.add(line);
                        line.setLat(xpp.getAttributeValue(0));
                        line.setLon(xpp.getAttributeValue(1));
                        line.setDateTime(xpp.getAttributeValue(2));
                        // Builds the point's location from the latitude and longitude set just
                        // before, so it must come after them.
                        line.setLocation();
                    }
                }
                xpp.next();
            }
            result = "done";
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            result = "XmlPullParserException";
        } catch (IOException e) {
            e.printStackTrace();
            result = "IOException";
        }

        return result;
    }



    /**
     * For each pair of consecutive stops j and j+1, it collects the track points timed between the
     * end of stop j and the start of stop j+1, both inclusive, under key j. Three stops give keys
     * 0 and 1, and fewer than two stops give none.
     */
    public void setPointsAmongStops(List<Stop> stops) {
        HashMap<Integer, List<LineOnMap>> pointsByStopPair = new HashMap<>();

        int startIndex = 0;
        int endIndex = 0;
        List<LineOnMap> listOfLines = null;
        Stop start = null;

        for (int j = 0; j != stops.size();) {
            startIndex = j;
            endIndex = j + 1;

            // The last stop has no following stop, so the loop ends there.
            if (endIndex != stops.size()) {
                listOfLines = new ArrayList<>();
                for (int i = 0; i != linesForPolyLine.size(); i++) {
                    start = stops.get(startIndex);
                    Stop end = stops.get(endIndex);

                    if (start.getEtuDateTime().getMillis() <= linesForPolyLine.get(i).getDateTime().getMillis()
                            && end.getStuDateTime().getMillis() >= linesForPolyLine.get(i).getDateTime().getMillis()) {

                        listOfLines.add(linesForPolyLine.get(i));
                    }

                    // Points after the next stop's start can't fall in this gap, so scanning ends.
                    if (end.getStuDateTime().getMillis() < linesForPolyLine.get(i).getDateTime().getMillis()) {
                        break;
                    }
                }
                pointsByStopPair.put(j, listOfLines);
                j++;
            } else {
                break;
            }

        }

        pointsBetweenStops = new HashMap<>();
        List<LineOnMap> pairPoints;
        List<LineOnMap> keptPoints;

        // The keys run from 0 up without gaps, so indexing by count reaches each one.
        for (int i = 0; i < pointsByStopPair.size(); i++) {
            pairPoints = pointsByStopPair.get(i);

            // If there are many points, keep only about 20 of them plus both ends:
            if (pairPoints.size() > 40) {
                // With 100 points the step is 5, so the first point, indexes 5 to 95 and the last
                // point are kept, 21 in all; with 41 points the step is 2, which also keeps 21.
                int step = (int) (pairPoints.size() / 20.0);

                keptPoints = new ArrayList<>();
                keptPoints.add(pairPoints.get(0));
                for (int j = step; j < pairPoints.size() - 1; j += step) {
                    keptPoints.add(pairPoints.get(j));
                }

                keptPoints.add(pairPoints.get(pairPoints.size() - 1));

                pointsBetweenStops.put(i, keptPoints);
            } else {
                pointsBetweenStops.put(i, pairPoints);
            }
        }

        if (hashOfImg == null) {
            hashOfImg = new HashMap<>();
            for (int i = 0; i < pointsBetweenStops.size(); i++) {
                hashOfImg.put(i, null);
            }
        }
    }

    /**
     * Writes the distance with two decimals in the default locale, so the separator may be a
     * comma. For example, stops with distances 5, 3 and 2 show "5.00 km", since the first stop's
     * distance is not counted.
     */
    public void showTotals(List<Stop> stops) {
        final int count = stops.size();

        double totalTravDist = 0;
        long totalTravTime = 0;

        for (int ix = 0; ix != count; ++ix) {
            Stop stop = stops.get(ix);

            // The first stop's distance is left out of the total. Travel time sums all stops, and
            // stopsParser sets none for the first stop.
            if (ix != 0) {
                totalTravDist += stop.getTravDist();
            }

            // Note that actually travel time is counted here:
            totalTravTime += stop.getTravelTime();
        }

        mTvTotalDistance.setText(String.format("%.2f km", totalTravDist));
        mTvTotalTime.setText(Stop.getFormattedDuration(totalTravTime));
    }

    @Override
    public int getPeriodDialogType() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Running loads are cancelled, so none finishes on this activity, and their dialogs close.
        for (Map.Entry<AsyncTask<String, Void, Boolean>, ProgressDialog> task : loadTasks.entrySet()) {
            // Cancelling with interrupt stops a pending request, and a cancelled task does not
            // reach onPostExecute.
            task.getKey().cancel(true);
            task.getValue().dismiss();
        }
        // Stops the distance-admin check from calling back after the activity is gone.
        disposables.dispose();
        super.onDestroy();
    }
}
