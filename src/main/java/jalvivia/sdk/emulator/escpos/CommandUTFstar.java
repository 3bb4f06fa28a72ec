/*
 * Sizes and reports ESC GS ) U. get_length reads a 16-bit count at offset 4, so the command spans
 * 4 header bytes, 2 count bytes and that many data bytes. apply reads the function byte at offset
 * 6 and only sets a message.
 */
package jalvivia.sdk.emulator.escpos;

class CommandUTFstar extends BytesMultiPrinterCommand {

    @Override
    public int get_length() {
        // Without an attached emulator the count can't be read, so only the fixed 4-byte header is
        // claimed.
        if (escPosEmulator == null) {
            return 4;
        }
        setParamPos(4);
        int n =read16(escPosEmulator);
        // For example, a count of 2 gives 4 + 2 + 2 = 8 bytes.
        return 4+2+n;
    }

    public void apply(final EscPosEmulator printer) {
        super.apply(printer);
        setParamPos(6);
        int fn = readByte(printer) & 0xff;
        if (fn == 0x30) {
            int arg = readByte(printer) & 0xff;
            if (arg == 0) {
                printer.commandMessage = "[!]EscGs)U - ascii";
            }
            else if (arg == 1) {
                printer.commandMessage = "[!]EscGs)U - UTF-8";
            }
            else {
                printer.commandMessage = "EscGs)U fn48 - unknown arg";
            }
        }
        else if (fn == 0x40) {
            printer.commandMessage = "[-]EscGs)U fn64 - Set 1byte priority or 2byte priority";
        }
        else if (fn == 0x41) {
            printer.commandMessage = "[-]EscGs)U fn65 - Set the UTF8 CJK Unified Ideograph font";
        }
        else {
            printer.commandMessage = "[-]EscGs)U  unknown fn";
        }
    }
}
