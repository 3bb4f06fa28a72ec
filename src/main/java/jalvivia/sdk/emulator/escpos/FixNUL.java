package jalvivia.sdk.emulator.escpos;

/**
 * NUL (0x00) is no command: the byte is skipped.
 */
class FixNUL extends PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
    }
}
