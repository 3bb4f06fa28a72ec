/*
 * Bit 0 of the argument sets upside-down mode, but only while caret_x is 0; otherwise just a
 * warning is set.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUpside extends Bytes3PrinterCommand {
    @Override
    public void apply(final EscPosEmulator printer) {
        if (printer.caret_x == 0) {
            printer.upsideDown = (get_arg(printer) & 1) == 1;
            printer.commandMessage = "Turn upside-down print mode on/off";
        } else {
            printer.commandMessage = "[!] Upside. Must be first in line";
        }
    }
}
