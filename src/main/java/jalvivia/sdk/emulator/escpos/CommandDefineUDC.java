package jalvivia.sdk.emulator.escpos;

class CommandDefineUDC extends BytesMultiPrinterCommand {

    int length = 1;

    public int get_length() {
        return length;
    }

    @Override
    public void apply(EscPosEmulator printer) {
        setParamPos(2);
        int y = readByte(printer) & 0xFF;
        int cs = readByte(printer) & 0xFF;
        int ce = readByte(printer) & 0xFF;
        length = 5;
        for (int i = cs; i <= ce; i++) {
            // the width byte of each character follows the previous character's y * h data bytes
            setParamPos(length);
            length += 1;
            int h = readByte(printer) & 0xFF;
            length += y * h;
        }
        printer.commandMessage = "[-] Define UDF charset";
    }
}
