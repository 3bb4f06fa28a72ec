/*
 * Stores HRI placement values 0..3 in barcode_HRI, where drawCode reads bit 0 as text above and
 * bit 1 as text below; 4 or more is rejected.
 */
package jalvivia.sdk.emulator.escpos;

class CommandBarcodeHRI extends Bytes3PrinterCommand {


    // Sample usage: [ ]    GS H n           Print HRI
    @Override
    public void apply(EscPosEmulator tpe) {
        int x = get_arg_norm(tpe);

        if (x < 4) {
            tpe.commandMessage = "GS H " + x + " - Select print position of HRI characters";

             tpe.barcode_HRI= x;
        } else {
            tpe.commandMessage = "[!] GS H " + x + " / Invalid value";
        }
    }
}
