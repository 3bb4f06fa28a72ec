/*
 * Sets epe.justification from the command's normalized argument and records a message naming the
 * chosen alignment.
 */
package jalvivia.sdk.emulator.escpos;

class CommandSelectJustification extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        int justify = get_arg_norm(epe);
        switch (justify) {
            case 1:
                epe.justification = EscPosEmulator.JUSTIFY_CENTER;
                epe.commandMessage = "ESC a 1 - JUSTIFY CENTER";
                break;
            case 2:
                epe.justification = EscPosEmulator.JUSTIFY_RIGHT;
                epe.commandMessage = "ESC a 2 - JUSTIFY RIGHT";
                break;
            // Any value other than 1 or 2, such as 3, falls back to left justification and the
            // message for 0.
            default:
                epe.justification = EscPosEmulator.JUSTIFY_LEFT;
                epe.commandMessage = "ESC a 0 - JUSTIFY LEFT";
        }
    }
}
