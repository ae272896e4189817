// Stand-in for the Google Maps SDK Circle: a circle of a radius in metres drawn on the map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable redraw;
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible = true;

    /** Made by the map, which redraws through redraw. */
    public Circle(CircleOptions options, Runnable redraw) {
        this.redraw = redraw;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        redraw.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
