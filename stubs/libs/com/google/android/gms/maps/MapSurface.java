// Stand-in for the Google Maps SDK map view: a blank background with the GoogleMap's shapes and markers on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Plain equirectangular projection of the camera; taps hit the info window, markers or the map, drags pan it. */
final class MapSurface extends View {
    /**
     * One fixed length per degree is used at every latitude, so a circle keeps its on-screen size
     * anywhere, whereas on the SDK's Mercator map it grows away from the equator.
     */
    private static final double METRES_PER_DEGREE = 111320;
    private static final float STROKE_PX = 10;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private final int touchSlop;
    private float downX, downY, dragX, dragY;
    private boolean dragging;
    private Marker infoMarker;
    private final RectF infoRect = new RectF();

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        dp = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(12 * dp);
    }

    private double ppd() {
        return CameraUpdate.pixelsPerDegree(map.getCameraPosition().zoom, dp);
    }

    /**
     * Longitude and latitude both map linearly to pixels here, so parallels are evenly spaced,
     * unlike the Web Mercator projection the SDK draws with.
     */
    private float xOf(LatLng p) {
        return (float) (getWidth() / 2f + dragX + (p.longitude - map.getCameraPosition().target.longitude) * ppd());
    }

    private float yOf(LatLng p) {
        return (float) (getHeight() / 2f + dragY - (p.latitude - map.getCameraPosition().target.latitude) * ppd());
    }

    private LatLng latLngAt(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        return new LatLng(camera.target.latitude - (y - getHeight() / 2f) / ppd(),
                camera.target.longitude + (x - getWidth() / 2f) / ppd());
    }

    private Path pathOf(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) path.moveTo(xOf(points.get(i)), yOf(points.get(i)));
            else path.lineTo(xOf(points.get(i)), yOf(points.get(i)));
        }
        if (close) path.close();
        return path;
    }

    private void fillAndStroke(Canvas canvas, Path path, int fill, int stroke) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_PX);
        paint.setColor(stroke);
        canvas.drawPath(path, paint);
    }

    /** Where the marker's icon is drawn; the default marker is a 16 dp dot. */
    private RectF iconRect(Marker marker) {
        Drawable d = marker.getIcon() != null ? marker.getIcon().getDrawable(getContext()) : null;
        float w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (d != null ? 24 : 16) * dp;
        float h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (d != null ? 24 : 16) * dp;
        float left = xOf(marker.getPosition()) - marker.getAnchorU() * w;
        float top = yOf(marker.getPosition()) - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each map type is only a flat colour here, with none of the map imagery the SDK draws.
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? 0xFFF2EFE9 : 0xFF5E6E58);
        for (Circle circle : map.circles) {
            if (!circle.isVisible() || circle.getCenter() == null) continue;
            Path path = new Path();
            path.addCircle(xOf(circle.getCenter()), yOf(circle.getCenter()),
                    (float) (circle.getRadius() / METRES_PER_DEGREE * ppd()), Path.Direction.CW);
            fillAndStroke(canvas, path, circle.getFillColor(), circle.getStrokeColor());
        }
        for (Polygon polygon : map.polygons) {
            fillAndStroke(canvas, pathOf(polygon.getPoints(), true), polygon.getFillColor(), polygon.getStrokeColor());
        }
        List<Polyline> lines = new ArrayList<>(map.polylines);
        Collections.sort(lines, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_PX);
        for (Polyline line : lines) {
            paint.setColor(line.getColor());
            canvas.drawPath(pathOf(line.getPoints(), false), paint);
        }
        infoMarker = null;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker marker : map.markers) {
            RectF r = iconRect(marker);
            Drawable d = marker.getIcon() != null ? marker.getIcon().getDrawable(getContext()) : null;
            if (d != null) {
                d.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                d.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawOval(r, paint);
            }
            // A title is drawn under every marker here, while the SDK shows a title only inside
            // the marker's info window.
            if (marker.getTitle() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(marker.getTitle(), r.centerX(), r.bottom + paint.getTextSize(), paint);
            }
            if (marker.isInfoWindowShown()) infoMarker = marker;
        }
        if (infoMarker != null) drawInfoWindow(canvas, infoMarker, iconRect(infoMarker));
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** A white box above the icon with the title and, below it, the snippet. */
    private void drawInfoWindow(Canvas canvas, Marker marker, RectF icon) {
        String title = marker.getTitle() != null ? marker.getTitle() : "";
        String snippet = marker.getSnippet();
        float line = paint.getTextSize() * 1.3f;
        float width = Math.max(paint.measureText(title), snippet != null ? paint.measureText(snippet) : 0) + 16 * dp;
        float height = line * (snippet != null ? 2 : 1) + 12 * dp;
        infoRect.set(icon.centerX() - width / 2, icon.top - height - 4 * dp, icon.centerX() + width / 2, icon.top - 4 * dp);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(infoRect, 4 * dp, 4 * dp, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(title, infoRect.centerX(), infoRect.top + 6 * dp + paint.getTextSize(), paint);
        if (snippet != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(snippet, infoRect.centerX(), infoRect.top + 6 * dp + line + paint.getTextSize(), paint);
        }
    }

    /**
     * Only one-finger drags and taps are handled, so the pinch and double-tap zoom of the SDK map
     * do nothing here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    dragX = event.getX() - downX;
                    dragY = event.getY() - downY;
                    invalidate();
                }
                return true;
            // The camera moves only when the finger lifts, and until then the drawing is just
            // shifted, whereas the SDK moves the camera during the drag.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = dragX, dy = dragY;
                    dragX = dragY = 0;
                    dragging = false;
                    map.performDrag(dx, dy);
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragX = dragY = 0;
                dragging = false;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** The open info window comes first, then the topmost marker under the finger, else the map. */
    private void tap(float x, float y) {
        if (infoMarker != null && infoRect.contains(x, y)) {
            map.performInfoWindowClick(infoMarker);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (iconRect(marker).contains(x, y)) {
                map.performMarkerClick(marker);
                return;
            }
        }
        map.performMapClick(latLngAt(x, y));
    }
}
