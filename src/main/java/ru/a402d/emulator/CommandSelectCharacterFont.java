package ru.a402d.emulator;

class CommandSelectCharacterFont extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        int arg = get_arg_norm(printer);
        // The ASCII digits '0' and '1' count as 0 and 1; any other value leaves the font unchanged.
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
