/*
 * Renders a piece of text as a black-on-white bitmap 24 pixels high in a 20px sans-serif face with
 * the given style, optionally underlined, for placement on a printed line.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

class Helper {
    static Bitmap drawChar(String text, int textStyle, boolean underline) {
        TextPaint paint;
        Rect bounds = new Rect();
        paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20f);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, textStyle));
        paint.getTextBounds(text, 0, text.length(), bounds);

        int imageHeight = 24;
        // a blank character such as a space has no ink: it takes its advance width
        int imageWidth = bounds.isEmpty() ? Math.round(paint.measureText(text)) : bounds.width();
        final Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
        bmp.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bmp);
        // The baseline at y = 18 leaves room below for descenders and for the underline at y = 21
        // inside the 24-pixel height.
        canvas.drawText(text, 0f, 18, paint);
        if (underline) {
            canvas.drawLine(0, 21, imageWidth, 21, paint);
        }
        return bmp;
    }
}
