/*
 * Handles GS L left margin, which applies only when the caret is at line start. A margin above
 * max_dots becomes max_dots minus 12. print_width is then recomputed from both margins and raised
 * to 12 dots when it would be smaller.
 */
package ru.a402d.emulator;

class CommandLeftMargin extends BytesMultiPrinterCommand {
    @Override
    public void apply(Printer printer) {
        super.apply(printer);
        set_length(4);
        setParamPos(2);
        int value;
        value = read32(printer);
        if (printer.caret_x == 0) {
            if (value > printer.max_dots) value = printer.max_dots - 12;
            printer.margin_left = value;
            printer.print_width = printer.max_dots - printer.margin_left - printer.margin_right;
            // For example, with max_dots 384, margin_right 0 and value 380, the width would be 4,
            // so it is raised to 12.
            if (printer.print_width < 12) {
                printer.commandMessage = "[*] print width 12px";
                printer.print_width = 12;
            } else {
                printer.commandMessage = "GS L - left margin:" + value;
            }
        } else {
            printer.commandMessage = "[!] enabled only when processed at the beginning of the line";
        }
    }
}
