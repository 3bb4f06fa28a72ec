/*
 * Selects a character code page by number. The plain form reads the number at offset 2 and is
 * three bytes long; the isStar form reads it at offset 3 and is four bytes long. Known numbers map
 * to a Java charset name, and any other falls back to cp437 with a warning message. UTF mode is
 * switched off in every case.
 */
package ru.a402d.emulator;

class CommandSelectCodepage extends BytesMultiPrinterCommand {

    /**
     * isStar decides both the length and the parameter offset, so get_length and apply must stay
     * in agreement.
     */
    private boolean isStar;

    CommandSelectCodepage(boolean is_star) {
        this.isStar = is_star;
    }

    @Override
    public int get_length() {
        return isStar ? 4 : 3;
    }

    @Override
    public void apply(Printer printer) {
        printer.utfMode = false;
        setParamPos(isStar ? 3 : 2);
        // The mask keeps the number in 0..255, so a byte such as 0x80 becomes 128 and reaches the
        // default branch rather than a negative value.
        int arg = readByte(printer) & 0xFF;

        // The numbers 1, 8, 10-15, 20-23 and anything above 25 reach the default branch.
        switch (arg) {
            case 0:
                printer.codePageName = "cp437";
                break;
            case 2:
                printer.codePageName = "cp850";
                break;
            case 3:
                printer.codePageName = "cp860";
                break;
            case 4:
                printer.codePageName = "cp863";
                break;
            case 5:
                printer.codePageName = "cp865";
                break;
            case 6:
                printer.codePageName = "cp1251";
                break;
            case 7:
                printer.codePageName = "cp866";
                break;
            case 9:
                printer.codePageName = "cp775";
                break;
            case 16:
                printer.codePageName = "cp1252";
                break;
            case 17:
                printer.codePageName = "cp1253";
                break;
            case 18:
                printer.codePageName = "cp852";
                break;
            case 19:
                printer.codePageName = "cp858";
                break;
            case 24:
                printer.codePageName = "cp737";
                break;
            case 25:
                printer.codePageName = "cp1257";
                break;
            // The fallback sets cp437 and returns before the success message, so the warning
            // message stays.
            default:
                printer.commandMessage = "[!]ESC" + ((isStar) ? " GS" : "") + " t n - Code page #" + arg + " not emulated";
                printer.codePageName = "cp437";
                return;
        }
        printer.commandMessage = "ESC" + ((isStar) ? " GS" : "") + " t " + arg + " - Code page. " + printer.codePageName ;
    }


}
