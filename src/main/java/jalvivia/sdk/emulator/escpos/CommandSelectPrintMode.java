/*
 * Rebuilds the whole character print mode from one bit field. Every attribute is reset when its
 * bit is clear, so one command replaces the previous mode, and the message lists only the bits
 * that were set.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSelectPrintMode extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        byte mode = get_arg(epe);
        epe.commandMessage = "ESC ! [";
        epe.font = EscPosEmulator.FONT_A;
        if ((mode & 1) == 1) {
            epe.font = EscPosEmulator.FONT_B;
            epe.commandMessage = epe.commandMessage + "FontB ";
        }
        epe.bold = (mode & 8) == 8;
        if (epe.bold)
            epe.commandMessage = epe.commandMessage + "B ";
        if ((mode & 16) == 16) {
            epe.heightMultiple = 2;
            epe.commandMessage = epe.commandMessage + "H2 ";
        } else {
            epe.heightMultiple = 1;
        }

        if ((mode & 32) == 32) {
            epe.widthMultiple = 2;
            epe.commandMessage = epe.commandMessage + "W2 ";
        } else {
            epe.widthMultiple = 1;
        }
        epe.underline = (mode & 128) == 128;
        if (epe.underline)
            epe.commandMessage = epe.commandMessage + "U";

        // Example: mode 0x39 (bits 1, 8, 16, 32) gives Font B, bold, double height and double
        // width, and the message "ESC ! [FontB B H2 W2 ]".
        epe.commandMessage = epe.commandMessage + "]";
    }
}
