/*
 * Sets barcode_height from the argument byte: 1..16 are multiplied by 12, 0 becomes 162, and
 * 17..255 are used unchanged; e.g. 10 gives 120.
 */
package jalvivia.sdk.emulator.escpos;

class CommandBarcodeHeight extends Bytes3PrinterCommand {

    // Sample usage: [ ]    GS h n           Barcode height (dots)
    @Override
    public void apply(EscPosEmulator tpe) {
        int n = get_arg(tpe)&0xff;
        int h = n;

        if(h<17) h=h*12;
        if(h==0) h=162;

        tpe.barcode_height = h;

        tpe.commandMessage =  "[*]GS h " + n + " - Barcode height " + h + ". Safe use from 24≤n≤255 (def 162)";
    }
}
