/*
 * Feeds n blank lines: pending content is flushed, then the buffer height is set to n times
 * lineHeight (3 lines at 32 give 96 dots) and flushed again.
 */
package jalvivia.sdk.emulator.escpos;

class CommandFeedLines extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        int arg = get_arg_norm(printer);
        printer.lineDrawBuffer.flush_img();
        printer.lineDrawBuffer.height = arg * printer.lineHeight;
        printer.lineDrawBuffer.flush_img();
        printer.commandMessage = "ESC d n - move down n lines";
    }
}
