/*
 * Interprets the graphics command whose parameters start at position 5: after the base apply, it
 * reads m and a function byte and dispatches on the function. Only two functions act: 112 decodes
 * a monochrome raster image into graphics_image_buffer, and 50 (or 2) prints that stored image as
 * its own line. Every other function only sets a message. The two share graphics_image_buffer, so
 * an image must be stored with 112 before 50 has anything to print.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

class CommandSetGraphicsData extends GraphicsPrinterCommand {
    /**
     * Kept in a field because fn112 checks it together with the tone byte it reads itself.
     */
    private int m;

    @Override
    public void apply(EscPosEmulator epe) {
        super.apply(epe);
        this.setParamPos(5);
        this.m = this.readByte(epe) & 0xFF;
        int fn = this.readByte(epe) & 0xFF;
        switch (fn) {
            // Functions 48 to 52 are also accepted as 0 to 4.
            case 0:
            case 48:
                epe.commandMessage = "[-]GS(L fn48 - Transmit the NV graphics memory capacity.";
                break;
            case 67:
                epe.commandMessage = "[-]GS(L fn67 - Define the NV graphics data (raster format)";
                break;
            case 2:
            case 50:
                epe.commandMessage = "GS(L fn50 - Print buffer";
                this.fn50();
                break;
            case 112:
                this.fn112();
                return;
            case 113:
                epe.commandMessage = "[-]GS(L fn113 - Store the graphics data in the print buffer (column format)";
                break;

            case 68:
                epe.commandMessage = "[-]GS(L fn68 - Define the NV graphics data (column format)";
                break;
            case 69:
                epe.commandMessage = "[-]GS(L fn69 - Print the specified NV graphics data";
                break;

            case 64:
                epe.commandMessage = "[-]GS(L fn64 - Transmit the key code list for defined NV graphics";
                break;
            case 65:
                epe.commandMessage = "[-]GS(L fn65 - Delete all NV graphics data";
                break;
            case 66:
                epe.commandMessage = "[-]GS(L fn66 - Delete the specified NV graphics data.";
                break;

            case 80:
                epe.commandMessage = "[-]GS(L fn80 - Transmit the key code list for defined download graphics";
                break;
            case 81:
                epe.commandMessage = "[-]GS(L fn81 - Delete all download graphics data";
                break;
            case 82:
                epe.commandMessage = "[-]GS(L fn82 - Delete the specified download graphics data";
                break;
            case 83:
                epe.commandMessage = "[-]GS(L fn83 - Define the download graphics data (raster format)";
                break;
            case 84:
                epe.commandMessage = "[-]GS(L fn84 - Define the download graphics data (column format)";
                break;
            case 85:
                epe.commandMessage = "[-]GS(L fn85 - Print the specified download graphics data";
                break;

            case 1:
            case 49:
                epe.commandMessage = "[-]GS(L fn49 - Set the reference standard dot density for graphics.";
                break;
            case 4:
            case 52:
                epe.commandMessage = "[-]GS(L fn52 - Transmit the remaining capacity of the download graphics memory";
                break;
            case 3:
            case 51:
                epe.commandMessage = "[-]GS(L fn51 - Transmit the remaining capacity of the NV graphics memory";
                break;
            default:
                epe.commandMessage = "GS(L unknown fn:" + fn;


        }


    }

    /**
     * Places the stored image at the current caret_x, adds it to the line buffer and flushes it at
     * once. The caret returns to 0 whether or not an image existed. The method works through the
     * inherited escPosEmulator field rather than an epe argument, and leaves graphics_image_buffer
     * set, so a second call prints the same image again.
     */
    private void fn50() {
        if (escPosEmulator.graphics_image_buffer != null) {
            LineDrawBufferItem oerBfr = new LineDrawBufferItem(escPosEmulator.caret_x, escPosEmulator.graphics_image_buffer.getWidth(),
                    escPosEmulator.graphics_image_buffer.getHeight(), escPosEmulator.graphics_image_buffer);
            escPosEmulator.lineDrawBuffer.add(oerBfr);
            escPosEmulator.lineDrawBuffer.flush_img();
        } else {
            escPosEmulator.commandMessage = "[!]GS(L fn50 - no data";
        }
        escPosEmulator.caret_x = 0;
    }

    private void fn112() {
        int a = readByte(escPosEmulator) & 0xFF;
        // only monochrome single-tone graphics is emulated
        if (m != 48 || a != 48) {
            escPosEmulator.commandMessage = "[!] Multiple tone not supported";
        }
        // Scale factors are masked to 0..3. A 0 makes the scaled width or height 0, which makes
        // Bitmap.createScaledBitmap throw, and the catch below reports that in the message.
        int bx = readByte(escPosEmulator) & 3;
        int by = readByte(escPosEmulator) & 3;
        int c = readByte(escPosEmulator) & 0xFF;
        int xp = read16(escPosEmulator);
        // Bytes per raster row, rounded up: xp 100 gives nH 13.
        int nH = (xp + 7) / 8;
        int yp = read16(escPosEmulator);
        escPosEmulator.commandMessage = "GS(L fn112 w:" + xp + " h:" + yp + "Color: " + (c - 48);

        try {
            int len = nH * yp;
            // Refuses to read past the end of input, and the buffer keeps its previous image.
            if (len > escPosEmulator.input.length - escPosEmulator.input_pointer) {
                escPosEmulator.commandMessage = "GS(L fn112 w:" + xp + " h:" + yp + " Error: not enough data";
                return;
            }

            byte[] bb = readBytes(escPosEmulator, len);
            // The decoded bitmap is nH*8 dots wide, so with xp 100 the 104-dot raster is scaled
            // into bx*100 by by*yp.
            Bitmap bmp = Bitmap.createScaledBitmap(this.decodeRasterFormat(nH * 8, yp, bb), bx * xp, by * yp, false);
            escPosEmulator.graphics_image_buffer = bmp;
        } catch (Exception e) {
            escPosEmulator.commandMessage = "GS(L fn112 w:" + xp + " h:" + yp + " Error:" + e.getLocalizedMessage();
        }
    }
}
