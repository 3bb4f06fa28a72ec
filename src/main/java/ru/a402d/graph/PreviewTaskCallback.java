package ru.a402d.graph;

import android.graphics.Bitmap;

/**
 * Callback receiving the result
 * of the background preview conversion.
 *
 * @see PreviewTask
 */
public interface PreviewTaskCallback {
    /**
     * Runs on the UI thread with the preview, or with null if decoding or conversion failed.
     */
    void afterBmpPreview(Bitmap bmp);
}
