package com.talrovan.Intelsys.cars;

import java.io.Serializable;
import java.util.Date;

/**
 * One "temperature" element of a car, filled field by field by CarsParser.
 */
public class Temperature implements Serializable {
    public int sensorId;
    public Date time;
    public float value;
    public String displaySensorId;
}
