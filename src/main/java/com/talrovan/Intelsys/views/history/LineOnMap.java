package com.talrovan.Intelsys.views.history;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One point of the legacy history track, filled from the attribute strings of a num element.
 */
public class LineOnMap {

    /** The track's times are local times of the device's zone. */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private double lat;
    private double lon;
    private DateTime dateTime;
    private LatLng location;

    public void setLat(String lat) {
        this.lat = Double.parseDouble(lat);
    }

    public void setLon(String lon) {
        this.lon = Double.parseDouble(lon);
    }

    public void setDateTime(String dateTime) {
        this.dateTime = DATE_TIME_FORMAT.parseDateTime(dateTime);
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    /** Builds the location from lat and lon, so both are set first. */
    public void setLocation() {
        location = new LatLng(lat, lon);
    }

    public LatLng getLocation() {
        return location;
    }
}
