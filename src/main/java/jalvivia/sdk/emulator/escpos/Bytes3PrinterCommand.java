package jalvivia.sdk.emulator.escpos;

abstract class Bytes3PrinterCommand extends PrinterCommand {

    @Override
    public int get_length() {
        return 3;
    }

    //take only 3th byte
    byte get_arg(EscPosEmulator printer) {
        return printer.input[printer.input_pointer + 2];
    }

    //Take 3th byte and extract from signed to unsigned and normalize binary [0..255]
    int get_arg_norm(EscPosEmulator printer) {
        int res = get_arg(printer) & 0xFF;
        if (res >= '0')
            res = res - '0';
        return res;
    }
}
