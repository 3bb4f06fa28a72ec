/*
 * Moves the caret to a 16-bit column read from offset 2 of the command, and resets it to 0 with a
 * warning when the column lies beyond print_width.
 */
package jalvivia.sdk.emulator.escpos;

class CommandAbsolutePosition extends BytesMultiPrinterCommand {
    public void apply(EscPosEmulator printer) {
        setParamPos(2);
        printer.caret_x = read16(printer);
        printer.commandMessage = "ESC $ Set absolute print position :" + printer.caret_x;
        if (printer.caret_x > printer.print_width) {
            printer.caret_x = 0;
            printer.commandMessage = "[!] position out of right! fix to 0";
        }
    }

    public int get_length() {
        return 4;
    }

}
