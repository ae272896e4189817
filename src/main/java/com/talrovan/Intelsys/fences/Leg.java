package com.talrovan.Intelsys.fences;

import com.google.android.gms.maps.model.LatLng;

/** One side of a fence outline: the straight line between two consecutive points. */
public class Leg {
    private final LatLng start;
    private final LatLng end;

    public Leg(LatLng start, LatLng end) {
        this.start = start;
        this.end = end;
    }
}
