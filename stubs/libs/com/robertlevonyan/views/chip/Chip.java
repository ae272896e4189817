// Stand-in for MaterialChipView's Chip: a rounded text label that reports clicks to its OnChipClickListener.
package com.robertlevonyan.views.chip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws a grey rounded label and forwards each click to the chip click listener, when one is set.
 */
public class Chip extends AppCompatTextView {
    private OnChipClickListener chipClickListener;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(16 * dp);
        setBackground(background);
        setTextColor(0xFF212121);
        setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
        setOnClickListener(v -> {
            if (chipClickListener != null) chipClickListener.onChipClick(v);
        });
    }

    public void setChipText(String text) {
        setText(text);
    }

    public String getChipText() {
        return getText().toString();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        chipClickListener = listener;
    }
}
