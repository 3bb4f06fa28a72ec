package jalvivia.sdk.emulator.escpos;

class CommandBarcodeWidth extends Bytes3PrinterCommand {

    // Sample usage: [ ]    GS w n           Set the width of the barcode
    @Override
    public void apply(EscPosEmulator tpe) {
        int w = get_arg(tpe)&0xff;

        // 0 and values above 16 reset the width to 4. drawCode may later lower the width down to 2
        // to fit the paper.
        if (w<1 || w>16) {
            w=4;
            tpe.commandMessage = "[*] Barcode width. Best use value from 2-6";
        }else{
            tpe.commandMessage = "Barcode width: " + w;
        }

        tpe.barcode_width = w;
    }
}
