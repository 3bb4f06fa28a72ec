/*
 * Handles GS W print area width, which applies only when the caret is at line start. The width is
 * limited to max_dots minus both margins.
 */
package ru.a402d.emulator;

class CommandPrintWidth extends BytesMultiPrinterCommand {
    @Override
    public void apply(Printer printer) {

        super.apply(printer);
        set_length(4);
        setParamPos(2);
        int width = read32(printer);
        if (printer.caret_x == 0) {
            if (width > (printer.max_dots - printer.margin_left - printer.margin_right))
                width = printer.max_dots - printer.margin_left - printer.margin_right;

            printer.print_width = width;
            // A width below 1 is replaced by 12 dots. For example, with max_dots 384 and no
            // margins, 500 is clamped to 384 and 0 becomes 12.
            if (printer.print_width < 1) {
                printer.commandMessage = "[*] print width 12px";
                printer.print_width = 12;
            } else {
                printer.commandMessage = "GS W - print width:" + width;
            }
        } else {
            printer.commandMessage = "[!] enabled only when processed at the beginning of the line";
        }
    }
}
