/*
 * Reads the single FS C argument and only reports the chosen code in commandMessage, accepting raw
 * 0 or 8 and the ASCII digits '0' or '8'; no printer state changes.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUTFcitizen extends Bytes3PrinterCommand {
    @Override
    public void apply(final EscPosEmulator printer) {
        int n = get_arg(printer) & 0xff;

        if (n == 0 || n == 0x30) {
            printer.commandMessage = "[!]FS C 0 - ASCII";
        }
        else if (n == 8 || n == 0x38) {
            printer.commandMessage = "[!]FS C 8 - UTF-8";
        }
        else {
            printer.commandMessage = "[-]FS C n - not emulated";
        }
    }
}
