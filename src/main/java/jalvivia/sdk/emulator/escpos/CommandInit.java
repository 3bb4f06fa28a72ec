/*
 * Resets printer state for ESC @. Text style, justification, font, caret, line height, character
 * spacing, barcode settings and QR settings all return to their defaults. The line draw buffer is
 * cleared without being flushed, so pending content is dropped rather than printed.
 */
package jalvivia.sdk.emulator.escpos;

import uk.org.okapibarcode.backend.QrCode;

class CommandInit extends Bytes2PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        printer.commandMessage = "ESC @ - Init printer";
        printer.bold = false;
        printer.widthMultiple = 1;
        printer.heightMultiple = 1;
        printer.justification = EscPosEmulator.JUSTIFY_LEFT;
        printer.underline = false;
        printer.inverseColor = false;
        printer.font = EscPosEmulator.FONT_A;
        printer.upsideDown = false;
        printer.lineDrawBuffer.clear();
        printer.caret_x = 0;
        printer.lineHeight = 32;
        printer.charRightSpace = 0;
        printer.barcode_height = 162;
        printer.barcode_width = 3;
        printer.barcode_font = 0;
        printer.barcode_HRI = EscPosEmulator.HRI_NONE;
        printer.qrCode = new QrCode();
        printer.qrCode_multi = 3;
        // Tab stops sit every 96 dots, 32 entries from 96 up to 3072, followed by a trailing 0
        // entry.
        printer.tabPos = new int[]{96, 192, 288, 384, 480, 576, 672, 768, 864, 960, 1056, 1152, 1248, 1344, 1440, 1536, 1632, 1728, 1824, 1920, 2016, 2112, 2208, 2304, 2400, 2496, 2592, 2688, 2784, 2880, 2976, 3072, 0};
    }
}
