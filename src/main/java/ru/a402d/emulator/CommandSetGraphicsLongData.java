/*
 * Interprets GS 8 L, the long-length form of the graphics command. Two length values read from
 * offset 3 set the command size before the tone and function bytes are read and dispatched.
 * Function 112 decodes a raster image, scales it and stores it in printer.graphics_image_buffer,
 * and function 50 prints that stored image, so 112 must come first. Every other function only sets
 * a message.
 */
package ru.a402d.emulator;

import android.graphics.Bitmap;

class CommandSetGraphicsLongData extends GraphicsPrinterCommand {
    /**
     * Stores the tone byte for the later check in fn112.
     */
    int mode;

    @Override
    public void apply(final Printer printer) {
        super.apply(printer);

        setParamPos(3);

        int l1 = read32(printer);
        int l2 = read32(printer);
        // The command length is the data length l1 + l2*65536 plus 7 fixed bytes; e.g. l1 = 100,
        // l2 = 1 gives 100 + 65536 + 7 = 65643.
        set_length(l1 + l2 * 65536 + 7);

        mode = readByte(printer) & 0xff;
        int fn = readByte(printer) & 0xff;
        // fn48..fn52 are also accepted as raw values 0..4
        if (fn == 0 || fn == 48) {
            printer.commandMessage = "[-]GS8L fn48 - Transmit the NV graphics memory capacity.";
        } else if (fn == 1 || fn == 49) {
            printer.commandMessage = "[-]GS8L fn49 - Set the reference standard dot density for graphics.";
        } else if (fn == 2 || fn == 50) {
            printer.commandMessage = "GS8L fn50 - Print buffer";
            fn50();
        } else if (fn == 3 || fn == 51) {
            printer.commandMessage = "[-]GS8L fn51 - Transmit the remaining capacity of the NV graphics memory";
        } else if (fn == 4 || fn == 52) {
            printer.commandMessage = "[-]GS8L fn52 - Transmit the remaining capacity of the download graphics memory";
        } else if (fn == 64) {
            printer.commandMessage = "[-]GS8L fn64 - Transmit the key code list for defined NV graphics";
        } else if (fn == 65) {
            printer.commandMessage = "[-]GS8L fn65 - Delete all NV graphics data";
        } else if (fn == 66) {
            printer.commandMessage = "[-]GS8L fn66 - Delete the specified NV graphics data.";
        } else if (fn == 67) {
            printer.commandMessage = "[-]GS8L fn67 - Define the NV graphics data (raster format)";
        } else if (fn == 68) {
            printer.commandMessage = "[-]GS8L fn68 - Define the NV graphics data (column format)";
        } else if (fn == 69) {
            printer.commandMessage = "[-]GS8L fn69 - Print the specified NV graphics data";
        } else if (fn == 80) {
            printer.commandMessage = "[-]GS8L fn80 - Transmit the key code list for defined download graphics";
        } else if (fn == 81) {
            printer.commandMessage = "[-]GS8L fn81 - Delete all download graphics data";
        } else if (fn == 82) {
            printer.commandMessage = "[-]GS8L fn82 - Delete the specified download graphics data";
        } else if (fn == 83) {
            printer.commandMessage = "[-]GS8L fn83 - Define the download graphics data (raster format)";
        } else if (fn == 84) {
            printer.commandMessage = "[-]GS8L fn84 - Define the download graphics data (column format)";
        } else if (fn == 85) {
            printer.commandMessage = "[-]GS8L fn85 - Print the specified download graphics data";
        } else if (fn == 112) {
            fn112();
        } else if (fn == 113) {
            printer.commandMessage = "[-]GS8L fn113 - Store the graphics data in the print buffer (column format)";
        } else {
            printer.commandMessage = "GS8L unknown fn:" + fn;
        }
    }


    /**
     * Places the stored image at the current caret and flushes the line immediately, so pending
     * text prints in the same row. graphics_image_buffer is not cleared, so the image can be
     * printed again.
     */
    private void fn50() {

        if (printer.graphics_image_buffer != null) {
            LineDrawBufferItem item = new LineDrawBufferItem(printer.caret_x, printer.graphics_image_buffer.getWidth(),
                    printer.graphics_image_buffer.getHeight(),
                    printer.graphics_image_buffer
            );
            printer.lineDrawBuffer.add(item);
            printer.lineDrawBuffer.flush_img();
        } else {
            printer.commandMessage = "[!]GS8L fn50 - no data";
        }
        // caret_x goes back to 0 even when no image was stored.
        printer.caret_x = 0;
    }


    private void fn112() {
        int mult = readByte(printer) & 0xff;

        // A tone other than 0x30 still decodes as 1-bit data.
        if (mode != 0x30 || mult != 0x30) {
            printer.commandMessage = "[!] Multiple tone not supported";
        }
        // Each scale factor keeps two bits, giving 0 to 3. A zero makes the scaled size empty, and
        // createScaledBitmap then throws into the catch.
        int a = readByte(printer) & 3;
        int b = readByte(printer) & 3;

        readByte(printer); // skipped parameter byte
        int xl = read32(printer);
        int w = xl + 7;
        // Each row is padded to whole bytes, e.g. xl = 20 gives 27 / 8 = 3 bytes, so 24 dots are
        // decoded before resizing to xl*a.
        int bytewidth = (w / 8);
        int h = read32(printer);
        printer.commandMessage = "GS8L fn112 w:" + xl + " h:" + h;
        try {
            byte[] staste = readBytes(printer, h * bytewidth);
            Bitmap bt = decodeRasterFormat(bytewidth * 8, h, staste);
            bt = Bitmap.createScaledBitmap(bt, xl * a, h * b, false);
            printer.graphics_image_buffer = bt;

        } catch (Exception e) {
            printer.commandMessage = "GS8L fn112 w:" + xl + " h:" + h + " Error:" + e.getMessage();
        }
    }

}
