/*
 * Handles the drawer kick-out as a fixed five-byte command that only records a status message and
 * models no pulse.
 */
package jalvivia.sdk.emulator.escpos;

class CommandOpenCashDriver extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        super.apply(printer);
        printer.commandMessage = "Generate pulse for Drawer kick-out";
    }

    @Override
    public int get_length() {
        return 5;
    }
}
