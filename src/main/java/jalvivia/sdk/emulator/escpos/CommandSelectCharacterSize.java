/*
 * Bits 0-2 of the argument give the height multiple and bits 4-6 give the width multiple, each
 * plus one, so 0x11 doubles both.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSelectCharacterSize extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {
        byte arg = get_arg(printer);
        printer.heightMultiple = (arg & 7) + 1;
        printer.widthMultiple = ((arg & 0x70) >> 4) + 1;
        printer.commandMessage = "[*] Only works on EPSON";
    }
}
