package jalvivia.sdk.emulator.escpos;

/**
 * 	0x1B 0x4D n
 *  The table below shows the correspondences between the n value and the character fonts.
 *  n    Character font
 *  0    Font A (12 × 24)  **generic**
 *  1    Font B ( 9 × 17)
 *  Font C (8 × 16)	System-dependent
 *  Font MSR (table of logical values) System-dependent
 */
class CommandSelectCharacterFont extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        int font_ = get_arg_norm(epe);
        if (font_ > 1) {
            epe.commandMessage = "[*]Font C and MSR not support";
        } else if (font_ == 1) {
            epe.font = EscPosEmulator.FONT_B;
            epe.commandMessage = "ESC M 1 - Font B";
        } else {
            epe.font = EscPosEmulator.FONT_A;
            epe.commandMessage = "ESC M 0 - Font A";
        }
    }
}
