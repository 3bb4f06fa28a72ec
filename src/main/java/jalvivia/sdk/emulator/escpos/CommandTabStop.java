package jalvivia.sdk.emulator.escpos;

class CommandTabStop extends BytesMultiPrinterCommand {

    int length=0;

    @Override
    public int get_length() {
        return length+2;
    }

    public void apply(final EscPosEmulator printer) {
        super.apply(printer);

        setParamPos(2);
        int i = 0, prev = 0;
        boolean nul = false;
        // positions must increase; a NUL ends the list
        for (; i < 32 && i < printer.tabPos.length && !nul; i++) {
            int x = readByte(printer) & 0xff;
            if (x == 0) {
                    nul = true;
            }
            else {
                if (x <= prev) {
                    break;
                }
                printer.tabPos[i] = x * (printer.charRightSpace + (printer.font == EscPosEmulator.FONT_A ? 12 : 9));
                prev = x;
            }
        }
        // the 0 ends the list right after the last stop set (i counts the NUL itself)
        if (i < printer.tabPos.length) {
            printer.tabPos[nul ? i - 1 : i] = 0;
        }
        length = i;

        printer.commandMessage = "ESC D ... NUL - Set TAB pos";
    }

}
