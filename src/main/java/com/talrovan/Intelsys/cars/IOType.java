package com.talrovan.Intelsys.cars;

import java.io.Serializable;
import java.util.Date;

/**
 * One "iotype" element of a car, filled field by field by CarsParser.
 */
public class IOType implements Serializable {
    public String type;
    public int subtype;
    public Date time;
    public boolean state;
}
