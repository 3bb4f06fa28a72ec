/*
 * Decodes an ESC X 4 raster image whose width in bytes and height are single unsigned bytes
 * starting at offset 3, so one command covers at most 2040 dots by 255 rows. The image is added to
 * the line draw buffer at the caret and kept as debug_image, but it is not flushed here.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

class CommandEscX4 extends GraphicsPrinterCommand {


    @Override
    public void apply(EscPosEmulator printer) {
        setParamPos(3);
        int width_bytes = readByte(printer) & 0xFF;
        int width = width_bytes * 8;
        int height = readByte(printer) & 0xFF;
        printer.commandMessage = "EscX4 w:" + width + " h:" + height;
        // For example, a width byte of 3 and a height of 24 need 72 raster bytes and give a
        // command length of 77.
        int need_bytes = width_bytes * height;
        try {
            byte[] rastr = readBytes(printer, need_bytes);
            set_length(5 + need_bytes);
            Bitmap receipt_img = decodeRasterFormat(width, height, rastr);
            LineDrawBufferItem new_item = new LineDrawBufferItem(printer.caret_x, width, height, receipt_img);
            printer.lineDrawBuffer.add(new_item);
            printer.debug_image = receipt_img;

        } catch (Exception e) {
            printer.commandMessage = "EscX4 w:" + width + " h:" + height + " Error:" + e.getMessage();
        }

    }
}
