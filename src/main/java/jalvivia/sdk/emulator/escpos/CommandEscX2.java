/*
 * Treats this command as a fixed four-byte sequence that only reports a status message and draws
 * nothing.
 */
package jalvivia.sdk.emulator.escpos;

class CommandEscX2 extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        printer.commandMessage = "EscX2 use this command instead of EscX4 with LF";
    }

    @Override
    public int get_length() {
        return 4;
    }
}
