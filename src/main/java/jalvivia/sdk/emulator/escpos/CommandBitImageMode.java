/*
 * Decodes a column-format bit image command into a scaled bitmap and appends it to the line buffer
 * at caret_x. The mode byte picks 8-dot or 24-dot columns and the horizontal and vertical scale
 * factors. The data size those imply also sets the command length.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

class CommandBitImageMode extends GraphicsPrinterCommand {

    @Override
    public void apply(EscPosEmulator printer) {
        // When the caret is not at the start of the line, pending content is flushed first, so the
        // image is not mixed into that line.
        if (printer.caret_x > 0) {
            printer.lineDrawBuffer.flush_img();
        }
        setParamPos(2);
        int nMode = readByteNormParam(printer);
        int nL = read16(printer);
        int nH = 24, x_fact = 2, y_fact = 3;


        // Modes 0 and 1 are 8 dots high, and 32 and 33 are 24 dots high. Mode 0 doubles width and
        // triples height, 1 triples height, 32 doubles width and 33 is unscaled.
        switch (nMode) {
            case 0:
                nH = 8;
                break;
            case 1:
                x_fact = 1;
                nH = 8;
                break;
            case 32:
                y_fact = 1;
                break;
            case 33:
                x_fact = 1;
                y_fact = 1;
                break;
            default:
                printer.commandMessage = "[!]ESC*n - wrong arg";
                return;
        }

        printer.commandMessage = "ESC* w:" + nL + " h:" + nH;

        try {
            // Example: mode 33 with 100 columns reads 3 * 100 = 300 data bytes and sets the length
            // to 305 with the five header bytes. It yields an unscaled 100x24 bitmap.
            byte[] d = readBytes(printer, (nH / 8) * nL);
            set_length((nH / 8) * nL + 5);
            Bitmap buffer = decodeColumnFormat(nL, nH, d);
            buffer = Bitmap.createScaledBitmap(buffer, nL * x_fact, nH * y_fact, false);
            LineDrawBufferItem bitmapItem = new LineDrawBufferItem(printer.caret_x, buffer.getWidth(), buffer.getHeight(), buffer);
            printer.lineDrawBuffer.add(bitmapItem);
        } catch (Exception e) {
            printer.commandMessage = "[!]ESC* Error:" + e.getMessage();
        }
    }

}
