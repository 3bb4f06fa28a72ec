package jalvivia.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Image steps before printing: rotation, scaling, grayscale and the dithering filters that turn
 * pixels into printer dots. Filter numbers follow AppSettings.getGraphModeList().
 */
public class GraphLibrary {

    /** Error diffusion kernels: {dx, dy, weight}..., by filter number; the last value is the divisor. */
    private static final int[][] KERNELS = {
            null,
            {1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1, 16},                                       // Floyd-Steinberg
            {1, 0, 1, 2, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 2, 1, 8},                      // Atkinson (6/8 spread)
            {1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3,
                    -2, 2, 1, -1, 2, 3, 0, 2, 5, 1, 2, 3, 2, 2, 1, 48},                      // Jarvis-Judice-Ninke
            {1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2,
                    -2, 2, 1, -1, 2, 2, 0, 2, 4, 1, 2, 2, 2, 2, 1, 42},                      // Stucki
            {1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2, 32},          // Burkes
            {1, 0, 5, 2, 0, 3, -2, 1, 2, -1, 1, 4, 0, 1, 5, 1, 1, 4, 2, 1, 2,
                    -1, 2, 2, 0, 2, 3, 1, 2, 2, 32},                                         // Sierra
            null,
            {1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1, 16},                                       // Photo: Floyd-Steinberg on grayscale
    };

    private static final int[] BAYER4 = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /** Turns the bitmap 90 degrees clockwise. */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * ARGB pixels, rows of width, to one byte per pixel: 0 paper, 1 dot. Filter 0 is a threshold
     * at mid gray, 7 ordered Bayer 4x4, the others error diffusion (KERNELS).
     */
    public static byte[] dithering(int[] pixels, int height, int width, int filter, Context context) {
        int size = width * height;
        float[] gray = new float[size];
        for (int i = 0; i < size; i++) {
            int c = pixels[i];
            float alpha = ((c >>> 24) & 0xff) / 255f;
            // Transparent parts are paper: the pixel is laid over white.
            gray[i] = alpha * (0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff)) + (1 - alpha) * 255;
        }
        int[] kernel = (filter > 0 && filter < KERNELS.length) ? KERNELS[filter] : null;
        byte[] dots = new byte[size];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float level = 128;
                if (filter == 7) {
                    level = (BAYER4[(y & 3) * 4 + (x & 3)] + 0.5f) * 16;
                }
                dots[i] = (byte) (gray[i] < level ? 1 : 0);
                if (kernel == null) {
                    continue;
                }
                float err = gray[i] - (dots[i] == 1 ? 0 : 255);
                int div = kernel[kernel.length - 1];
                for (int k = 0; k + 2 < kernel.length; k += 3) {
                    int nx = x + kernel[k];
                    int ny = y + kernel[k + 1];
                    if (nx >= 0 && nx < width && ny < height) {
                        gray[ny * width + nx] += err * kernel[k + 2] / div;
                    }
                }
            }
        }
        return dots;
    }
}
