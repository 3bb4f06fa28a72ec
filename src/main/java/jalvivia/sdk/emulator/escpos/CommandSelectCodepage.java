/*
 * Handles the code page selection command in two layouts: a four-byte form with the parameter at
 * position 3 (isStar), and a three-byte form with it at position 2. Either way it turns off
 * epe.utfMode, maps the parameter n through its own table to a name in epe.codePageName, and
 * writes a status message. Unlisted values fall back to cp437 and return early, so only mapped
 * values reach the closing message.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSelectCodepage extends BytesMultiPrinterCommand {
    /**
     * Chosen at construction, it fixes both the command length and which table applies.
     */
    private final boolean isStar;

    CommandSelectCodepage(boolean isStar) {
        this.isStar = isStar;
    }

    @Override
    public int get_length() {
        return isStar ? 4 : 3;
    }

    @Override
    public void apply(EscPosEmulator epe) {
    	
    	// Any code page selection, even an unsupported one, leaves UTF mode.
    	epe.utfMode = false;
    	
        this.setParamPos(isStar ? 3 : 2); // 1B 1D 74 n
        // The mask keeps values above 127 from going negative in the switch.
        int n = readByte(epe) & 0xFF;
        if (isStar) {
            // The two tables give some numbers different meanings: n 4 is cp858 here but cp863 in
            // the three-byte table, and n 6 is cp860 here but cp1251 there.
            switch (n) {
                case 1:
                    epe.codePageName = "cp437";
                    break;

                case 15:
                    epe.codePageName = "cp737";
                    break;

                case 32:
                    epe.codePageName = "cp1252";
                    break;

                case 34:
                    epe.codePageName = "cp1251";
                    break;

                case 6:
                    epe.codePageName = "cp860";
                    break;

                case 8:
                    epe.codePageName = "cp863";
                    break;

                case 9:
                    epe.codePageName = "cp865";
                    break;

                case 4:
                    epe.codePageName = "cp858";
                    break;

                case 5:
                    epe.codePageName = "cp852";
                    break;

                case 10:
                    epe.codePageName = "cp866";
                    break;

                default:

                    // The warning stays as the final message because the return skips the closing
                    // message.
                    epe.commandMessage = "[!]ESC GS t n - Code page #" + n + " not emulated";
                    epe.codePageName = "cp437";
                    return;

            }


        } else {
            /**
             *  437(U.S.A., Standard Europe)(default)
             *  850(Multilingual)
             *  860(Portuguese)
             *  863( Canadian-French)
             *  865(Nordic)
             *  1252(Windows code page)*1
             *  866(Cyrillic #2)
             *  852(Slavic)
             *  858(Euro)
             */
            switch (n) {
                case 0:
                    epe.codePageName = "cp437";
                    break;
                case 2:
                    epe.codePageName = "cp850";
                    break;
                case 3:
                    epe.codePageName = "cp860";
                    break;
                case 4:
                    epe.codePageName = "cp863";
                    break;
                case 5:
                    epe.codePageName = "cp865";
                    break;
                case 6:
                    epe.codePageName = "cp1251";
                    break;
                case 16:
                    epe.codePageName = "cp1252";
                    break;
                case 7:
                    epe.codePageName = "cp866";
                    break;
                case 18:
                    epe.codePageName = "cp852";
                    break;
                case 19:
                    epe.codePageName = "cp858";
                    break;

                case 17: // cp1253 Greek
                    epe.codePageName = "cp1253";
                    break;

                case 24:
                    epe.codePageName = "cp737";
                    break;
                case 9:
                    epe.codePageName = "cp775";
                    break;
                case 25:
                    epe.codePageName = "cp1257";
                    break;
                default:
                    epe.commandMessage = "[!]ESC t n - Code page #" + n + " not emulated";
                    epe.codePageName = "cp437";
                    return;
            }
        }
        // Example: the three-byte form with n 16 yields "ESC t 16 - Code page : cp1252".
        epe.commandMessage = "ESC" + (isStar ? " GS" : "") + " t " + n + " - Code page : " + epe.codePageName;
    }
}
