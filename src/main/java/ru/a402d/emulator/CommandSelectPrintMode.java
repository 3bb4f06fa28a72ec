/*
 * Sets several text styles from one bit field: bit 0 Font B, bit 3 bold, bit 4 double height, bit
 * 5 double width and bit 7 underline. Each cleared bit resets its style, so the command replaces
 * all earlier settings. For example, 0x38 gives bold text with double height and width.
 */
package ru.a402d.emulator;

class CommandSelectPrintMode extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        byte arg = get_arg(printer);
        printer.commandMessage = "ESC ! [";
        printer.font = 0;
        if ((arg & 1) == 1) {
            printer.font = 1;
            printer.commandMessage += "FontB ";
        }

        printer.bold = (arg & 8) == 8;
        if (printer.bold) printer.commandMessage += "B ";


        if ((arg & 16) == 16) {
            printer.heightMultiple = 2;
            printer.commandMessage += "H2 ";
        } else {
            printer.heightMultiple = 1;
        }

        if ((arg & 32) == 32) {
            printer.widthMultiple = 2;
            printer.commandMessage += "W2 ";
        } else {
            printer.widthMultiple = 1;
        }

        // A byte of 0x80 or more is negative in Java, but masking with 128 still isolates bit 7.
        printer.underline = (arg & 128) == 128;
        if (printer.underline) printer.commandMessage += "U";
        printer.commandMessage += "]";
    }
}
