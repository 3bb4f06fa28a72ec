/*
 * Sets the bold flag from the third byte through paramOnOff, and shows the message of any
 * exception instead.
 */
package jalvivia.sdk.emulator.escpos;

class CommandBold extends Bytes3PrinterCommand {

    @Override
    public void apply(EscPosEmulator printer) {
        try {
            printer.bold = paramOnOff(get_arg(printer));
        } catch (Exception e) {
            printer.commandMessage = e.getMessage();
        }
    }
}
