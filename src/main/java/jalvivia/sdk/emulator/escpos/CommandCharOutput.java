/*
 * Draws one printable byte as a glyph bitmap into the line buffer at caret_x, and always consumes
 * exactly one input byte. The cell size comes from the selected font, the right character spacing
 * and the width and height multiples.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class CommandCharOutput extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        set_length(1);
        int g_w, g_h;
        int g_offset_y;
        if (printer.font == EscPosEmulator.FONT_B) {
            //font B
            g_offset_y = 5;
            g_w = 9;
            g_h = 22;
        } else {
            g_offset_y = 4;
            g_w = 12;
            g_h = 32;
        }
        // Example: font A with right spacing 2 and width multiple 2 gives (12 + 2) * 2 = 28 pixels
        // wide. Height multiple 3 gives 32 * 3 = 96 pixels high.
        int charCellW = printer.charRightSpace + g_w;
        int charCellH = g_h;

        charCellW *= printer.widthMultiple;
        charCellH *= printer.heightMultiple;

        int ch = printer.input[printer.input_pointer] & 0xFF;

        // Bytes 0-31 are consumed without drawing anything.
        if (ch > 31) {

            Bitmap bitmap = Bitmap.createBitmap(g_w + printer.charRightSpace, g_h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            int[] data = BitmapFont.getPixels(ch, printer, printer.font);
            // Pixels fill only the first g_w columns, so the right-spacing columns stay
            // transparent from eraseColor.
            bitmap.setPixels(data, 0, g_w, 0, 0, g_w, g_h);

            if (printer.widthMultiple > 1 || printer.heightMultiple > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, charCellW, charCellH, false);
            }
            // The underline is drawn after scaling, so it stays one pixel thick on the bottom row.
            if (printer.underline) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawLine(0, canvas.getHeight() - 1, canvas.getWidth() - 1, canvas.getHeight() - 1, paint);
            }

            // The vertical offset grows with the height multiple, e.g. 4 * 2 = 8 for font A at
            // double height.
            LineDrawBufferItem item = new LineDrawBufferItem(printer.caret_x, charCellW, charCellH,
                    g_offset_y * printer.heightMultiple, bitmap);
            printer.lineDrawBuffer.add(item);
        }
    }
}
