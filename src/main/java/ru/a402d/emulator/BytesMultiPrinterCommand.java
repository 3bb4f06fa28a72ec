/*
 * Base for commands whose byte length varies. apply binds the printer and shows an optional
 * message. get_length reports the length given to set_length whenever that length is positive.
 */
package ru.a402d.emulator;

class BytesMultiPrinterCommand extends PrinterCommand {
    Printer printer;
    int length = -1;
    private String mes;

    BytesMultiPrinterCommand() {
        mes = null;
        printer = null;
    }

    BytesMultiPrinterCommand(Printer printer, String s) {
        this.mes = s;
        this.printer = printer;
    }

    @Override
    public int get_length() {
        if (length > 0)
            return length;
        // With no printer bound, the length falls back to 3. Otherwise it is a 32-bit value read
        // from offset 3 plus 5 header bytes, which relies on apply having run first.
        if (printer == null) //Default
            return 3;
        //General ESC!16bits!
        setParamPos(3);
        return 5 + read32(printer);
    }

    void set_length(int i) {
        length = i;
    }

    public void apply(Printer printer) {
        this.printer = printer;
        if (mes != null)
            printer.commandMessage = mes;
    }
}
