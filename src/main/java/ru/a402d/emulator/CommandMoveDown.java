/*
 * Feeds paper by n dots. The current line is flushed first if it has content, then only the part
 * of n beyond last_height is added as blank space, and the caret returns to line start.
 */
package ru.a402d.emulator;

class CommandMoveDown extends Bytes3PrinterCommand {
    @Override
    public void apply(Printer printer) {
        int cut_offset = printer.lineDrawBuffer.height;
        int amount = get_arg(printer) & 0xFF;
        // The byte after ESC selects the label: 0x4A shows J, and anything else shows I.
        printer.commandMessage = "[*]ESC " + (printer.input[printer.input_pointer + 1] == 0x4A ? "J" : "I") + " n - Move down:" + amount;
        if (printer.caret_x > 0 && cut_offset > 0)
            printer.lineDrawBuffer.flush_img();
        // For example, n = 40 after a 32-dot line adds 8 blank dots, while n of 32 or less adds
        // none.
        if (amount > printer.lineDrawBuffer.last_height) {
            printer.lineDrawBuffer.height = amount - printer.lineDrawBuffer.last_height;
            printer.lineDrawBuffer.flush_img();
        }
        printer.caret_x = 0;
    }
}
