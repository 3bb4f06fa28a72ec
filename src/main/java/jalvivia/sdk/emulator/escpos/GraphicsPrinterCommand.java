/*
 * Base for graphics commands that turns packed 1-bit image data into ARGB bitmaps. A set bit
 * becomes a black pixel and a clear bit a white one, most significant bit first.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

abstract class GraphicsPrinterCommand extends BytesMultiPrinterCommand {
    @Override
    public void apply(final EscPosEmulator printer) {
        super.apply(printer);
    }

    private Bitmap bitmapFromPixels(int w, int h, int pixels[]) {
        Bitmap bt = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bt.setPixels(pixels, 0, w, 0, 0, w, h);
        return bt;
    }

    /**
     * Each byte fills the next 8 pixels in row order, so w should be a multiple of 8 and the data
     * must not exceed w*h/8 bytes.
     */
    Bitmap decodeRasterFormat(int w, int h, byte staste[]) {
        int pixels[] = new int[w * h];
        int i = 0;
        for (byte b : staste) {

            for (int p = 0; p < 8; p++) {
                pixels[i] = ((b & 0x80) == 0x80) ? Color.BLACK : Color.WHITE;
                b = (byte) (b << 1);
                i++;
            }
        }
        return bitmapFromPixels(w, h, pixels);
    }

    /**
     * Column data holds bw = h/8 bytes per column, with byte B of column x at index B + x*bw. Bit
     * p of that byte becomes pixel row 8*B+p, and output rows are emitted in order, so h should be
     * a multiple of 8.
     */
    Bitmap decodeColumnFormat(int w, int h, byte staste[]) {
        int pixels[] = new int[w * h];
        int i = 0;
        int bw = h / 8;

        for (int B = 0; B < bw; B++) {
            for (int p = 0; p < 8; p++) {
                for (int x = 0; x < w; x++) {
                    pixels[i] = (((byte) (staste[B + x * bw] << p) & 0x80) == 0x80) ? Color.BLACK : Color.WHITE;
                    i++;
                }

            }
        }

        return bitmapFromPixels(w, h, pixels);
    }
}
