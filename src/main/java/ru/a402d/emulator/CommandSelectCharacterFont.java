package ru.a402d.emulator;

class CommandSelectCharacterFont extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        byte arg = get_arg(printer);
        // arg is a signed byte, so 0x80..0xFF are negative and select Font A; 2..127 leave the
        // font unchanged.
        if (arg > 1) {
            printer.commandMessage = "[*]Font C and MSR not support";
        } else {
            if (arg == 1) {
                printer.font = 1;
                printer.commandMessage = "ESC M 1 - Font B";
            } else {
                printer.font = 0;
                printer.commandMessage = "ESC M 0 - Font A";
            }
        }
    }
}
