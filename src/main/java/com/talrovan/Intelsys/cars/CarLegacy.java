package com.talrovan.Intelsys.cars;

import com.talrovan.Intelsys.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Car record of the older screens, passed between them as the intent extra "arg_car".
 * Filled either by CarsParser from XML strings (times in epoch seconds) or by Car.toLegacy().
 * All times are kept in milliseconds.
 */
public class CarLegacy implements Serializable {

    public int id;
    public double lat;
    public double lon;
    public String reg_no;
    public String car_model;
    public String car_user_name;
    public String driver_name;
    public String driver_surname;
    public String hydr;
    public String iotype_ignition;
    public String fuel_in_tank;
    public Long fuel_time;
    public Float voltage;
    public Long voltageTime;
    public int speed;
    public int device_removed;
    public long udate;
    public long ignition_date;
    public long lasttime_anydata;
    public boolean onCheapOp;
    public boolean ignition;
    public ArrayList<IOType> iotypes = new ArrayList<>();
    public ArrayList<Temperature> temperatureSensors = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getCarRegNo() {
        return reg_no;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lon;
    }

    /**
     * Falls back from the user's name for the car to its model to its registration number.
     */
    public String getName() {
        if (car_user_name != null) return car_user_name;
        return car_model != null ? car_model : reg_no;
    }

    /**
     * 0 is what an unknown coordinate is left as.
     */
    public boolean hasValidPosition() {
        return lat != 0 && lon != 0;
    }

    /**
     * Picks the marker as Car.getMarkerResourceId() does by status: removed, no data for a day,
     * hydraulics on, standing at most 15 minutes (green with ignition, red without), else idle.
     */
    public static int getMarkerImageResource(CarLegacy car) {
        long now = System.currentTimeMillis();
        long standingSince;
        if (car.onCheapOp) {
            standingSince = car.speed > 1 ? car.udate : car.ignition_date;
        } else {
            standingSince = car.ignition ? car.udate : car.ignition_date;
        }
        if (car.device_removed == 1) return R.drawable.marker_car_clear;
        if (now - car.lasttime_anydata > 24 * 60 * 60 * 1000L) return R.drawable.marker_car_strikeout;
        if ("1".equals(car.hydr)) return R.drawable.marker_car_blue;
        if (now - standingSince <= 15 * 60 * 1000L) {
            return car.ignition ? R.drawable.marker_car_green : R.drawable.marker_car_red;
        }
        return R.drawable.marker_car_gray;
    }

    // Setters used by CarsParser. A missing attribute arrives as null and leaves 0 (or null).

    public void setVCarId(int id) {
        this.id = id;
    }

    public void setLat(String lat) {
        this.lat = lat == null ? 0 : Double.parseDouble(lat);
    }

    public void setLon(String lon) {
        this.lon = lon == null ? 0 : Double.parseDouble(lon);
    }

    /**
     * The "car" attribute is the registration number the old API calls the car name.
     */
    public void setCarName(String carName) {
        this.reg_no = carName;
    }

    public void setCarModel(String carModel) {
        this.car_model = carModel;
    }

    public void setCarUserName(String carUserName) {
        this.car_user_name = carUserName;
    }

    public void setDriverName(String driverName) {
        this.driver_name = driverName;
    }

    public void setDriverSurname(String driverSurname) {
        this.driver_surname = driverSurname;
    }

    public void setHydr(String hydr) {
        this.hydr = hydr;
    }

    public void setIgnition(boolean ignition) {
        this.ignition = ignition;
    }

    public void setOnCheapOp(boolean onCheapOp) {
        this.onCheapOp = onCheapOp;
    }

    public void setSpeed(String speed) {
        this.speed = speed == null ? 0 : (int) Float.parseFloat(speed);
    }

    public void setDeviceRemoved(String deviceRemoved) {
        this.device_removed = "1".equals(deviceRemoved) ? 1 : 0;
    }

    public void setIgnitionDate(String ignitionDate) {
        this.ignition_date = millis(ignitionDate);
    }

    public void setUdate(String udate) {
        this.udate = millis(udate);
    }

    public void setLasttimeAnydata(String lasttimeAnydata) {
        this.lasttime_anydata = millis(lasttimeAnydata);
    }

    public void setFuelInTank(String fuelInTank) {
        this.fuel_in_tank = fuelInTank;
    }

    public void setFuelTime(String fuelTime) {
        this.fuel_time = fuelTime == null ? null : millis(fuelTime);
    }

    public void setVoltage(Float voltage) {
        this.voltage = voltage;
    }

    public void setVoltageTime(Long voltageTime) {
        this.voltageTime = voltageTime;
    }

    public void addIOType(IOType ioType) {
        iotypes.add(ioType);
    }

    public void addTemperatureSensor(Temperature temperature) {
        temperatureSensors.add(temperature);
    }

    private static long millis(String seconds) {
        return seconds == null ? 0 : Long.parseLong(seconds) * 1000;
    }
}
