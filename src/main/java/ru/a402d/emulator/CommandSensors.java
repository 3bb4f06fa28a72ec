/*
 * Handles ESC c subcommands '3', '4' and '5' (0x33 to 0x35) as four-byte commands that only report
 * a message. Any other subcommand keeps the current length and reports an unknown argument.
 */
package ru.a402d.emulator;

class CommandSensors extends BytesMultiPrinterCommand {
    /**
     * This starts at 3 and becomes 4 when apply sees subcommand 3, 4 or 5, so get_length gives the
     * right value only after apply has run.
     */
    private int length = 3;

    @Override
    public int get_length() {
        return length;
    }

    @Override
    public void apply(Printer printer) {
        switch (readByte(printer)) {
            case 0x33: {
                length = 4;
                printer.commandMessage = "[*]ESC c 3 n - Select paper sensor(s) to output paper-end signals";
                break;
            }
            case 0x34: {
                length = 4;
                printer.commandMessage = "[*]ESC c 4 n - Select paper sensor(s) to stop printing";
                break;
            }
            case 0x35: {
                length = 4;
                printer.commandMessage = "[*]ESC c 5 n - Enable/disable panel buttons";
                break;
            }
            default:
                printer.commandMessage = "[!]ESC c n - unknown arg";
        }
    }
}
