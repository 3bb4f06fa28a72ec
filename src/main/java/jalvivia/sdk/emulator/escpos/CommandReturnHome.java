/*
 * Moves the caret back to the start of the line without flushing the buffer.
 */
package jalvivia.sdk.emulator.escpos;

class CommandReturnHome extends Bytes2PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        printer.caret_x = 0;
        printer.commandMessage = "ESC 0x3C - Return home";
    }
}
