// Stand-in for MPAndroidChart's LineChart: plain lines scaled to the axes; a touch shows the MarkerView.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Draws the visible data sets with grid, labels and values; a touch highlights the entry nearest in x. */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private LineData data;
    private MarkerView marker;
    private boolean touchEnabled = true;
    private Entry highlighted;
    private YAxis highlightedAxis;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * This stub never draws the description, while the library writes its text at the bottom right
     * of the chart.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** This plain chart always shows the whole range: it neither pans nor zooms, so these change nothing. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    /** Sets the axes' ranges from the data, keeping the ends set by hand. */
    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        float[] x = range(null);
        xAxis.calculate(x[0], x[1]);
        float[] left = range(YAxis.AxisDependency.LEFT);
        float[] right = range(YAxis.AxisDependency.RIGHT);
        // an axis without data of its own follows the other one
        axisLeft.calculate(left != null ? left[0] : right != null ? right[0] : 0, left != null ? left[1] : right != null ? right[1] : 0);
        axisRight.calculate(right != null ? right[0] : axisLeft.mAxisMinimum, right != null ? right[1] : axisLeft.mAxisMaximum);
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /** Min and max of x (dependency null) or of y on that axis; null when there is no such entry. */
    private float[] range(YAxis.AxisDependency dependency) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (ILineDataSet set : data.getDataSets()) {
            if (dependency != null && set.getAxisDependency() != dependency) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = dependency == null ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (min > max) return dependency == null ? new float[]{0, 0} : null;
        return new float[]{min, max};
    }

    private YAxis axisOf(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    private float xPx(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * c.width();
    }

    private float yPx(float y, YAxis axis) {
        RectF c = viewPortHandler.getContentRect();
        return c.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * c.height();
    }

    /** About five label values from the axis minimum up, never closer than the granularity when that is on. */
    private List<Float> labelValues(AxisBase axis) {
        List<Float> values = new ArrayList<>();
        // The step is a raw fifth of the range, e.g. 1.85 for 0 to 9.25, while the library rounds
        // it to a tidier interval.
        float step = (axis.mAxisMaximum - axis.mAxisMinimum) / 5;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) step = axis.getGranularity();
        if (step <= 0) return values;
        for (float v = (float) Math.ceil(axis.mAxisMinimum / step) * step; v <= axis.mAxisMaximum + step / 1000; v += step) {
            values.add(v);
        }
        return values;
    }

    /** The area inside the axis labels and legend, also set before a touch is placed. */
    private RectF contentRect(float textSize, boolean legendShown) {
        float bottomLabels = xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? 2 * textSize : 0;
        float topLabels = xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 2 * textSize : 0;
        RectF c = viewPortHandler.getContentRect();
        c.set(outsideLabels(axisLeft) ? 40 * dp : 8 * dp, Math.max(8 * dp, topLabels),
                getWidth() - (outsideLabels(axisRight) ? 40 * dp : 8 * dp),
                getHeight() - Math.max(8 * dp, bottomLabels) - (legendShown ? 2 * textSize : 0));
        return c;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = 11 * dp;
        boolean legendShown = legend.isEnabled() && data != null;
        RectF c = contentRect(textSize, legendShown);
        // With no data nothing is drawn here, while the library writes a no-data message in the
        // middle of the view.
        if (data == null || c.width() <= 0 || c.height() <= 0) return;

        paint.setTextSize(textSize);
        paint.setStrokeWidth(1);
        drawXAxis(canvas, c, textSize);
        drawYAxis(canvas, axisLeft, c.left, c, textSize);
        drawYAxis(canvas, axisRight, c.right, c, textSize);

        int saved = canvas.save();
        canvas.clipRect(c);
        List<ILineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            if (sets.get(i).isVisible()) drawDataSet(canvas, sets.get(i), i, c);
        }
        canvas.restoreToCount(saved);

        if (legendShown) {
            float x = c.left;
            paint.setTextAlign(Paint.Align.LEFT);
            for (ILineDataSet set : sets) {
                if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
                paint.setColor(set.getColor());
                canvas.drawText(set.getLabel(), x, getHeight() - textSize / 2, paint);
                x += paint.measureText(set.getLabel()) + textSize;
            }
        }
        if (highlighted != null) {
            float px = xPx(highlighted.getX());
            // Only a grey vertical line is drawn, while the library's line sets draw both vertical
            // and horizontal indicator lines in the set's highlight colour by default.
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(1);
            canvas.drawLine(px, c.top, px, c.bottom, paint);
            if (marker != null) marker.draw(canvas, px, yPx(highlighted.getY(), highlightedAxis));
        }
    }

    private boolean outsideLabels(YAxis axis) {
        return axis.isEnabled() && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
    }

    private void drawXAxis(Canvas canvas, RectF c, float textSize) {
        if (!xAxis.isEnabled()) return;
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float edge = bottom ? c.bottom : c.top;
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v : labelValues(xAxis)) {
            float px = xPx(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(px, c.top, px, c.bottom, paint);
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.getFormattedLabel(v), px, bottom ? edge + 1.3f * textSize : edge - 0.5f * textSize, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(c.left, edge, c.right, edge, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float edge, RectF c, float textSize) {
        if (!axis.isEnabled()) return;
        boolean left = axis == axisLeft;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        // labels point away from the data when outside, into it when inside
        boolean leftOfEdge = left == outside;
        paint.setTextAlign(leftOfEdge ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = leftOfEdge ? edge - 4 * dp : edge + 4 * dp;
        for (float v : labelValues(axis)) {
            float py = yPx(v, axis);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(c.left, py, c.right, py, paint);
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(axis.getFormattedLabel(v), labelX, py + textSize / 3, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(edge, c.top, edge, c.bottom, paint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int index, RectF c) {
        if (set.getEntryCount() == 0) return;
        YAxis axis = axisOf(set);
        Path line = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) line.moveTo(xPx(e.getX()), yPx(e.getY(), axis));
            else line.lineTo(xPx(e.getX()), yPx(e.getY(), axis));
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            // The fill always runs down to the content bottom, while the library's default fill
            // stops at y = 0 when a set has values on both sides of zero.
            fill.lineTo(xPx(set.getEntryForIndex(set.getEntryCount() - 1).getX()), c.bottom);
            fill.lineTo(xPx(set.getEntryForIndex(0).getX()), c.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xFFFFFF));
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * dp);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float px = xPx(e.getX());
            float py = yPx(e.getY(), axis);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getColor());
                canvas.drawCircle(px, py, 4 * dp, paint);
            }
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : String.format(Locale.US, "%.1f", e.getY());
                paint.setColor(set.getValueTextColor());
                canvas.drawText(text, px, py - 6 * dp, paint);
            }
        }
        paint.setTextSize(11 * dp);
    }

    /** Highlights the entry nearest in x to the finger (nearest in y among equals) and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        contentRect(11 * dp, legend.isEnabled());
        List<ILineDataSet> sets = data.getDataSets();
        float bestDx = Float.POSITIVE_INFINITY;
        float bestDy = Float.POSITIVE_INFINITY;
        int bestSet = -1;
        Entry best = null;
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(xPx(e.getX()) - event.getX());
                float dy = Math.abs(yPx(e.getY(), axisOf(set)) - event.getY());
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    bestSet = s;
                    best = e;
                }
            }
        }
        // A tap on the entry already highlighted keeps it highlighted, whereas the library's touch
        // handling clears the highlight then.
        if (best != null) {
            highlighted = best;
            highlightedAxis = axisOf(sets.get(bestSet));
            if (marker != null) marker.refreshContent(best, new Highlight(best.getX(), best.getY(), bestSet));
            invalidate();
        }
        return true;
    }
}
