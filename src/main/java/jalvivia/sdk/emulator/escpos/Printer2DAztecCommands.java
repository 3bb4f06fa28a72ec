/*
 * Runs the inherited apply first, then sets the printer's command message to an Aztec not-emulated
 * notice.
 */
package jalvivia.sdk.emulator.escpos;

class Printer2DAztecCommands extends BytesMultiPrinterCommand {

    @Override
    public void apply(EscPosEmulator printer) {
        super.apply(printer);
        printer.commandMessage = "[!]GS(k Aztec: not emulated";
    }
}
