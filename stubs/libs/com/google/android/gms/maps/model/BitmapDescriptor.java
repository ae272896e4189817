// Stand-in for the Google Maps SDK BitmapDescriptor: a marker image given as a bitmap, a drawable resource or the default marker.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private Drawable drawable;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image to draw, or null for the default marker. */
    public Drawable getDrawable(Context context) {
        if (drawable == null) {
            if (bitmap != null) drawable = new BitmapDrawable(context.getResources(), bitmap);
            else if (resourceId != 0) drawable = ContextCompat.getDrawable(context, resourceId);
        }
        return drawable;
    }
}
