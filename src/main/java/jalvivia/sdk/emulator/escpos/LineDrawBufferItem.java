/*
 * Holds one rendered piece of a line: its bitmap, x offset, size and the baseLine LineDrawBuffer
 * uses for vertical alignment. The constructor without a baseLine uses 0.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

public class LineDrawBufferItem {
    Bitmap bitmap;
    int width;
    int height;
    int offset;
    int baseLine;

    public LineDrawBufferItem(int offset, int width, int height, Bitmap bitmap) {
        this.offset = offset;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
        this.baseLine = 0;
    }

    public LineDrawBufferItem(int offset, int width, int height, int baseLine, Bitmap bitmap) {
        this.offset = offset;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
        this.baseLine = baseLine;
    }
}
