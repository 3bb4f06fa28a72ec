/*
 * Handles ESC 3 by storing its unsigned byte as the line height that CommandFeedLines multiplies
 * per line; CommandInit resets it to 32.
 */
package jalvivia.sdk.emulator.escpos;

class CommandLineHeight extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        // Masked so values 128..255 stay positive.
        printer.lineHeight = get_arg(printer) & 0xFF;
        // The message reports the masked value, 0..255.
        printer.commandMessage = "[*]ESC 3 Set line height:" + printer.lineHeight;
    }
}
