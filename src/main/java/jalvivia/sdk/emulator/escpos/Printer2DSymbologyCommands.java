/*
 * Consumes a GS ( k symbology command through the base class and only reports it as not emulated.
 */
package jalvivia.sdk.emulator.escpos;

class Printer2DSymbologyCommands extends BytesMultiPrinterCommand {

    Printer2DSymbologyCommands() {
    }

    @Override
    public void apply(EscPosEmulator printer) {
        super.apply(printer);
        printer.commandMessage = "[!]GS(k Symbology: not emulated";

    }

}
