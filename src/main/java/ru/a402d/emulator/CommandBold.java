package ru.a402d.emulator;

class CommandBold extends Bytes3PrinterCommand {

    @Override
    public void apply(Printer printer) {
        try {
            printer.bold = paramOnOff(get_arg(printer));
        } catch (Exception e) {
            printer.commandMessage = e.getMessage();
        }
    }
}
