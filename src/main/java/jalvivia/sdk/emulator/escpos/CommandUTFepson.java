/*
 * Parses FS ( C by reading from parameter offset 5. Function byte 0x30 is followed by an argument
 * that picks ASCII or UTF-8, and both outcomes are only reported in commandMessage.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUTFepson extends BytesMultiPrinterCommand {

    public void apply(final EscPosEmulator printer) {
        super.apply(printer);
        setParamPos(5);
        int fn = readByte(printer) & 0xff;
        if (fn == 0x30) {
            // The argument accepts raw 1 or 2 as well as the ASCII digits '1' or '2'.
            fn = readByte(printer) & 0xff;
            if (fn == 1 || fn == 0x31) {
                printer.commandMessage = "[!]FS(C fn48 - ASCII(ISCII)";
            }
            else if (fn == 2 || fn == 0x32) {
                printer.commandMessage = "[!]FS(C fn48 - UTF-8";
            }
            else {
                printer.commandMessage = "FS(C fn48 - unknown arg";
            }
        }
        else {
            printer.commandMessage = "[-]FS(C unknown fn";
        }
    }

}
