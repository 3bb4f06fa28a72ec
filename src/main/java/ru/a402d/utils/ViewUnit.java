/*
 * Display-size helpers and off-screen view capture. bound sizes a view to the full display by
 * measuring and laying it out. capture draws a view into a new white bitmap, scaled by width.
 * getDensity, getWindowWidth and getWindowHeight read the current DisplayMetrics, and
 * ScreenshotTask combines them to choose the capture size.
 */
package ru.a402d.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import ru.a402d.paperang.App;

public class ViewUnit {
    /**
     * EXACTLY specs force the measured size to the display's pixel width and height, and the
     * layout then places the view at (0,0) with that size.
     */
    public static void bound(Context context, View view) {
        int windowPixelWidth = getWindowWidth(context);
        int windowPixelHeight = getWindowHeight(context);
        view.measure(
                View.MeasureSpec.makeMeasureSpec(
                        windowPixelWidth, View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                        windowPixelHeight, View.MeasureSpec.EXACTLY
                )
        );
        view.layout(
                0,
                0,
                view.getMeasuredWidth(),
                view.getMeasuredHeight()
        );
    }


    /**
     * Sizes are truncated to int, so 5333.3 gives 5333 rows. The scale is captureWidth over the
     * view's current width and applies to both axes, so proportions are kept and content past
     * captureHeight is cut off. Returns null after a message when allocation or drawing fails.
     */
    static Bitmap  capture(View view, float captureWidth, float captureHeight, Bitmap.Config bitmapConfig) {
        Bitmap bitmap = null;
        int width = (int)captureWidth;
        int height = (int)captureHeight;
        try {

            try {
                bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            } catch (OutOfMemoryError e) {
                App.showToast(e.getMessage());
                return null;
            }

            bitmap.eraseColor(Color.WHITE);   //White default background
            Canvas canvas = new Canvas(bitmap);


            final int left = view.getLeft();
            final int top = view.getTop();

            // The matrix is saved before translating and scaling and restored after drawing, so
            // the rectangles below use plain bitmap coordinates.
            int saveCount = canvas.save();
            canvas.translate(-left, -top);

            final float scaleFactor = captureWidth / view.getWidth();
            canvas.scale(scaleFactor, scaleFactor, left, top);
            view.draw(canvas);
            canvas.restoreToCount(saveCount);

            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);  //Transparent border
            canvas.drawRect(0, 0, 1, captureHeight, paint);
            canvas.drawRect(captureWidth - 1, 0, captureWidth, captureHeight, paint);
            canvas.drawRect(0, 0, captureWidth, 1, paint);
            canvas.drawRect(0, captureHeight - 1, captureWidth, captureHeight, paint);

            // set canvas's bitmap to null
            canvas.setBitmap(null);

        } catch (Exception e) {
            App.showError(e.getMessage());
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }



    /**
     * Scale from dp to pixels, e.g. 3.0 on a 480 dpi screen; ScreenshotTask multiplies the WebView
     * content height by it.
     */
    public static float getDensity(Context context){
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }



    private static int getWindowHeight(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * ScreenshotTask divides by this width when scaling content height to printer dots.
     */
    static int getWindowWidth(Context context) {
        //(資源管理器)
        Resources resources = context.getResources();
        //(顯示屬性)
        DisplayMetrics dm = resources.getDisplayMetrics();
        //(寬度的像素)
        return dm.widthPixels;
    }
}
