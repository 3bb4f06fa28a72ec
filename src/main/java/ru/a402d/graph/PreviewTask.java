/*
 * Converts an image into a monochrome printer preview on a background thread. The source is either
 * a content Uri, opened through the callback used as a Context, or a BitmapDrawable. The image is
 * scaled to fit the dots-per-line width, padded to multiples of 8 and optionally rotated. It is
 * then thresholded or dithered into black and white pixels. onPostExecute hands the result to the
 * callback, and inverseColor and imgRotate only take effect if called before the task runs.
 */
package ru.a402d.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;

import java.io.InputStream;

public class PreviewTask extends AsyncTask<Void, Void, Void> {

    /**
     * Result passed to the callback; it stays null when decoding or conversion fails.
     */
    private Bitmap previewBitmap;
    private final PreviewTaskCallback callback;
    private Parcelable bmpParcelable;
    private Drawable drawable;

    private final int sourceType; // 1 - image Uri, 2 - Drawable
    /**
     * 0 selects grayscale thresholding, 8 returns the scaled image unconverted, and any other
     * value goes to GraphLibrary.ditheringSF.
     */
    private final int ditherMode;

    private final Settings settings;
    private boolean inverseColor = false;
    private boolean imgRotate = false;

    public PreviewTask(
            PreviewTaskCallback callback,
            Drawable b,
            Settings settings,
            int ditherMode) {

        this.callback = callback;
        this.settings = settings;
        this.sourceType = 2;
        this.ditherMode = ditherMode;
        this.drawable = b;

    }

    public PreviewTask(
            PreviewTaskCallback callback,
            Parcelable bmpProvider,
            Settings settings,
            int ditherMode) {

        this.callback = callback;
        this.settings = settings;
        this.sourceType = 1;
        this.ditherMode = ditherMode;
        this.bmpParcelable = bmpProvider;
    }

    protected Void doInBackground(Void... args) {
        synchronized (this) {
            Bitmap bitmap = null;
            // Printer width in dots; it caps the scaled width, or the scaled height when rotating.
            int mWidth = settings.getDots_per_line();

            if (sourceType == 1) {
                try {
                    Uri imageUri = (Uri) bmpParcelable;
                    // The callback must be a Context; otherwise the cast exception is caught and
                    // bitmap stays null.
                    Context context = (Context) callback;
                    InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (sourceType == 2) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }

            if (bitmap != null) {
                try {
                    int origWidth;
                    int origHeight = bitmap.getHeight();
                    origWidth = bitmap.getWidth();
                    int width, height;
                    // When rotating, height becomes the printed width, so height is the side that
                    // is capped. For example, 300x1000 at 384 dots gives 115x384.
                    if (imgRotate) {
                        if (origHeight > mWidth) {
                            width = origWidth * mWidth / origHeight;
                            height = mWidth;
                        } else {
                            width = origWidth;
                            height = origHeight;
                        }
                    } else {
                        // For example, 1000x500 at 384 dots gives 384x192, since 500*384/1000 =
                        // 192.
                        if (origWidth > mWidth) {
                            width = mWidth;
                            height = origHeight * mWidth / origWidth;
                        } else {
                            width = origWidth;
                            height = origHeight;
                        }
                    }

                    // Round target width and height up to a multiple of 8
                    int targetWidth, targetHeight;

                    // For example, 115 becomes (122/8)*8 = 120, and 384 stays 384.
                    targetWidth = width + 7;
                    targetWidth = (int) targetWidth / 8;
                    targetWidth *= 8;

                    targetHeight = height + 7;
                    targetHeight = (int) targetHeight / 8;
                    targetHeight *= 8;
                    bitmap = GraphLibrary.resizeImage(bitmap, targetWidth, targetHeight);

                    if (imgRotate) {
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();

                        Bitmap.Config conf = bitmap.getConfig();
                        int[] pixels = new int[w * h];
                        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                        bitmap.recycle();

                        int[] resultPixels = new int[w * h];
                        int currentPixel = 0;
                        int startPosition;
                        // Rotates 90 degrees clockwise: source pixel (x, y) goes to row x, column
                        // h-1-y of an h-wide result, which is why startPosition steps by h.
                        for (int y = 0; y < h; y++) {
                            startPosition = h - y - 1;
                            for (int x = 0; x < w; x++) {
                                resultPixels[startPosition] = pixels[currentPixel];
                                startPosition = startPosition + h;
                                currentPixel++;
                            }
                        }
                        System.gc();
                        bitmap = Bitmap.createBitmap(h, w, conf);
                        bitmap.setPixels(resultPixels, 0, h, 0, 0, h, w);

                        // Width and height are swapped by the rotation, so the conversion below
                        // uses the rotated sizes.
                        targetWidth = bitmap.getWidth();
                        targetHeight = bitmap.getHeight();
                    }

                    int[] dmi = new int[targetWidth * (targetHeight+1) + 1];
                    byte[] bypp;


                    if (ditherMode == 0) {
                        bypp = new byte[targetWidth * targetHeight];
                        bitmap = GraphLibrary.toGrayscale(bitmap);
                        bitmap.getPixels(dmi, 0, targetWidth, 0, 0, targetWidth, targetHeight);
                        GraphLibrary.format_K_threshold(dmi, targetWidth, targetHeight, bypp);
                    } else {
                        if (ditherMode == 8) {
                            // In this mode the scaled, rotated image is shown as is, with no
                            // inversion applied.
                            previewBitmap = bitmap;
                            previewBitmap.setDensity(200);
                            return null;
                        }

                        bitmap.getPixels(dmi, 0, targetWidth, 0, 0, targetWidth, targetHeight);
                        GraphLibrary lib = new GraphLibrary();
                        lib.injectContext((Context)callback);
                        bypp = lib.ditheringSF(dmi, targetHeight, targetWidth, ditherMode);
                    }
                    bitmap.recycle();

                    // bypp holds one byte per pixel in row-major order. Zero becomes white, or
                    // black when inverted, and any other value the opposite; the results overwrite
                    // dmi in place.
                    int dotpos = 0;
                    for (int i = 0; i < targetHeight; i++) {
                        for (int j = 0; j < targetWidth; j++) {
                            if (bypp[dotpos] == 0) {
                                dmi[dotpos] = inverseColor? Color.BLACK:Color.WHITE;
                            } else {
                                dmi[dotpos] = inverseColor? Color.WHITE:Color.BLACK;
                            }
                            dotpos++;
                        }
                    }

                    previewBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

                    previewBitmap.setPixels(dmi, 0, targetWidth, 0, 0, targetWidth, targetHeight);
                    previewBitmap.setDensity(200);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs after doInBackground and delivers previewBitmap, which may be null.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // finish preview
        callback.afterBmpPreview(previewBitmap);
    }

    /**
     * Read in doInBackground, so it must be set before the task is executed.
     */
    public void inverseColor() {
        this.inverseColor = true;
    }

    /**
     * Like inverseColor, this must be set before execution to affect scaling and rotation.
     */
    public void imgRotate() {
        this.imgRotate = true;
    }
}
