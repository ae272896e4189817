/*
 * Fetches a fuel report for the selected car and date range through ApiClient, parses the returned
 * JSON array into a FuelReport, and draws it as a vertical timeline: a start view, then drives and
 * fuelings merged by start time, then an end view and a totals view. onNewDateRangeSelected shows
 * the spinner and subscribes the shared observer to dataObservable, which runs the request and the
 * parse on an io thread and delivers the result on the main thread. The observer keeps the latest
 * report in the fuelReport field. onSaveInstanceState stores that field and onCreate restores it,
 * so a recreated screen redraws without a new request. MalformedJsonGetter reads numeric fields
 * leniently and falls back to zero.
 */
package com.talrovan.Intelsys.views.fuel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.fuel.FuelReport;
import com.talrovan.Intelsys.views.NavEnvironment;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelPathActivity extends ReportActivity {

	private static final String STATE_FUEL_REPORT_DATA = "state_fuel_report_data";
	private static final String TAG = FuelPathActivity.class.getName();

	ApiClient apiClient;

	BottomNavigationView bottomNav;
	ProgressBar loadingIndicator;
	FuelReport fuelReport;

	/**
	 * The callable runs again on every subscription, so it reads apiClient, the selected car and
	 * getStart/getEnd at subscribe time, not when the field is initialised. This is why apiClient
	 * can still be null here: it is only dereferenced after onCreate has assigned it. Server
	 * timestamps are in seconds, and parseJson turns them into Dates.
	 */
	Observable<FuelReport> dataObservable = Observable
			.fromCallable(()
					-> parseJson(apiClient.callGetFuelTableData(
							getSelectedCar().getCarRegNo(),
							getStart().getTime(),
							getEnd().getTime(),
							true).content))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());

	private Disposable reportRequest;

	/**
	 * One observer instance serves every subscription, and reportRequest tracks the newest one.
	 * Its callbacks arrive on the main thread because of observeOn, so touching views here is
	 * allowed.
	 */
	Observer<FuelReport> fuelReportObserver = new Observer<FuelReport>() {
		@Override
		public void onSubscribe(Disposable d) {
			// A new range cancels the request still running for the previous one, and
			// BaseActivity.onDestroy cancels the last.
			if (reportRequest != null) disposables.remove(reportRequest);
			reportRequest = d;
			disposables.add(d);
		}

		@Override
		public void onNext(FuelReport fuelReport) {

			if (fuelReport != null) {
				FuelPathActivity.this.fuelReport = fuelReport;
				display(fuelReport);
			} else {
				Toast.makeText(getApplicationContext(), R.string.problem_loading_fuel_report, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Throwable e) {
			// After an error onComplete is not called, so the spinner must be hidden here as well.
			loadingIndicator.setVisibility(View.GONE);
			Log.e(TAG, "exception in fuel report observer", e);
			Toast.makeText(getApplicationContext(), R.string.problem_loading_fuel_report, Toast.LENGTH_SHORT).show();
			// IOExceptions, such as network failures, are only logged and shown. Any other
			// failure, including the JSONException or INVALID_DATA exception from parseJson, is
			// also recorded in Crashlytics before handleApiError runs.
			if (!(e instanceof IOException)) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			handleApiError(e);
		}

		@Override
		public void onComplete() {
			loadingIndicator.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_path);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setReportTitle();
		loadingIndicator = findViewById(R.id.login_loading);

		setupBottomNav();

		apiClient = new ApiClient(getApplicationContext());
		apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

		// A fresh start asks the user for a date range, and data is loaded only once one is
		// chosen. A restored instance redraws the saved report instead. If no report had loaded
		// before recreation, the container stays empty until a new range is picked.
		if (savedInstanceState == null) {
			onReadyForDateSelection();
		} else {
			fuelReport = savedInstanceState.getParcelable(STATE_FUEL_REPORT_DATA);
			if (fuelReport != null) {
				display(fuelReport);
			}
		}
	}

	@Override
	public void onNewDateRangeSelected(Calendar start, Calendar end) {
		// The super call runs first so that getStart/getEnd already hold the new range when the
		// subscription below evaluates the callable.
		super.onNewDateRangeSelected(start, end);
		loadingIndicator.setVisibility(View.VISIBLE);
		dataObservable.subscribe(fuelReportObserver);
	}

	private void setupBottomNav() {
		bottomNav = findViewById(R.id.bottom_nav);
		bottomNav.inflateMenu(R.menu.bottom_fuel_report);
		// Returning true marks the tapped item as handled. The report item does nothing because
		// this screen is the report. The chart item hands over to showFuelChart, and any other
		// item is rejected.
		bottomNav.setOnNavigationItemSelectedListener(item -> {
			switch (item.getItemId()) {
				case R.id.action_report:
					Log.d(TAG, "already at report");
					return true;
				case R.id.action_chart:
					showFuelChart(NavEnvironment.FUEL_REPORT);
					return true;
				default:
					return false;
			}
		});

		setActiveBottomNavBarItem(bottomNav, R.id.action_report);
	}

	/**
	 * Rebuilds the whole timeline from one report. The old views are cleared first, so repeated
	 * loads replace rather than append.
	 */
	private void display(FuelReport data) {
		ViewGroup container = findViewById(R.id.path_container);
		container.removeAllViewsInLayout();
		addStartView(container, data);

		// These are working copies, so removing heads during the merge leaves the report's own
		// lists intact for a later redisplay after recreation.
		ArrayList<FuelReport.Drive> drives = new ArrayList<>(data.drives);
		ArrayList<FuelReport.Fueling> fuelings = new ArrayList<>(data.fuelings);

		// A two-way merge by start time. For example, with drives at 10:00 and 14:00 and a fueling
		// at 12:00, the 10:00 drive comes first because the fueling starts after it. The fueling
		// comes next because 12:00 is not after 14:00, and then the 14:00 drive. When the start
		// times are equal, the fueling is placed first.
		while (!drives.isEmpty() || !fuelings.isEmpty()) {
			if (drives.isEmpty()) {
				addFuelingView(container, fuelings.remove(0));
			} else if (fuelings.isEmpty()) {
				addDriveView(container, drives.remove(0));
			} else {
				if (fuelings.get(0).start.after(drives.get(0).start)) {
					addDriveView(container, drives.remove(0));
				} else {
					addFuelingView(container, fuelings.remove(0));
				}
			}
		}

		addEndView(container, data);
		addTotalsView(container, data);
	}

	private void addDriveView(ViewGroup container, FuelReport.Drive drive) {
		View driveView = getLayoutInflater().inflate(R.layout.fp_comp_drive, container, false);

		((TextView) driveView.findViewById(R.id.drive_time)).setText(drive.getHumanDriveTime());
		((TextView) driveView.findViewById(R.id.distance)).setText(drive.getHumanDistance());
		((TextView) driveView.findViewById(R.id.fuel_used)).setText(String.format("%1$.2f L", drive.fuelUsed));
		((TextView) driveView.findViewById(R.id.avg_consumption)).setText(String.format("%1$.2f L/100km", drive.avgConsumption));

		container.addView(driveView);
	}

	private void addFuelingView(ViewGroup container, FuelReport.Fueling fueling) {
		View fuelingView = getLayoutInflater().inflate(R.layout.fp_comp_fueling, container, false);

		TextView tank = fuelingView.findViewById(R.id.tank);
		TextView change = fuelingView.findViewById(R.id.change);
		TextView title = fuelingView.findViewById(R.id.title);

		// The large circle shows the tank level after the event and the small label shows the
		// level before it, both rounded to whole litres.
		tank.setText(String.format("%1$.0fL", fueling.fuelEnd));
		// Only the preference value "end" selects the fueling's end time. Every other value shows
		// its start time.
		String chosenFuelReportTime = AppKt.getPrefs().getFuelReportEventTime();
		((TextView) fuelingView.findViewById(R.id.date)).setText(getDateTimeFormat().format(chosenFuelReportTime.equals("end") ? fueling.end : fueling.start));
		((TextView) fuelingView.findViewById(R.id.tank_before)).setText(String.format("%1$.0fL", fueling.fuelBeginning));
		change.setText(String.format("%1$.2fL", fueling.fuelAdded));

		// The UNKNONW type gets an empty title. The else branch below still styles it as a gain.
		switch (fueling.type) {
			case FILL:
				title.setText(R.string.fill);
				break;
			case DRAIN:
				title.setText(R.string.fp_drain);
				title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
				break;
			default:
				title.setText("");
				break;
		}

		// For a drain, fuelAdded is printed as it is, without a plus sign, and the text set above
		// is rewritten. A fill or unknown type gets a leading plus and the neutral colour.
		if (fueling.type == FuelReport.Fueling.Type.DRAIN) {
			tank.setBackgroundResource(R.drawable.fp_fueling_drain_circle);
			change.setText(String.format("%1$.2fL", fueling.fuelAdded));
			change.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
		} else {
			tank.setBackgroundResource(R.drawable.fp_fueling_gain_circle);
			change.setText(String.format("+%1$.2fL", fueling.fuelAdded));
			change.setTextColor(ResourcesCompat.getColor(getResources(), R.color.neutral, null));
		}

		container.addView(fuelingView);
	}

	private void addStartView(ViewGroup container, FuelReport report) {
		View view = getLayoutInflater().inflate(R.layout.fp_comp_start, container, false);
		((TextView) view.findViewById(R.id.liters)).setText(String.format("%1$.0fL", report.fuelStart));
		((TextView) view.findViewById(R.id.date)).setText(getDateTimeFormat().format(report.start));
		container.addView(view);
	}

	private void addEndView(ViewGroup container, FuelReport report) {
		View view = getLayoutInflater().inflate(R.layout.fp_comp_end, container, false);
		((TextView) view.findViewById(R.id.liters)).setText(String.format("%1$.0fL", report.fuelEnd));
		((TextView) view.findViewById(R.id.date)).setText(getDateTimeFormat().format(report.end));
		container.addView(view);
	}

	/**
	 * Distance is stored in metres and split with integer division. For example, 12345 gives 12 km
	 * and 12345 - 12000 = 345 m. A null avgConsumption is shown as "unknown".
	 */
	private void addTotalsView(ViewGroup container, FuelReport report) {
		View view = getLayoutInflater().inflate(R.layout.fp_comp_totals, container, false);
		((TextView) view.findViewById(R.id.used)).setText(String.format("%1$.2f L", report.totalFuelUsed));
		((TextView) view.findViewById(R.id.gained)).setText(String.format("+%1$.2f", report.totalFuelGain));
		((TextView) view.findViewById(R.id.drained)).setText(String.format("-%1$.2f", report.totalFuelDrain));
		((TextView) view.findViewById(R.id.distance)).setText(
				String.format(
						"%1$d km %2$d m",
						report.totalDistance / 1000,
						report.totalDistance - (report.totalDistance / 1000)*1000));
		((TextView) view.findViewById(R.id.avg)).setText(report.avgConsumption != null ? String.format("%1$.2f L/100km", report.avgConsumption) : "unknown");
		container.addView(view);
	}

	/**
	 * A new formatter is built on each call, using the device's default locale with a long date
	 * and a short time.
	 */
	private DateFormat getDateTimeFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// fuelReport is still null when nothing has loaded yet. onCreate checks for that case when
		// it restores the state.
		outState.putParcelable(STATE_FUEL_REPORT_DATA, fuelReport);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Expects an array whose first row opens the report, whose second-to-last row closes it and
	 * whose last row is the grand total. Fewer than three rows is rejected. Numbers are read
	 * leniently, but getJSONObject, getString and getBoolean throw on missing or mistyped keys,
	 * which fails the whole parse and reaches the observer's onError.
	 */
	private FuelReport parseJson(String json) throws Exception {

		FuelReport.Builder builder = new FuelReport.Builder();

		JSONArray data = new JSONArray(json);
		if (data.length() < 3) {
			throw new Exception("INVALID_DATA");
		}

		//First item is start of report
		JSONObject startObject = data.getJSONObject(0);
		JSONObject endObject = data.getJSONObject(data.length() - 2); //-2 because last item is grand total

		// Seconds are converted to milliseconds. For example, start_time 1500 becomes new
		// Date(1500000).
		builder.start(new Date(MalformedJsonGetter.getLong(startObject, "start_time")*1000));
		builder.end(new Date(MalformedJsonGetter.getLong(endObject, "end_time")*1000));
		builder.fuelStart(MalformedJsonGetter.getFloat(startObject,"liters_beg"));
		builder.fuelEnd(MalformedJsonGetter.getFloat(endObject,"liters_end"));
		JSONObject startLocation = startObject.getJSONObject("addrinfo");
		JSONObject endLocation = endObject.getJSONObject("addrinfo");
		builder.startLocation(new FuelReport.Location(new FuelReport.Location.Builder()
							.houseNumber(startLocation.getString("addressno"))
							.address(startLocation.getString("addressstreet"))
							.city(startLocation.getString("closestcity"))
							.coords(
									MalformedJsonGetter.getDouble(startLocation, "lat"),
									MalformedJsonGetter.getDouble(startLocation, "lon"))));
		builder.endLocation(new FuelReport.Location(new FuelReport.Location.Builder()
				.houseNumber(endLocation.getString("addressno"))
				.address(endLocation.getString("addressstreet"))
				.city(endLocation.getString("closestcity"))
				.coords(
						MalformedJsonGetter.getDouble(endLocation, "lat"),
						MalformedJsonGetter.getDouble(endLocation, "lon"))));
		JSONObject grandTotal = data.getJSONObject(data.length() - 1);
		builder.totalFuelUsed(MalformedJsonGetter.getFloat(grandTotal,"liters_spent"));
		builder.totalFuelGain(MalformedJsonGetter.getFloat(grandTotal,"fuel_gain"));
		builder.totalFuelDrain(MalformedJsonGetter.getFloat(grandTotal,"fuel_drain"));

		// avgConsumption is set only when the grand total carries the key, so a report without it
		// shows "unknown" in the totals view.
		if (grandTotal.has("consumption")) {
			builder.avgConsumption(MalformedJsonGetter.getFloat(grandTotal,"consumption"));
		}

		builder.totalDistance(MalformedJsonGetter.getInt(grandTotal,"distance"));

		// A drive is the gap between two consecutive rows. It starts at the previous row's
		// end_time and ends at this row's start_time, and it is kept only if this row's drive_time
		// is positive. For example, a previous end of 100, a start of 160 and a drive_time of 50
		// give a drive from 100000 ms to 160000 ms. Row 0 has no predecessor, so it only seeds
		// previousEndTime.
		Long previousEndTime = null;
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			if (previousEndTime != null) {
				long driveTime = MalformedJsonGetter.getLong(item,"drive_time");
				if (driveTime > 0) {
					FuelReport.Drive drive = new FuelReport.Drive(new FuelReport.Drive.Builder()
							.start(new Date(previousEndTime * 1000))
							.end(new Date(MalformedJsonGetter.getLong(item, "start_time") * 1000))
							.distance(MalformedJsonGetter.getInt(item, "distance"))
							.driveTime(MalformedJsonGetter.getLong(item, "drive_time"))
							.avgConsumption(MalformedJsonGetter.getFloat(item, "consumption"))
							.fuelUsed(MalformedJsonGetter.getFloat(item,"liters_spent")));
					builder.addDrive(drive);
				}
				// The first interval_bounds row after row 0 ends the scan, after the drive leading
				// up to it has been recorded, so later rows never produce drives. Row 0 itself is
				// never tested for this.
				if (item.has("data_type") && item.getString("data_type").equals("interval_bounds")) {
					break;
				}
			}
			previousEndTime = MalformedJsonGetter.getLong(item, "end_time");
		}

		// Every row that is neither an interval_bounds row nor a total_row becomes a fueling. Each
		// such row must have an addrinfo object, or the parse fails.
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			boolean header = item.has("data_type") && item.getString("data_type").equals("interval_bounds");
			boolean total = item.has("total_row") && item.getBoolean("total_row");
			if (!header && !total) {
				JSONObject addrInfo = item.getJSONObject("addrinfo");
				FuelReport.Fueling fueling = new FuelReport.Fueling(new FuelReport.Fueling.Builder()
						.start(new Date(MalformedJsonGetter.getLong(item, "start_time") * 1000))
						.end(new Date(MalformedJsonGetter.getLong(item, "end_time") * 1000))
						.type(determineFuelingType(item.getString("type")))
						.fuelAdded(MalformedJsonGetter.getFloat(item, "liters_added"))
						.fuelBeginning(MalformedJsonGetter.getFloat(item, "liters_beg"))
						.fuelEnd(MalformedJsonGetter.getFloat(item, "liters_end"))
						.location(new FuelReport.Location(new FuelReport.Location.Builder()
								.houseNumber(addrInfo.getString("addressno"))
								.address(addrInfo.getString("addressstreet"))
								.city(addrInfo.getString("closestcity"))
								.coords(
										MalformedJsonGetter.getDouble(addrInfo, "lat"),
										MalformedJsonGetter.getDouble(addrInfo, "lon")))));
				builder.addFueling(fueling);
			}
		}

		return new FuelReport(builder);
	}

	/**
	 * Maps the server's event type. "fill" becomes a fill and "pour_off" becomes a drain. Any
	 * other string is reported to Crashlytics and becomes UNKNONW, so the report still loads.
	 */
	private static FuelReport.Fueling.Type determineFuelingType(String fuelEventType) {
		if (fuelEventType.equals("fill")) {
			return FuelReport.Fueling.Type.FILL;
		} else if (fuelEventType.equals("pour_off")) {
			return FuelReport.Fueling.Type.DRAIN;
		} else {
			FirebaseCrashlytics.getInstance().recordException(new Exception("unknown fuel event type: " + fuelEventType));
			return FuelReport.Fueling.Type.UNKNONW;
		}
	}

	private void launchMap(double lat, double lng) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng)));
	}

	@Override
	public int getPeriodDialogType() {
		return 1;
	}

	/**
	 * local helper class that gets values from json object without it choking rudely on a bad request.
	 */
	static class MalformedJsonGetter {
		/**
		 * Returns 0 when the key is missing, when the value is neither a Number nor a String, or
		 * when the string does not parse. For example, "12" gives 12 and "abc" gives 0. A numeric
		 * 12.5 truncates to 12, but the string "12.5" fails Long.parseLong and gives 0.
		 */
		static long getLong(JSONObject jsonObject, String key) {
			try {
				Object value = jsonObject.get(key);
				if (value instanceof Number) return ((Number) value).longValue();
				if (value instanceof String) return Long.parseLong((String)value);
			} catch (JSONException | NumberFormatException ignored) { }
			return 0;
		}
		/**
		 * The same rules as getLong. A Number is narrowed with intValue, so a value above
		 * Integer.MAX_VALUE wraps instead of falling back to 0.
		 */
		static int getInt(JSONObject jsonObject, String key) {
			try {
				Object value = jsonObject.get(key);
				if (value instanceof Number) return ((Number) value).intValue();
				if (value instanceof String) return Integer.parseInt((String)value);
			} catch (JSONException | NumberFormatException ignored) { }
			return 0;
		}
		/**
		 * Also used for litres and consumption, so a missing value shows as 0.00 rather than
		 * failing the report.
		 */
		static float getFloat(JSONObject jsonObject, String key) {
			try {
				Object value = jsonObject.get(key);
				if (value instanceof Number) return ((Number) value).floatValue();
				if (value instanceof String) return Float.parseFloat((String)value);
			} catch (JSONException | NumberFormatException ignored) { }
			return 0;
		}
		/**
		 * Used for coordinates, so a missing lat or lon gives 0.0 instead of an error.
		 */
		static double getDouble(JSONObject jsonObject, String key) {
			try {
				Object value = jsonObject.get(key);
				if (value instanceof Number) return ((Number) value).doubleValue();
				if (value instanceof String) return Double.parseDouble((String)value);
			} catch (JSONException | NumberFormatException ignored) { }
			return 0;
		}
	}
}
