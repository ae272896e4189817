/*
 * Holds one route stop as a mutable record, filled through string setters and read back as
 * formatted durations, a display name and Joda DateTimes. The setters parse coordinates, distances
 * and epoch-second values, and setSt and setEt also parse "yyyy.MM.dd HH:mm" text into calendars.
 * Durations are rendered as days, hours and minutes through getFormattedDuration, which handles
 * both the difference of etu and stu and the externally set travel time.
 */
package com.talrovan.Intelsys.stops;

import com.talrovan.Intelsys.DurationComponents;
import com.talrovan.Intelsys.DurationUtilsKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class Stop {

    private double lat;
    private double lon;
    private String pt; //length in units ("5 km")
    private String ai;
    private String oi;
    private String et;
    private String st;
    /**
     * etu and stu are in seconds since the epoch, as the DateTime getters multiply them by 1000.
     */
    private long etu;
    private long stu;
    private double travdist;

    private Calendar startDate;
    private Calendar endDate;

    /**
     * Travel time is never derived here and stays 0 until setTravelTime is called.
     */
    private long mTravelTime = 0;

    public Stop() {

    }

    public double getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = Double.parseDouble(lat);
    }

    public long getEtu() {
        return this.etu;
    }

    public void setEtu(String etu) {
        this.etu = Long.parseLong(etu);
    }

    public long getStu() {
        return this.stu;
    }

    public void setStu(String stu) {
        // Text of zero or one character, such as "" or "0", stores 0. Longer text is parsed, and
        // non-numeric text throws NumberFormatException.
        if (stu.length() > 1)
            this.stu = Long.parseLong(stu);
        else
            this.stu = 0;
    }

    public void setTravelTime(long travelTime) {
        mTravelTime = travelTime;
    }

    public long getTravelTime() {
        return mTravelTime;
    }

    public String getFormattedStopTime() {
        // A zero in either value counts as unknown and gives an empty string. Otherwise etu 1000
        // and stu 400 format a duration of 600.
        if (etu == 0 || stu == 0) return "";

        return getFormattedDuration(etu - stu);
    }

    public String getTimeIntervalBetweenStopsFormatted() {
        return getFormattedDuration(mTravelTime);
    }

    public double getLng() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = Double.parseDouble(lon);
    }

    /**
     * Частное расстояние между точками
     *
     */
    public double getTravDist() {
        return this.travdist;
    }

    public void setTravDist(String s) {
        this.travdist = Double.parseDouble(s);
    }

    /**
     * Полное расстояние между точками
     *
     */
    public void setPt(String pt) {
        this.pt = pt;
    }

    public String getLengthFormatted() {
        return pt;
    }

    public String getAddress() {
        return this.ai;
    }

    public String getLocationName() {
        // setOi must have run before this call, and setAi too when oi is empty. Commas are
        // stripped from both ends of oi, so ",Depot," becomes "Depot". The fallback is "lat, lon".
        if (!this.oi.isEmpty())
            return StringUtils.strip(this.oi, ",");
        if (!this.ai.isEmpty())
            return this.ai;

        return String.valueOf(this.lat) + ", " + String.valueOf(this.lon);
    }

    public void setAi(String ai) {
        this.ai = ai;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    public void setSt(String st) {
        // Text of one character or less clears startDate. Text that fails to parse leaves
        // startDate at the current time from Calendar.getInstance, and only the stack trace is
        // printed.
        if (st.length() > 1) {
            startDate = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            try {
                startDate.setTime(formatter.parse(st));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            startDate = null;
        }
        this.st = st;
    }

    public void setEt(String et) {
        // Unlike setSt there is no length check, so empty or malformed text leaves endDate at the
        // current time.
        endDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        try {
            endDate.setTime(formatter.parse(et));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.et = et;
    }

    public DateTime getStuDateTime(){
        // Seconds become milliseconds, so a stu of 0 gives the epoch instant.
        return new DateTime(getStu() * 1000);
    }

    public DateTime getEtuDateTime(){
        return new DateTime(getEtu() * 1000);
    }

    @Override
    public String toString() {
        String stop = "* " + this.lat + ": " + this.lon + "\n";
        stop += this.pt + "-" + this.ai + "-" + this.oi + "-" + this.st + "-" + this.et + "-" + this.travdist + "\n";
        return stop;
    }

    @Deprecated
    public static String getFormattedDuration(long duration) {
        return DurationUtilsKt.getHumanReadableDuration(duration, new DurationComponents[]{DurationComponents.DAYS, DurationComponents.HOURS, DurationComponents.MINUTES});
    }
}
