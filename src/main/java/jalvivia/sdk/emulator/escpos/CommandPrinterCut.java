package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;

class CommandPrinterCut extends PrinterCommand {
    /**
     * After the cutter mark is aligned with the cutter position,
     * the paper is partially cut. The cutter mark is a line not printed on the paper
     */
    static final boolean CUT_PART = false;

    /**
     * Fully cuts the paper at the point when the last printing operation is completed.
     */
    static final boolean CUT_FULL = true;

    /**
     * After feeding the paper by ((Value specified for m) * (vertical or horizontal motion unit))
     * from the position where the last printing operation is completed,
     * fully cut the paper at the cutting position (cutter-aligned position) or after aligning the cutter with the cutting position
     * (that is, without returning the paper backward).
     * Set feeding speed to a normal speed
     */
    static final int FN_A = 1;

    /**
     * Applies the motions specified for A. And the paper’s exit/entrance is automatically adjusted.
     */
    static final int FN_B = 2;

    /**
     * Performs the paper feed specified by m
     * (the motion varies depending on the macro addition specification;
     * in the case of macro addition, performs paper feed of (m × vertical or horizontal motion unit)). Then cuts the paper.
     */
    static final int FN_C = 3;

    /**
     * Performs the paper feed specified by m
     * (the motion varies depending on the macro addition specification;
     * in the case of macro addition, performs paper feed of (m × vertical or horizontal motion unit)) from the point when the immediately preceding operation is completed,
     * moves the paper to the cutting position (cutter-aligned position), and then cuts the paper.
     */
    static final int FN_D = 4;

    private final int length;
    private final boolean cut_type;
    private final int fn;
    private final int move;

    CommandPrinterCut(int length, boolean cut_type, int fn, int move) {
        this.length = length;
        this.cut_type = cut_type;
        this.fn = fn;
        this.move = move;
    }

    @Override
    public void apply(EscPosEmulator epe) {
        if (this.fn == FN_C || this.fn == FN_D) {
            epe.commandMessage = "[-] Cut mode C&D not emulated";
        }
        if (this.fn == FN_A) {
            epe.cut_pos.add(epe.output_height);
            epe.commandMessage = "CUT FN_A " + (this.cut_type ? "FULL" : "PART");
        }
        if (this.fn == FN_B) {
            LineDrawBufferItem oerBfr = new LineDrawBufferItem(
                    0,
                    1,
                    160 + this.move,
                    Bitmap.createBitmap(1, 200 + this.move, Bitmap.Config.ARGB_8888));
            epe.lineDrawBuffer.add(oerBfr);
            epe.lineDrawBuffer.flush_img();
            epe.cut_pos.add(epe.output_height - 26);
            epe.commandMessage = "CUT FN_B " + ((this.cut_type) ? "FULL" : "PART");
        }
    }

    @Override
    public int get_length() {
        return this.length;
    }
}
