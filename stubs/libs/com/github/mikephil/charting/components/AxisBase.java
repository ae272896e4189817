// Stand-in for MPAndroidChart's AxisBase: the range, grid, granularity and label formatter of one axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public abstract class AxisBase extends ComponentBase {
    public float mAxisMinimum;
    public float mAxisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private IAxisValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        customMinimum = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        mAxisMaximum = max;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Takes the data's range for the ends not set by hand; an empty range is widened by 1 each way. */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library's YAxis, no space (10% of the range by default there) is added above
        // or below the data.
        float min = customMinimum ? mAxisMinimum : dataMin;
        float max = customMaximum ? mAxisMaximum : dataMax;
        if (min == max) {
            min -= 1;
            max += 1;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** The smallest step between two labels, when granularity is enabled. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        // The library's default formatter picks its decimals from the label step, not from whether
        // the range reaches 10.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this)
                : String.format(Locale.US, mAxisMaximum - mAxisMinimum >= 10 ? "%.0f" : "%.1f", value);
    }
}
