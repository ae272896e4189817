package com.talrovan.Intelsys.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

public class MapUtils {

    private static final String TAG = MapUtils.class.getName();

    public static Bitmap writeTextOnDrawable(Context context, int drawableId, String text) {

        final int TEXT_SIZE = 11;

        // Decoded resources are immutable, and Canvas needs a mutable bitmap, so a mutable
        // ARGB_8888 copy is drawn on.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Roboto", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(context, TEXT_SIZE));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);


        // textRect is not measured again after shrinking. With TEXT_SIZE 11 the reduced size is 8
        // dp.
        if (textRect.width() >= (canvas.getWidth() - 55)) //shrink the text if it does not fit into the drawable
            paint.setTextSize(convertToPixels(context, TEXT_SIZE - 3)); //Scaling needs to be used for different dpi's

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2) - 2;
        // ascent is negative, so this moves the baseline down to center the glyphs vertically. For
        // example, ascent -30 and descent 8 give an offset of +11.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        yPos = yPos - 10; //Настройт на редактируемей маркере отображаем над центром

        canvas.drawText(text, xPos, yPos, paint);

        return bm;

    }

    public static Bitmap getBitmapFromView(View view) {

        //Define a bitmap with the same size as the view
        // Unspecified specs let the view take the size its content wants.
        int wrapContent = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(wrapContent, wrapContent);
        // createBitmap throws if the measured width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // The view must be laid out before draw, otherwise it draws at zero size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Canvas canvas = new Canvas(bitmap);

        view.draw(canvas);
        return bitmap;
    }

    public static int convertToPixels(Context context, int value) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 11 dp at density 1.5 gives 16.5 +
        // 0.5 = 17.
        return (int) ((value * scale) + 0.5f);
    }
}
