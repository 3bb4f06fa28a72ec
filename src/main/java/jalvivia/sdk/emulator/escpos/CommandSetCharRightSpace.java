/*
 * Stores the normalized argument byte in charRightSpace, replacing any earlier value.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSetCharRightSpace extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        printer.charRightSpace = get_arg_norm(printer);
        printer.commandMessage = "Set the character right space";
    }
}
