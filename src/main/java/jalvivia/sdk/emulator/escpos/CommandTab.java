package jalvivia.sdk.emulator.escpos;

/**
 * 0x09
 */
class CommandTab extends PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        int pos = 0;
        // the next stop after the caret; a 0 ends the list of stops
        while (epe.tabPos[pos] > 0 && epe.caret_x >= (epe.tabPos[pos]) && pos < 33) {
            pos++;
        }
        if (epe.tabPos[pos] > epe.print_width) { // translate to next line
            epe.caret_x = epe.print_width + 1;
        } else if (epe.tabPos[pos] > 0) { // no next stop: HT is ignored
            epe.caret_x = epe.tabPos[pos];
        }
        epe.commandMessage = "TAB x:" + epe.caret_x;
    }

    @Override
    public int get_length() {
        return 1;
    }
}
