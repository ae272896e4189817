/*
 * Turns a Car into what the overview screens show: the details panel data, the cars menu entry,
 * the status icon and map marker, and a CarLegacy object. It also builds the intent that opens the
 * overview from an alert. The car's status drives most of this. It picks the icon, the marker and
 * the menu subtitle, and getTimeRelatedStatus supplies the driving or standing text that the
 * details and the menu share.
 */
package com.talrovan.Intelsys.views.main

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.talrovan.Intelsys.DurationComponents
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.cars.CarLegacy
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.getHumanReadableDuration
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarStatus
import com.talrovan.Intelsys.models.cars.status
import com.talrovan.Intelsys.views.MapUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

fun overviewActivityFromAlert(context: Context, alertId: Int): Intent {
    // OverviewActivity receives this action plus the alert id extra when it is opened for an
    // alert.
    return Intent(context, OverviewActivity::class.java).apply {
        action = OverviewActivity.ACTION_FROM_ALERT
        putExtra(OverviewActivity.EXTRA_ALERT_ID, alertId)
    }
}

fun Car.toDetailsData(context: Context): DetailsData {
    // One pattern for fuel, voltage and sensor times, e.g. "05.03 14:07", with no year.
    val format = SimpleDateFormat("dd.MM HH:mm")
    return DetailsData(
        this.humanName,
        this.carModel?.let { if (it.isNotBlank()) it else null },
        this.getTimeRelatedStatus(context),
        DateFormat.getDateTimeInstance(
            DateFormat.LONG,
            DateFormat.MEDIUM
        ).format(this.lastUpdatedAny),
        this.speed?.let { if (status == CarStatus.DRIVING) it else null }
            ?.let { context.getString(R.string.common_x_kmh, it) },
        this.fuel?.let { context.getString(R.string.common_x_liters, it) },
        fuelTime?.let { "(" + format.format(it) + ")" },
        ignition,
        voltage?.let { context.getString(R.string.common_x_volts, it) },
        voltageTime?.let { "(" + format.format(it) + ")" },
        temperatureSensors.map {
            // Each sensor gets its own item, with a colon appended to its id (an id "T1" becomes
            // "T1:") and its time in the shared dd.MM HH:mm pattern.
            TempSensorItem(
                displayId = it.displayId + ":",
                displayValue = context.getString(R.string.common_x_celsius, it.value),
                displayTime = "(" + format.format(it.time) + ")"
            )
        },
        this.getStatusIconResourceId(),
        this.takeIf { immobilizerEnabled }?.immobilizerLocked
    )
}

fun Car.toMenuItem(context: Context): CarsMenuItem {
    return CarsMenuItem(
        id,
        regNo,
        "$regNo $carModel $driverName $driverSurname",
        when (status) {
            // STOPPED, HYDR and IDLE cars share the time-related standing text, while REMOVED and
            // IDLE24 cars get fixed labels.
            CarStatus.STOPPED -> getTimeRelatedStatus(context)
            CarStatus.REMOVED -> context.getString(R.string.device_removed)
            CarStatus.HYDR -> getTimeRelatedStatus(context)
            CarStatus.IDLE -> getTimeRelatedStatus(context)
            CarStatus.IDLE24 -> context.getString(R.string.status_data_older_24)
            // A driving car shows its speed when known, otherwise the driving label.
            CarStatus.DRIVING -> speed?.let { context.getString(R.string.common_x_kmh, it) }
                ?: context.getString(R.string.main_car_status_driving)
        },
        this.humanName,
        getStatusIconResourceId(),
        safeLet(driverName, driverSurname) { name, surname ->
            "$name $surname"
        }
    )
}

fun Car.getStatusIconResourceId(): Int {
    // The when has no else, so a new CarStatus value does not compile until it gets an icon here.
    // The colors match getMarkerResourceId, so the list icon and the map marker agree.
    return when (status) {
        CarStatus.STOPPED -> R.drawable.ic_car_red
        CarStatus.REMOVED -> R.drawable.ic_car_clear
        CarStatus.HYDR -> R.drawable.ic_car_blue
        CarStatus.IDLE -> R.drawable.ic_car_gray
        CarStatus.IDLE24 -> R.drawable.ic_car_strikeout
        CarStatus.DRIVING -> R.drawable.ic_car_green
    }
}

/**
 * One marker drawable per status; generateIcon draws the chosen one under the car's name.
 */
fun Car.getMarkerResourceId(): Int {
    return when (status) {
        CarStatus.STOPPED -> R.drawable.marker_car_red
        CarStatus.REMOVED -> R.drawable.marker_car_clear
        CarStatus.HYDR -> R.drawable.marker_car_blue
        CarStatus.IDLE -> R.drawable.marker_car_gray
        CarStatus.IDLE24 -> R.drawable.marker_car_strikeout
        CarStatus.DRIVING -> R.drawable.marker_car_green
    }
}

fun Car.getTimeRelatedStatus(context: Context): String {
    return if (status == CarStatus.DRIVING)
        context.getString(R.string.main_car_status_driving)
    else {
        // A zero epoch time marks an unknown standing start, which gets the plain standing label
        // with no duration.
        if (startTimeOfLastStanding.time != 0L) {
            // Elapsed seconds since standing began; a car standing for 90 minutes gives 5400.
            val durationInSec = (Date().time - startTimeOfLastStanding.time) / 1000

            // Only days, hours and minutes are asked for, and a null or blank result falls back to
            // the plain standing label below.
            val formatted = getHumanReadableDuration(
                durationInSec,
                arrayOf(DurationComponents.DAYS, DurationComponents.HOURS, DurationComponents.MINUTES)
            ).takeIf { !it.isNullOrBlank() }
            return if (formatted != null) {
                context.getString(R.string.main_label_standing_x, formatted)
            } else {
                context.getString(R.string.main_label_standing)
            }
        } else {
            context.getString(R.string.main_label_standing)
        }
    }
}

fun Car.toLegacy(): CarLegacy {
    val legacy = CarLegacy()
    // Throws if lat, lng or lastUpdated is null, so only cars with a known position and update
    // time can be converted.
    legacy.lat = this.lat!!
    legacy.lon = this.lng!!
    legacy.reg_no = this.regNo
    legacy.car_model = this.carModel
    legacy.driver_name = this.driverName
    legacy.driver_surname = this.driverSurname
    legacy.car_user_name = this.carName
    // The legacy model encodes these flags as the strings "1" and "0".
    legacy.hydr = if (this.hydraulicsIO) "1" else "0"
    legacy.fuel_in_tank = this.fuel.toString()
    legacy.fuel_time = this.fuelTime
    legacy.voltage = this.voltage
    legacy.voltageTime = this.voltageTime
    // Ignition is written twice: here as the string "1" or "0", and again as the Boolean near the
    // end.
    if (!this.ignition) {
        legacy.iotype_ignition = "0"
    } else {
        legacy.iotype_ignition = "1"
    }
    legacy.id = this.id
    // A null speed is stored as 0.
    legacy.speed = this.speed?.let { it.toInt() } ?: 0
    legacy.device_removed = if (this.isRemoved) 1 else 0
    legacy.udate = this.lastUpdated!!
    // A missing last ignition time is stored as 0.
    legacy.ignition_date = this.lastIgnition ?: 0
    legacy.lasttime_anydata = this.lastUpdatedAny
    legacy.onCheapOp = this.isCheapOp
    legacy.ignition = this.ignition
    // Sensor readings are not carried over; the legacy object always gets an empty list.
    legacy.temperatureSensors = arrayListOf()
    return legacy
}


fun Car.generateIcon(context: Context): BitmapDescriptor {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Inflated with no parent, since the view is only drawn to a bitmap and never attached.
    val v = inflater.inflate(R.layout.car_marker_view, null)

    val text = v.findViewById(R.id.marker_label) as TextView
    text.text = humanName

    val img = v.findViewById(R.id.marker_icon) as ImageView
    img.setImageResource(getMarkerResourceId())

    // Each call inflates a fresh view, so the marker shows the name and status the car has at that
    // moment.
    return BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapFromView(v))
}
