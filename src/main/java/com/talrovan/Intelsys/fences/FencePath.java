/*
 * Holds an ordered list of map points for a fence outline. getLegs turns consecutive points into
 * legs.
 */
package com.talrovan.Intelsys.fences;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public class FencePath {
    private static final String TAG = FencePath.class.getName();
    public ArrayList<LatLng> points;

    /**
     * Wraps the given list without copying it.
     */
    public FencePath(ArrayList<LatLng> points) {
        this.points = points;
    }

    /**
     * Copies the array into a growable list so addPoint can append to it.
     */
    public FencePath(LatLng[] points) {
        this.points = new ArrayList<>(Arrays.asList(points));
    }

    public void addPoint(LatLng p) {
        if(validatePoint(p)) {
            points.add(p);
        } else {
            Log.e(TAG, "cannot add. point invalid");
        }
    }

    public Boolean validatePoint(LatLng p) {
        ArrayList<Leg> legs = getLegs();
        for (Leg leg : legs) {
        }
        return false;
    }

    /**
     * Each leg joins point i-1 to point i: three points give two legs, and fewer than two points
     * give none.
     */
    private ArrayList<Leg> getLegs() {
        ArrayList<Leg> legs = new ArrayList<>();
        if(points.size() > 1) {
            for (int i = 1; i < points.size(); i++) {
                legs.add(new Leg(points.get(i-1), points.get(i)));
            }
        }
        return legs;
    }
}
