/*
 * Parses GS V paper cut commands. The function byte at offset 2 selects a full or partial cut with
 * function A, B, C or D, and it also fixes the command length: 3 for A, and 4 for the others,
 * which carry one more unsigned byte as the feed amount. The work is then handed to a
 * CommandPrinterCut built from those values. Unknown functions only set a message.
 */
package jalvivia.sdk.emulator.escpos;

class CommandGs_V_cut extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator printer) {

        super.apply(printer);

        setParamPos(2);
        // Function A accepts both the binary values 0 and 1 and the ASCII digits '0' and '1' (0x30
        // and 0x31).
        char function = (char) readByte(printer);
        CommandPrinterCut resCmd;
        switch (function) {
            case 0x00:
            case 0x30: {
                //Function A: full cut
                set_length(3);
                resCmd = new CommandPrinterCut(3, CommandPrinterCut.CUT_FULL, CommandPrinterCut.FN_A, 0);
                break;
            }
            case 0x01:
            case 0x31: {
                //Function A: partial cut
                set_length(3);
                resCmd = new CommandPrinterCut(3, CommandPrinterCut.CUT_PART, CommandPrinterCut.FN_A, 0);
                break;
            }
            case 0x41: {
                //Function B: feed and full cut
                set_length(4);
                // The extra byte is masked to 0..255, so a feed byte of 0xC8 becomes 200 rather
                // than -56.
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_FULL, CommandPrinterCut.FN_B, readByte(printer) & 0xFF);
                break;
            }
            case 0x42: {
                //Function B: feed and partial cut
                set_length(4);
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_PART, CommandPrinterCut.FN_B, readByte(printer) & 0xFF);
                break;
            }
            case 0x61: {
                //Function C: full cut
                set_length(4);
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_FULL, CommandPrinterCut.FN_C, readByte(printer) & 0xFF);
                break;
            }
            case 0x67: {
                //Function D: full cut
                set_length(4);
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_FULL, CommandPrinterCut.FN_D, readByte(printer) & 0xFF);
                break;
            }
            case 0x68: {
                //Function D: partial cut
                set_length(4);
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_PART, CommandPrinterCut.FN_D, readByte(printer) & 0xFF);
                break;
            }
            case 0x62: {
                //Function C: partial cut
                set_length(4);
                resCmd = new CommandPrinterCut(4, CommandPrinterCut.CUT_PART, CommandPrinterCut.FN_C, readByte(printer) & 0xFF);
                break;
            }
            // A length of 2 consumes only GS V and leaves the unrecognized function byte
            // unconsumed by this command.
            default: {
                printer.commandMessage = "[!]GS V unknown fn";
                set_length(2);
                return;
            }
        }
        // The built command receives the same length set here, so both objects agree on how many
        // bytes the cut consumes.
        resCmd.apply(printer);

    }
}
