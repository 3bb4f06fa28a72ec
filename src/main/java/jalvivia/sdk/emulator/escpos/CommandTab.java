package jalvivia.sdk.emulator.escpos;

/**
 * 0x09
 */
class CommandTab extends PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        int pos = 0;
        while (epe.caret_x > (epe.tabPos[pos]) && pos < 33) {
            pos++;
        }
        if (epe.tabPos[pos] > epe.print_width) { // translate to next line
            epe.caret_x = epe.print_width + 1;
        } else {
            epe.caret_x = epe.tabPos[pos];
        }
        epe.commandMessage = "TAB x:" + epe.caret_x;
    }

    @Override
    public int get_length() {
        return 1;
    }
}
