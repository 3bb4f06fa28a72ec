/*
 * Placeholder command that consumes the byte count given at construction. When built with a
 * message, it shows it as the command message and does nothing else.
 */
package jalvivia.sdk.emulator.escpos;

public class CommandDummy extends BytesMultiPrinterCommand {

    int lenght;
    String mes = null;

    public CommandDummy(int l, String s) {
        this.lenght = l;
        this.mes = s;
    }

    public CommandDummy(int l) {
        this.lenght = l;
    }

    @Override
    public int get_length() {
        return lenght;
    }

    @Override
    public void apply(EscPosEmulator printer) {
        if (mes != null)
            printer.commandMessage = mes;
    }
}
