/*
 * Stores the unsigned third byte as barcode_width when it is 1-16. Any other value falls back to 4
 * with a hint message.
 */
package ru.a402d.emulator;

class CommandBarcodeWidth extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        int w = get_arg(printer) & 0xFF;
        if (w < 1 || w > 16) {
            w = 4;
            printer.commandMessage = "[*] Barcode width. Best use value from 2-6";
        } else
            printer.commandMessage = "Barcode width";
        printer.barcode_width = w;
    }
}
