/*
 * Sets justification from the normalized argument: 1 is center, 2 is right, and every other value,
 * including 0, is left.
 */
package ru.a402d.emulator;

class CommandSelectJustification extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        int alignment = get_arg_norm(printer);
        switch (alignment) {
            case 1:
                printer.justification = 1;
                printer.commandMessage = "ESC a 1 - JUSTIFY CENTER";
                break;
            case 2:
                printer.justification = 2;
                printer.commandMessage = "ESC a 2 - JUSTIFY RIGHT";
                break;
            // An out-of-range value such as 5 selects left rather than keeping the previous
            // setting.
            default:
                printer.justification = 0;
                printer.commandMessage = "ESC a 0 - JUSTIFY LEFT";
                break;
        }
    }
}
