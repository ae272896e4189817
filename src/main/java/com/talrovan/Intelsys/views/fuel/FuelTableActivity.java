/*
 * Fetches a fuel report for the selected car and date range and shows it as a table of rows.
 * onCreate builds an ApiClient with the stored credentials, then either redraws a report saved in
 * the instance state or asks for a date range. Each new range subscribes parserObservable, which
 * fetches a column-configuration page and an HTML row fragment in parallel and zips them into
 * parseHtml. FuelReportConfig turns the server's visible-column checkboxes into cell indices for
 * each row. The observer stores the parsed report in fuelReportData, which is what populateTable
 * draws and onSaveInstanceState saves, and reportRequest tracks the request in flight.
 */
package com.talrovan.Intelsys.views.fuel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity that displays the fuel report.
 */
public class FuelTableActivity extends ReportActivity {

	private static final String STATE_FUEL_REPORT_DATA = "state_fuel_report_data";

	private static final String TAG = FuelTableActivity.class.getName();

	/**
	 * The report last delivered or restored; onSaveInstanceState writes it so a recreated activity
	 * can redraw without a network call.
	 */
	FuelReport fuelReportData;
	ProgressBar loadingIndicator;
	ApiClient apiClient;
	Observable<FuelReportConfig> configObservable;
	Observable<String> dataObservable;
	Observable<FuelReport> parserObservable;
	/**
	 * The subscription of the request in flight, kept so the next subscription can drop it from
	 * the shared disposables.
	 */
	private Disposable reportRequest;

	/**
	 * Creates an observer to handle the fuel report data or errors.
	 */
	Observer<FuelReport> fuelReportObserver = new Observer<FuelReport>() {
		// A new range cancels the request still running for the previous one, and
		// BaseActivity.onDestroy cancels the last.
		@Override public void onSubscribe(Disposable d) {
			if (reportRequest != null) disposables.remove(reportRequest);
			reportRequest = d;
			disposables.add(d);
		}

		@Override
		public void onError(Throwable e) {
			// The indicator shown in onNewDateRangeSelected is hidden on every error path as well
			// as in onComplete.
			loadingIndicator.setVisibility(View.GONE);
			Log.e(TAG, "exception in fuel report observer", e);
			Toast.makeText(getApplicationContext(), R.string.problem_loading_fuel_report, Toast.LENGTH_SHORT).show();
			// IOExceptions are shown and logged but not sent to Crashlytics; every other error is
			// recorded before the base class handles it.
			if (!(e instanceof IOException)) FirebaseCrashlytics.getInstance().recordException(e);
			handleApiError(e);
		}

		@Override
		public void onComplete() {
			loadingIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onNext(FuelReport fuelReportData) {
			if (fuelReportData != null) {
				// Stored before drawing so a later onSaveInstanceState saves this report.
				FuelTableActivity.this.fuelReportData = fuelReportData;
				populateTable(fuelReportData);
			} else {
				// the error is not reported to Crashlytics because the report itself already was (see isValidColumnCount)
				Toast.makeText(getApplicationContext(), R.string.column_count_mismatch, Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
		}
	};

	/**
	 * The observables are built once, before onCreate, but the callables read apiClient, the
	 * selected car and the range only when subscribed, so they pick up the client set in onCreate
	 * and the latest range. They are cold, so each subscribe repeats both requests.
	 */
	public FuelTableActivity() {
		// parseConfig runs in map before observeOn, so the config page is fetched and parsed on
		// the io scheduler.
		configObservable = Observable.fromCallable(() -> apiClient.callGetFuelTableConfig().content)
				.map(result -> parseConfig(result))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		dataObservable = Observable.fromCallable(() -> apiClient.callGetFuelTableData(getSelectedCar().getCarRegNo(), getStart().getTime(), getEnd().getTime()).content)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		// zip pairs the single config with the single HTML body; both sources emit on the main
		// thread, so parseHtml and the observer's onNext run there.
		parserObservable = Observable.zip(configObservable, dataObservable, (config, html) -> parseHtml(html, config));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_table);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.fuel_report);

		loadingIndicator = findViewById(R.id.login_loading);
		apiClient = new ApiClient(getApplicationContext());
		// The credentials must be set here, before any date range can trigger the observables that
		// use apiClient.
		apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

		// A restored instance shows the saved report without asking for a date range or calling
		// the API. One restored before its report arrived loads it again.
		if (savedInstanceState == null) {
			onReadyForDateSelection();
		} else {
			// Null when the activity was recreated before any report arrived, in which case the
			// range is asked for again.
			fuelReportData = savedInstanceState.getParcelable(STATE_FUEL_REPORT_DATA);
			if (fuelReportData != null) {
				populateTable(fuelReportData);
			} else {
				onReadyForDateSelection();
			}
		}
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
		// Saved under the same key onCreate reads back.
		outState.putParcelable(STATE_FUEL_REPORT_DATA, (FuelReportDataLegacy) fuelReportData);
		super.onSaveInstanceState(outState);
	}

	@Override public int getPeriodDialogType() {
		return 1;
	}

	@Override
	public void onNewDateRangeSelected(Calendar start, Calendar end) {
		super.onNewDateRangeSelected(start, end);
		loadingIndicator.setVisibility(View.VISIBLE);
		// Every selection starts a fresh config and data request, and the observer's onSubscribe
		// disposes the request still running for the previous range.
		parserObservable.subscribe(fuelReportObserver);
	}

	private void setTable(TableLayout table) {
		LinearLayout root = findViewById(R.id.table_container);
		root.addView(table);
	}

	private FuelReportConfig parseConfig(String result) {
		FuelReportConfig config = new FuelReportConfig();
		// The response is JSON-escaped HTML: it is unescaped as JSON then as HTML, tabs and
		// newlines are removed, and one leading and one trailing double quote are stripped before
		// Jsoup parses it.
		Document configPage = Jsoup.parse(
				StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJson(result))
						.replaceAll("\\t", "")
						.replaceAll("\\n", "")
						.replaceAll("^\"|\"$", "")
		);
		Element columnConfig = configPage.getElementById("table_columns_change_window");
		// Null config makes the map step fail, so the observer's onError handles a page without
		// the column window.
		if (columnConfig == null) return null;
		// Each flag is whether the checkbox with that id carries checked="checked"; a missing
		// checkbox makes getElementById return null, which lands in the catch and yields null.
		try {
			// multiTank lets rows carry extra cells in groups of four; see getOffset and
			// isValidColumnCount.
			config.multiTank = columnConfig.getElementById("multi_tanks").attr("checked").equals("checked");
			config.setColShown(FuelReportConfig.Column.DRIVE_TIME, columnConfig.getElementById("drive_time").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.FUEL_USED, columnConfig.getElementById("liters_spent").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.SURPLUS_BEFORE, columnConfig.getElementById("liters_beg").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.FUEL_CHANGE, columnConfig.getElementById("liters_added").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.SURPLUS_AFTER, columnConfig.getElementById("liters_end").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.RECEIPT, columnConfig.getElementById("fuelings_by_receipts").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.DISTANCE, columnConfig.getElementById("distance").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.AVG_CONSUMPTION, columnConfig.getElementById("consumption").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.TYPE, columnConfig.getElementById("type").attr("checked").equals("checked"));
			config.setColShown(FuelReportConfig.Column.LOCATION, columnConfig.getElementById("addrinfo").attr("checked").equals("checked"));
		} catch (Exception e) {
			Log.e(TAG, "error parsing table config", e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
		return config;
	}

	/**
	 * Parses the fuel report data containing the results returned by the API.
	 *
	 * The API result is cleaned up using a number of regular expressions to get rid of escaped JSON and HTML characters.
	 *
	 * @param result the result containing the HTML
	 * @param config the column configuration of the table
	 */
	private FuelReport parseHtml(String result, FuelReportConfig config) {
		FuelReportDataLegacy ret = new FuelReportDataLegacy();
		// The fragment is wrapped in table tags because the HTML parser drops tr elements found
		// outside a table, which would leave no rows to select.
		Document data = Jsoup.parse("<html><body><table>"
				+ StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJson(result))
				.replaceAll("\\t", "")
				.replaceAll("\\n", "")
				.replaceAll("^\"|\"$", "")
				+ "</table></body></html>"
		);
		// Only tr elements with class data count as rows, and only td cells with class table_data
		// are read from them.
		Elements rows = data.select("tr.data");
		final int rowCount = rows.size();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		for (int i = 0; i < rowCount; i++) {
			try {
				Element row = rows.get(i);
				Elements cells = row.select("td.table_data");
				// The count is set for each row, so one row with a bad count makes the whole
				// report null, not just that row.
				config.setSize(cells.size());
				if (!config.isValidColumnCount()) return null;
				FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder rowData = new FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder();

				// Cell 1 holds the time whatever the configuration; the first and last rows are
				// the period's start and end and populateTable labels them instead of showing a
				// time.
				if (i > 0 && i < rowCount - 1) rowData.time(df.parse(cells.get(1).text())); // first and last rows have no time
				// Only shown columns are read, because getColumnIndex returns null for a hidden
				// one and unboxing it for cells.get would throw.
				if (config.isColShown(FuelReportConfig.Column.DRIVE_TIME)) rowData.driveTime( cells.get(config.getColumnIndex(FuelReportConfig.Column.DRIVE_TIME)).text());
				if (config.isColShown(FuelReportConfig.Column.FUEL_USED)) rowData.fuelUsed( cells.get(config.getColumnIndex(FuelReportConfig.Column.FUEL_USED)).text());
				if (config.isColShown(FuelReportConfig.Column.SURPLUS_BEFORE)) rowData.tankSurplusBefore( cells.get(config.getColumnIndex(FuelReportConfig.Column.SURPLUS_BEFORE)).text());
				if (config.isColShown(FuelReportConfig.Column.FUEL_CHANGE)) rowData.fuelChange( cells.get(config.getColumnIndex(FuelReportConfig.Column.FUEL_CHANGE)).text());
				if (config.isColShown(FuelReportConfig.Column.SURPLUS_AFTER)) rowData.tankSurplus( cells.get(config.getColumnIndex(FuelReportConfig.Column.SURPLUS_AFTER)).text());
				if (config.isColShown(FuelReportConfig.Column.DISTANCE)) rowData.distance( cells.get(config.getColumnIndex(FuelReportConfig.Column.DISTANCE)).text());
				if (config.isColShown(FuelReportConfig.Column.AVG_CONSUMPTION)) rowData.consumption( cells.get(config.getColumnIndex(FuelReportConfig.Column.AVG_CONSUMPTION)).text());
				if (config.isColShown(FuelReportConfig.Column.TYPE)) rowData.eventType( cells.get(config.getColumnIndex(FuelReportConfig.Column.TYPE)).text());
				// The location is the onclick attribute of the map link inside the cell, not the
				// cell text.
				if (config.isColShown(FuelReportConfig.Column.LOCATION)) rowData.location( cells.get(config.getColumnIndex(FuelReportConfig.Column.LOCATION)).select("a.open_map_in_dialog").attr("onclick"));

				ret.addRow(new FuelReportDataLegacy.FuelReportRowData(rowData));
			} catch (Exception e) {
				Log.e(TAG, "error parsing row", e);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		return ret;
	}

	/**
	 * Reads the first sheet of an XLS workbook with fixed column positions 1 to 11.
	 */
	private FuelReport parseXls(InputStream is) {
		FuelReportDataLegacy ret = new FuelReportDataLegacy();
		Workbook wb;
		try {
			wb = Workbook.getWorkbook(new BufferedInputStream(is));
			Sheet sheet = wb.getSheet(0);
			int rowCount = sheet.getRows();
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			for (int i = 0; i < rowCount; i++) {
				// Rows 0 and 1 are skipped as header rows.
				if (i <= 1) continue;
				Cell[] row = sheet.getRow(i);
				FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder rowData = new FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder();
				// Example: with 10 sheet rows, rows 2 to 9 are read but only rows 3 to 7 get a
				// time.
				if (i > 2 && i < rowCount - 2) rowData.time(df.parse(row[1].getContents()));
				rowData.driveTime(row[2].getContents())
						.fuelUsed(row[3].getContents())
						.tankSurplusBefore(row[4].getContents())
						.fuelChange(row[5].getContents())
						.tankSurplus(row[6].getContents())
						.receipt(!row[7].getContents().equals("0"))
						.distance(row[8].getContents())
						.consumption(row[9].getContents())
						.eventType(row[10].getContents())
						.location(row[11].getContents());
				ret.addRow(new FuelReportDataLegacy.FuelReportRowData(rowData));
			}
		} catch (BiffException e) {
			Log.e(TAG, "biff exception while parsing XLS", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (Exception e) {
			Log.e(TAG, "exception while parsing XLS", e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return ret;
	}

	/**
	 * Adds the received data to the UI.
	 *
	 * @param data the data itself
	 */
	private void populateTable(FuelReport data) {
		// Width 0 with weight 1 lets each row fill the table's width; the height comes from a
		// dimension resource.
		final TableLayout.LayoutParams tableRowParams=
				new TableLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.report_table_row_height), 1);
		TableLayout table = findViewById(R.id.table_container);
		// A new report replaces the rows of the one shown before.
		table.removeAllViews();
		ArrayList<FuelRow> rows = data.getRows();

		int rowCount = rows.size();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		for (int i = 0; i < rowCount; i++) {
			final FuelRow row = rows.get(i);

			TableRow tableRow = new TableRow(new ContextThemeWrapper(this, null));
			tableRow.setLayoutParams(tableRowParams);
			tableRow.setOrientation(TableRow.HORIZONTAL);
			tableRow.setLongClickable(true);
			// Long press opens the row's position in a map app, but only when both latitude and
			// longitude are present.
			tableRow.setOnLongClickListener(view ->{
				if (row.getLat() != null && row.getLng() != null) {
					launchMap(row.getLat(), row.getLng());
				} else {
					Log.d(TAG, "no location");
				}
				return true;
			});

			TextView cell;

			// time
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCell));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, getWeight(R.integer.ft_time_col_weight)));
			// The checks run in order, so a report of a single row shows only the start-of-period
			// label.
			if (i == 0) {
				cell.setText(R.string.at_start_period);
			} else if (i == rowCount - 1) {
				cell.setText(R.string.at_end_period);
			} else if (row.getTime() != null) {
				try {
					cell.setText(df.format(row.getTime().getTime()));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "cannot format the date", e);
					FirebaseCrashlytics.getInstance().recordException(e);
					cell.setText("?");
				}
			}
			tableRow.addView(cell);

			// duration
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			// Each cell has width 0 and a weight from an integer resource, so the columns share
			// the row in those ratios.
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_drive_time_col_weight)));
			cell.setText(row.getDriveTimeFormatted());
			tableRow.addView(cell);

			// fuel used
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_used_col_weight)));
			// Litres are rounded to whole numbers, e.g. 42.6 is shown as "43L"; String.format uses
			// the default locale, so the decimal separator elsewhere follows it.
			if (row.getFuelUsed() != null) cell.setText(String.format("%1$.0fL", row.getFuelUsed()));
			tableRow.addView(cell);

			// surplus before
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_before_col_weight)));
			if (row.getTankSurplusBefore() != null) cell.setText(String.format("%1$.0fL", row.getTankSurplusBefore()));
			tableRow.addView(cell);

			// fuel change
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_change_col_weight)));
			if (row.getFuelChange() != null) cell.setText(String.format("%1$.0fL", row.getFuelChange()));
			tableRow.addView(cell);

			// surplus after
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_after_col_weight)));
			if (row.getTankSurplus() != null) cell.setText(String.format("%1$.0fL", row.getTankSurplus()));
			tableRow.addView(cell);

			// distance
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_dist_col_weight)));
			// Distance keeps one decimal, e.g. 12.34 becomes "12.3km"; consumption below keeps
			// two.
			if (row.getDistance() != null) cell.setText(String.format("%1$.1fkm", row.getDistance()));
			tableRow.addView(cell);

			// consumption
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_avg_col_weight)));
			if (row.getAvgConsumption() != null) cell.setText(String.format("%1$.2f", row.getAvgConsumption()));
			tableRow.addView(cell);

			// event type
			cell = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCell));
			cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_event_col_weight)));
			cell.setText(row.getEventType());
			// The event text is coloured negative when the fuel level fell, that is when the
			// change is below zero.
			if (row.getFuelChange() != null && row.getFuelChange() < 0) {
				cell.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
			}
			tableRow.addView(cell);

			table.addView(tableRow);
		}
	}


	private float getWeight(int res) {
		return getResources().getInteger(res);
	}

	private void launchMap(double lat, double lng) {
		// The same coordinates are passed as the position and as the query, e.g. 54.5, 25.3 gives
		// "geo:54.5,25.3?q=54.5,25.3".
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng)));
	}

	/**
	 * Holds which report columns the server shows, the cell count of the current row and the
	 * multi-tank flag, and maps each column to its cell index.
	 */
	public static class FuelReportConfig {
		enum Column {DRIVE_TIME, FUEL_USED, SURPLUS_BEFORE, FUEL_CHANGE, SURPLUS_AFTER, RECEIPT, DISTANCE, AVG_CONSUMPTION, TYPE, LOCATION}

		/**
		 * Every column queried through isColShown must have been set first, because the stored
		 * Boolean is unboxed; parseConfig sets all ten.
		 */
		private HashMap<Column, Boolean> columns = new HashMap<Column, Boolean>();
		private int size;
		boolean multiTank;

		public void setColShown(Column col, boolean shown) {
			columns.put(col, shown);
		}

		public boolean isColShown(Column col) {
			return columns.get(col);
		}

		public void setSize(int size) {
			this.size = size;
		}

		/**
		 * Counts how many of the given columns are hidden.
		 */
		private int getCorrection(Column ...cols) {
			int correction = 0;
			for (Column col : cols) {
				if (!isColShown(col)) correction++;
			}
			return correction;
		}

		/**
		 * Each base index is the column's cell position when all are shown, after cells 0 and 1;
		 * hidden columns before it are subtracted and the multi-tank offset added. Example:
		 * DRIVE_TIME and FUEL_USED hidden, no offset, SURPLUS_BEFORE is 4 - 2 = 2; all shown with
		 * offset 4, FUEL_USED is 3 + 4 = 7.
		 */
		public Integer getColumnIndex(Column col) {
			switch (col) {
				case DRIVE_TIME:
					// DRIVE_TIME takes no offset, so the extra multi-tank cells come after it and
					// before every later column.
					if (isColShown(col)) return 2;
					break;
				case FUEL_USED:
					if (isColShown(col)) return 3 + getOffset() - getCorrection(Column.DRIVE_TIME);
					break;
				case SURPLUS_BEFORE:
					if (isColShown(col)) return 4 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED);
					break;
				case FUEL_CHANGE:
					if (isColShown(col)) return 5 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE);
					break;
				case SURPLUS_AFTER:
					if (isColShown(col)) return 6 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE);
					break;
				case RECEIPT:
					if (isColShown(col)) return 7 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER);
					break;
				case DISTANCE:
					if (isColShown(col)) return 8 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT);
					break;
				case AVG_CONSUMPTION:
					if (isColShown(col)) return 9 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE);
					break;
				case TYPE:
					if (isColShown(col)) return 10 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE, Column.AVG_CONSUMPTION);
					break;
				case LOCATION:
					if (isColShown(col)) return 11 + getOffset() - getCorrection(Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE, Column.AVG_CONSUMPTION, Column.TYPE);
					break;
			}
			// A hidden column has no index, so callers must check isColShown first.
			return null;
		}

		/**
		 * The offset is non-zero only when multiTank is set and size exceeds the expected count
		 * (12 minus the hidden columns, as in isValidColumnCount) by a multiple of 4. Example:
		 * nothing hidden, size 20 gives 8 and size 14 gives 0; 2 hidden, size 14 gives 4.
		 */
		public int getOffset() {
			int offset = 0;
			int expected = 12 - getCorrection(Column.values());
			if (size > expected && multiTank && ((size - expected) % 4 == 0)) {
				offset = size - expected;
			}
			return offset;
		}

		public boolean isValidColumnCount() {
			// Twelve cells when every column is shown, minus one per hidden column.
			int expected = 12 - getCorrection(Column.values());
			if (size == expected) {
				return true;
			} else if (multiTank) {
				// With multiTank, a count that differs from the expected one by a multiple of four
				// passes, e.g. expected 12 accepts 16 or 20 but not 14.
				if ((size - expected) % 4 == 0) {
					return true;
				} else {
					// The rejected count is sent to Crashlytics here, which is why the observer
					// does not report it again.
					FirebaseCrashlytics.getInstance().recordException(new Exception("invalid column count: " + this.size));
					return false;
				}
			} else {
				FirebaseCrashlytics.getInstance().recordException(new Exception("invalid column count: " + this.size));
				return false;
			}
		}
	}

	/**
	 * One row of a report as populateTable reads it; a null numeric value leaves its cell empty.
	 */
	interface FuelRow {
		Calendar getTime();

		String getDriveTimeFormatted();

		Float getFuelUsed();

		Float getFuelChange();

		Float getTankSurplusBefore();

		Float getTankSurplus();

		Float getDistance();

		Float getAvgConsumption();

		/**
		 * Latitude and longitude must both be non-null for the long press to open a map.
		 */
		Double getLat();

		Double getLng();

		String getLocation();

		String getEventType();

		Boolean getFuelingByReceipt();
	}

	/**
	 * A report as the observer and populateTable use it; rows are drawn in list order, the first
	 * and last as the period's start and end.
	 */
	interface FuelReport {
		ArrayList<FuelRow> getRows();

		float getTotalFuelUsed();

		float getTotalAvgConsumption();

		float getTotalDistance();

		float getTotalFuelDrain();

		float getTotalFuelFill();
	}

}
