/*
 * Feeds the paper down by n dots. A partly filled line is flushed first. If n exceeds
 * lineDrawBuffer.last_height, a further flush of the difference follows. The caret then returns to
 * column 0.
 */
package jalvivia.sdk.emulator.escpos;

/**
 * ESC J n
 * ESC I n
 */
class CommandMoveDown extends Bytes3PrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        int last_height = epe.lineDrawBuffer.height;
        int move = get_arg(epe) & 0xFF;
        epe.commandMessage = "[*]ESC " + (epe.input[epe.input_pointer + 1] == 0x4A ? "J" : "I") + " n - Move down:" + move;
        if (epe.caret_x > 0 && last_height > 0) {
            epe.lineDrawBuffer.flush_img();
        }
        if (move > epe.lineDrawBuffer.last_height) {
            // Example: n 30 with last_height 24 flushes 6 more dots, while n 20 adds nothing.
            epe.lineDrawBuffer.height = move - epe.lineDrawBuffer.last_height;
            epe.lineDrawBuffer.flush_img();
        }
        epe.caret_x = 0;
    }
}
