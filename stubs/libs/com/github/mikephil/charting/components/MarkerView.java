// Stand-in for MPAndroidChart's MarkerView: a layout shown at the touched entry, filled by refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    private float offsetX;
    private float offsetY;

    /** The layout is inflated and measured here, so getWidth()/getHeight() are known right after. */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    private void measureAndLayout() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker's top left corner sits relative to the entry's point, in pixels. */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Called with the touched entry before the marker is drawn. */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /** Draws the marker at the entry's point plus the offset, kept inside the canvas. */
    public void draw(Canvas canvas, float posX, float posY) {
        measureAndLayout();
        float x = Math.max(0, Math.min(posX + offsetX, canvas.getWidth() - getWidth()));
        float y = Math.max(0, Math.min(posY + offsetY, canvas.getHeight() - getHeight()));
        int saved = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
