/*
 * Handles HRI font selection: values 0 and 1 are stored in barcode_font, which drawCode uses for
 * character width and band height; larger values only set a warning.
 */
package jalvivia.sdk.emulator.escpos;

class CommandBarcodeFont extends Bytes3PrinterCommand {


    // Sample usage: [ ]    GS f n           Fonts Used HRI Characters :

    @Override
    public void apply(EscPosEmulator tpe) {
        int x = get_arg_norm(tpe);

        if (x < 2) {
                tpe.commandMessage = "GS f " + x + " - Select HRI font";
                tpe.barcode_font = x;
        }else{
            tpe.commandMessage="[!]GS f "+x+" . Emulated only A & B";
        }


    }
}
