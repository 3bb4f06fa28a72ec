/*
 * Underline is cleared first, so any value other than 1 or 2, including a rejected one above 2,
 * leaves it off; 2 draws a single underline.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUnderline extends Bytes3PrinterCommand {
    @Override
    public void apply(final EscPosEmulator printer) {

        printer.underline = false;
        int x = get_arg_norm(printer);
        if (x > 2) {
            printer.commandMessage = "[!] Underline allow <= 2";
        } else if (x == 2) {
            printer.commandMessage = "[*] double underline not emulated";
            printer.underline = true;

        } else if (x == 1) {
            printer.commandMessage = "underline on";
            printer.underline = true;

        } else {
            printer.commandMessage = "underline off";
        }
    }
}
