/*
 * Keeps the period as two Calendars: start at 00:00:00.000 of its first day and end at
 * 23:59:59.000 of its last. The period is restored in onCreate and saved in onSaveInstanceState. A
 * subclass calls onReadyForDateSelection when it can load, and each path from there ends in
 * onNewDateRangeSelected, which subclasses override to load data. The show methods pass the car
 * and the current period to the next report screen.
 */
package com.talrovan.Intelsys.views

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrovan.Intelsys.Prefs
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.kmadmin.DrivesListActivity
import com.talrovan.Intelsys.views.fuel.FuelChartActivity
import com.talrovan.Intelsys.views.fuel.FuelPathActivity
import com.talrovan.Intelsys.views.history.HistoryActivity
import com.talrovan.Intelsys.views.history.HistoryActivity2
import java.util.Calendar

/**
 * Shared base of the report screens of one car (extra "arg_car") over a period of whole days.
 * The period is today unless the intent ("arg_start"/"arg_end", millis) or the saved state holds one.
 */
abstract class ReportActivity : BaseActivity() {

    companion object {
        const val EXTRA_CAR = "arg_car"
        const val EXTRA_START = "arg_start"
        const val EXTRA_END = "arg_end"

        /**
         * Works on a clone so base is left unchanged. With endOfDay the time becomes 23:59:59.000,
         * otherwise 00:00:00.000.
         */
        private fun day(base: Calendar, endOfDay: Boolean) = (base.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, if (endOfDay) 23 else 0)
            set(Calendar.MINUTE, if (endOfDay) 59 else 0)
            set(Calendar.SECOND, if (endOfDay) 59 else 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * Counts back whole days from today, across month and year ends. On the first of a month,
         * daysAgo(1, false) gives the previous month's last day at 00:00.
         */
        private fun daysAgo(days: Int, endOfDay: Boolean) =
                day(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }, endOfDay)

        private fun millis(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
    }

    /**
     * The default period is today, used when neither the saved state nor the intent carries both
     * bounds.
     */
    @JvmField protected var start: Calendar = daysAgo(0, false)
    @JvmField protected var end: Calendar = daysAgo(0, true)
    @JvmField protected var environment: NavEnvironment? = null

    val selectedCar: CarLegacy
        get() = intent.getSerializableExtra(EXTRA_CAR) as CarLegacy

    open fun getStart(): Calendar = start
    open fun getEnd(): Calendar = end

    /** 0: the period dialog of the location history, 1: that of the other reports. */
    abstract fun getPeriodDialogType(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent. Both bounds must be present, or the default of today
        // stays.
        val state = savedInstanceState ?: intent.extras
        if (state != null && state.containsKey(EXTRA_START) && state.containsKey(EXTRA_END)) {
            start = millis(state.getLong(EXTRA_START))
            end = millis(state.getLong(EXTRA_END))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(EXTRA_START, start.timeInMillis)
        outState.putLong(EXTRA_END, end.timeInMillis)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setReportTitle() {
        title = selectedCar.carRegNo
    }

    /** A period handed over by another report screen is loaded at once, else the user picks one. */
    open fun onReadyForDateSelection() {
        if (intent.hasExtra(EXTRA_START)) onNewDateRangeSelected(start, end) else showDatePickerDialog()
    }

    /**
     * Subclasses override this to load their data. They need to call it through super so that
     * start and end, which are saved and handed on, follow the new period.
     */
    open fun onNewDateRangeSelected(start: Calendar, end: Calendar) {
        this.start = start
        this.end = end
    }

    fun showDatePickerDialog() {
        val items = resources.getStringArray(if (getPeriodDialogType() == 0) R.array.report_periods_history else R.array.report_periods_reports)
        AlertDialog.Builder(this)
                .setTitle(R.string.report_period_title)
                .setItems(items) { _, which ->
                    when {
                        // The last item always opens the custom picker. It is checked first, so it
                        // wins over the fixed indices below when the array is short.
                        which == items.size - 1 -> pickPeriod()
                        which == 0 -> onNewDateRangeSelected(daysAgo(0, false), daysAgo(0, true))
                        which == 1 -> onNewDateRangeSelected(daysAgo(1, false), daysAgo(1, true))
                        // Seven days means six days ago at 00:00 through the end of today. Any
                        // other index starts on the 1st of this month; on the 15th it covers the
                        // 1st at 00:00 to the 15th at 23:59:59.
                        which == 2 -> onNewDateRangeSelected(daysAgo(6, false), daysAgo(0, true))
                        else -> onNewDateRangeSelected(daysAgo(0, false).apply { set(Calendar.DAY_OF_MONTH, 1) }, daysAgo(0, true))
                    }
                }
                .show()
    }

    /** Asks the first day, then the last day (not before the first). */
    private fun pickPeriod() {
        // Opens on the current start day; day() then replaces the current time that set(y, m, d)
        // leaves in place.
        DatePickerDialog(this, { _, y, m, d ->
            val s = day(Calendar.getInstance().apply { set(y, m, d) }, false)
            DatePickerDialog(this, { _, y2, m2, d2 ->
                onNewDateRangeSelected(s, day(Calendar.getInstance().apply { set(y2, m2, d2) }, true))
            }, y, m, d).apply { datePicker.minDate = s.timeInMillis }.show()
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Carries the car and the current period, so the next screen opens on the same range without
     * asking.
     */
    private fun reportIntent(cls: Class<*>) = Intent(this, cls)
            .putExtra(EXTRA_CAR, selectedCar)
            .putExtra(EXTRA_START, start.timeInMillis)
            .putExtra(EXTRA_END, end.timeInMillis)

    /** The bottom navigation switches between screens of the same car and period. */
    fun showFuelChart(environment: NavEnvironment) {
        // The environment is passed by its enum name. finish() stops the previous report screen
        // from staying on the back stack.
        startActivity(reportIntent(FuelChartActivity::class.java).putExtra(FuelChartActivity.STATE_NAV_ENV, environment.name))
        finish()
    }

    fun showFuelPath() {
        startActivity(reportIntent(FuelPathActivity::class.java))
        finish()
    }

    fun showLocationHistory() {
        // Prefs.historyLegacy chooses which of the two history screens opens.
        startActivity(reportIntent(if (Prefs.historyLegacy) HistoryActivity::class.java else HistoryActivity2::class.java))
        finish()
    }

    fun showDistanceAdmin() {
        // Unlike the other show methods this one does not finish, so back returns to this report.
        startActivity(reportIntent(DrivesListActivity::class.java))
    }

    /** Marks the item as the current screen without calling the item listener. */
    fun BottomNavigationView.setActiveBottomNavBarItem(itemId: Int) {
        // A missing item id is ignored.
        menu.findItem(itemId)?.isChecked = true
    }
}
