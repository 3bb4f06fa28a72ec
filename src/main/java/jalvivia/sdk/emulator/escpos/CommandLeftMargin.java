/*
 * Sets the left margin from a 16-bit parameter, but only while the caret is at the start of a
 * line. It then recomputes print_width as the dots between the margin and max_dots, never below
 * 12.
 */
package jalvivia.sdk.emulator.escpos;

class CommandLeftMargin extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        super.apply(epe);
        this.set_length(4);
        this.setParamPos(2);
        int mdToSet = read16(epe);
        if (epe.caret_x == 0) {
            if (mdToSet > epe.max_dots)
                mdToSet = epe.max_dots - 12;
            epe.margin_left = mdToSet;
            epe.print_width = (epe.max_dots - epe.margin_left);
            if (epe.print_width < 12) {
                epe.commandMessage = "[*] print width 12px";
                epe.print_width = 12;
            } else {
                epe.commandMessage = "GS L - left margin:" + mdToSet;
            }
        } else {
            epe.commandMessage = "[!] enabled only when processed at the beginning of the line";
        }
    }
}
