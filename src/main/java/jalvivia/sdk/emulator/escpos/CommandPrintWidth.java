/*
 * Sets print_width from a 16-bit parameter, but only at the start of a line. The value is clamped
 * so that margin plus width stays within max_dots, and a result below 1 falls back to 12 dots.
 */
package jalvivia.sdk.emulator.escpos;

class CommandPrintWidth extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        super.apply(epe);
        this.set_length(4);
        this.setParamPos(2);
        int widthToSet = read16(epe);
        if (epe.caret_x == 0) {
            if (widthToSet > (epe.max_dots - epe.margin_left))
                widthToSet = epe.max_dots - epe.margin_left;
            epe.print_width = widthToSet;
            if (epe.print_width < 1) {
                epe.commandMessage = "[*] print width 12px";
                epe.print_width = 12;
            } else {
                epe.commandMessage = "GS W - print width:" + widthToSet;
            }
        } else {
            epe.commandMessage = "[!] enabled only when processed at the beginning of the line";
        }
    }
}
