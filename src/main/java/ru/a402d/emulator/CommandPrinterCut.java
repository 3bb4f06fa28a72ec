/*
 * Carries one cut with its length, full or partial type, function and feed amount. Function A
 * records a cut at the current output height. Function B first feeds 160 + move blank dots through
 * the line draw buffer, then records the cut 48 dots above the new output end, shifted by move. C
 * and D only set a message.
 */
package ru.a402d.emulator;

import android.graphics.Bitmap;

class CommandPrinterCut extends PrinterCommand {
    static final boolean CUT_FULL = true;
    static final boolean CUT_PART = false;

    static final int FN_A = 1;
    static final int FN_B = 2;
    static final int FN_C = 3;
    static final int FN_D = 4;

    /**
     * get_length returns this value, so the bytes consumed are whatever the creator passed in.
     */
    private int length;
    private boolean cut_type;
    private int fn;
    private int move;
    CommandPrinterCut(int length, boolean cutType, int fn, int move) {
        this.length = length;
        this.cut_type = cutType;
        this.fn = fn;
        this.move = move;
    }


    @Override
    public int get_length() {
        return length;
    }

    @Override
    public void apply(Printer printer) {
        if ((this.fn == FN_C) || (this.fn == FN_D))
            printer.commandMessage = "[-] Cut mode C&D not emulated";
        if (this.fn == FN_A) {
            printer.cut_pos.add(printer.output_height);
            printer.commandMessage = "CUT FN_A " + (this.cut_type ? "FULL" : "PART");
        }
        if (this.fn == FN_B) {
            // feed blank paper before the cut
            LineDrawBufferItem new_item = new LineDrawBufferItem(0, 1, 160+this.move, Bitmap.createBitmap(1, 160+this.move, Bitmap.Config.ARGB_8888));
            printer.lineDrawBuffer.add(new_item);
            printer.lineDrawBuffer.flush_img();
            // For example, output height 1000 plus a 160-dot feed with move 0 gives 1160, and the
            // cut is recorded at 1112.
            printer.cut_pos.add(printer.output_height - 48 + this.move);
            printer.commandMessage = "CUT FN_B " + (this.cut_type ? "FULL" : "PART");
        }

    }
}
