/*
 * Decodes GS v 0 raster images: a mode byte at offset 3, then a 16-bit width in bytes and a 16-bit
 * height, then the raster data. Modes 1 to 3 double the width, the height or both by unfiltered
 * scaling. The result is placed at the caret and flushed as its own line.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

public class CommandGsV0 extends GraphicsPrinterCommand {

    @Override
    public void apply(EscPosEmulator printer) {
        setParamPos(3);
        int mode = readByteNormParam(printer);
        // mode may also be sent as an ASCII digit '0'..'3'
        if (mode >= 0x30) mode-=0x30;
        int width_bytes = read16(printer);
        int width = width_bytes * 8;
        int height = read16(printer);
        long need = (long) width_bytes * height;
        // This is the number of bytes left after the 8-byte header. need_bytes is clamped to the
        // range 0 to available, so the command length never runs past the input.
        long available = printer.input.length - printer.input_pointer - 8L;
        int need_bytes = (int) Math.max(0, Math.min(need, available));
        set_length(8 + need_bytes);

        try {
            // If clamping changed the size, the raster is incomplete. set_length has already
            // consumed the remaining bytes, so this path only records the error; for example, a
            // header asking for 100 bytes with 40 left gives length 48 and an error message.
            if (need != need_bytes)
                throw new IllegalArgumentException("raster size " + need + " exceeds data");
            byte[] rastr = readBytes(printer, need_bytes);
            Bitmap bmp = decodeRasterFormat(width, height, rastr);
            // Mode 0 and any other value keep the decoded size. For example, mode 3 with 48 bytes
            // (384 dots) by 10 rows becomes 768 by 20.
            switch (mode) {
                case 1: //double width
                    width *= 2;
                    bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                    break;
                case 2: //double height
                    height *= 2;
                    bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                    break;
                case 3: //double width & height
                    width *= 2;
                    height *= 2;
                    bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                    break;
            }
            printer.commandMessage = "GSv0 w:" + width + " h:" + height;
            LineDrawBufferItem new_item = new LineDrawBufferItem(printer.caret_x, width, height, bmp);
            printer.lineDrawBuffer.add(new_item);
            printer.lineDrawBuffer.flush_img();

        } catch (Exception e) {
            printer.commandMessage = "GSv0 w:" + width + " h:" + height + " Error:" + e.getMessage();
        }

    }
}
