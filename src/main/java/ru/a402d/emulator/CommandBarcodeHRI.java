/*
 * Stores normalised values below 4 as barcode_HRI, which CommandBarcode reads: 0 means no text, 1
 * above, 2 below, 3 both.
 */
package ru.a402d.emulator;

class CommandBarcodeHRI extends Bytes3PrinterCommand {

    @Override
    public void apply(Printer printer) {
        int n = get_arg_norm(printer);
        if (n < 4) {
            printer.commandMessage = "GS H n - Select print position of HRI characters";
            printer.barcode_HRI = n;
        } else
            printer.commandMessage = "[!] GS H n / Invalid value";
    }
}
