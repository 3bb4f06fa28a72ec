/*
 * Stores normalised values 0 and 1 in barcode_font, which CommandBarcode reads for HRI text size;
 * higher values only warn.
 */
package ru.a402d.emulator;

class CommandBarcodeFont extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        int n = get_arg_norm(printer);
        if (n < 2) {
            printer.commandMessage = "GS f n - Select HRI font";
            printer.barcode_font = n;
        } else
            printer.commandMessage = "[!]GS f n / Other font not emulated";
    }
}
