/*
 * Decodes an ESC GS S raster image and adds it to the line draw buffer at the current caret. The
 * header is read from offset 3 as a normalized byte, a 16-bit width in bytes, a 16-bit height and
 * one more byte, and the raster data follows it. The buffer is flushed after the try block, so the
 * image ends up on its own line whether or not decoding succeeded.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

class CommandEscGsS extends GraphicsPrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        // A caret past zero means the current line already holds content, so it is flushed first
        // to keep it above the image.
        if (printer.caret_x > 0) printer.lineDrawBuffer.flush_img();
        setParamPos(3);
        int unknown = readByteNormParam(printer);
        int width_bytes = read16(printer);
        int width = width_bytes * 8;
        int height = read16(printer);
        int mask1 = readByte(printer);
        printer.commandMessage = "ESC GS S w:" + width + " h:" + height;
        // The product is computed in long so a large width times height cannot wrap; for example,
        // 72 bytes wide by 100 rows needs 7200 raster bytes. The bound check subtracts the 9
        // header bytes from what remains after input_pointer.
        long need = (long) width_bytes * height;
        int need_bytes = (int) need;
        try {
            if (need < 0 || need > printer.input.length - printer.input_pointer - 9L)
                throw new IllegalArgumentException("raster size " + need + " exceeds data");
            byte[] rastr = readBytes(printer, need_bytes);
            // The command length covers the 9 header bytes plus the raster, so parsing continues
            // after the image data.
            set_length(9 + need_bytes);
            Bitmap receipt_img = decodeRasterFormat(width, height, rastr);
            LineDrawBufferItem new_item = new LineDrawBufferItem(printer.caret_x, width, height, receipt_img);
            printer.lineDrawBuffer.add(new_item);
        } catch (Exception e) {
            printer.commandMessage = "ESC GS S w:" + width + " h:" + height + " Error:" + e.getMessage();
        }
        printer.lineDrawBuffer.flush_img();
    }
}
