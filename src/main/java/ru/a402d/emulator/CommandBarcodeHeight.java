/*
 * Stores the third byte, read unsigned, as barcode_height and raises values below 12 to 12; a byte
 * of 5 gives 12.
 */
package ru.a402d.emulator;

class CommandBarcodeHeight extends Bytes3PrinterCommand {

    @Override
    public void apply(Printer printer) {
        int h = get_arg(printer) & 0xFF; //signed to unsig.
        printer.barcode_height = h < 12 ? 12 : h;
        printer.commandMessage = "[*]GS h n - Barcode height. Safe use from 12≤n≤255 (def 162)";
    }
}
