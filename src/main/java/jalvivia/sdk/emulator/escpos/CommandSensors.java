/*
 * Handles the ESC c n family: the byte read selects one of three known subcommands, and each of
 * those takes one more byte, so the reported length grows from 3 to 4.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSensors extends BytesMultiPrinterCommand {
    /**
     * get_length returns whatever apply last set; the default branch leaves it unchanged.
     */
    private int length = 3;

    @Override
    public int get_length() {
        return length;
    }

    @Override
    public void apply(EscPosEmulator epe) {
        byte arg = this.readByte(epe);
        switch (arg) {
            case 0x33:
                length = 4;
                epe.commandMessage = "[*]ESC c 3 n - Select paper sensor(s) to output paper-end signals";
                break;
            case 0x34:
                length = 4;
                epe.commandMessage = "[*]ESC c 4 n - Select paper sensor(s) to stop printing";
                break;
            case 0x35:
                length = 4;
                epe.commandMessage = "[*]ESC c 5 n - Enable/disable panel buttons";
                break;
            default:
                epe.commandMessage = "[!]ESC c n - unknown arg:" + arg;
        }
    }
}
