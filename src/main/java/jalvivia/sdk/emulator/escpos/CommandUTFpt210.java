/*
 * Handles ESC 9 n. utfMode becomes true only for n == 1, and the message names GBK for 0, UTF-8
 * for 1, and a generic text for any other value.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUTFpt210 extends Bytes3PrinterCommand {

    @Override
    public void apply(final EscPosEmulator printer) {
        int fn = get_arg(printer) & 0xff;
        printer.utfMode = fn == 1;
        printer.commandMessage = "[!]ESC 9 n - Select Chinese code format";
        if (fn == 0) {
            printer.commandMessage = "[!]ESC 9 0 - GBK";
        }
        else if (fn == 1) {
            printer.commandMessage = "[!]ESC 9 1 - UTF-8";
        }
    }
}
