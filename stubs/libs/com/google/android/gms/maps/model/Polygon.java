// Stand-in for the Google Maps SDK Polygon: a filled outline drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final Runnable redraw;
    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;

    /** Made by the map, which keeps its polygons in owner and redraws through redraw. */
    public Polygon(PolygonOptions options, List<Polygon> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
