/*
 * Collects the bitmaps of one printed line and composes them into a single row image on flush. add
 * places items and wraps to a new line when the caret passes print_width. get_bmp aligns items by
 * baseline and applies justification and the left margin. flush_img writes the row into the
 * memory-mapped output file after the rows already there, advances output_height and resets the
 * line. The buffer shares caret_x, output_height and commandMessage with the emulator.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class LineDrawBuffer {
    private ArrayList<LineDrawBufferItem> items;
    private int width;
    public int height;
    private int baseLine;
    int last_height;
    private EscPosEmulator printer;

    LineDrawBuffer(EscPosEmulator printer) {
        items = new ArrayList<LineDrawBufferItem>();
        width = 0;
        height = 0;
        baseLine = 0;
        last_height = 0;
        this.printer = printer;
    }

    public void flush_img() {
        Bitmap orgImage;

        try {
            orgImage = get_bmp();

            if (printer.upsideDown) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                orgImage = Bitmap.createBitmap(orgImage, 0, 0, orgImage.getWidth(), orgImage.getHeight(), matrix, true);
            }

            // The mapped window starts at rowBytes * output_height, right after the rows already
            // written, and covers height rows; get_bmp has just set height to the bitmap's height.
            // Every row is max_dots wide, so the row stride matches earlier lines.
            orgImage.copyPixelsToBuffer(printer.randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, orgImage.getRowBytes() * printer.output_height, orgImage.getRowBytes() * height));
            printer.output_height += orgImage.getHeight();
            last_height = orgImage.getHeight();
        } catch (Exception e) {
            if (printer.commandMessage == null) printer.commandMessage = "";
            printer.commandMessage += "[!] " + e.getMessage();
        }

        items.clear();
        printer.caret_x = 0;
        this.height = 0;
        baseLine = 0;
        width = 0;
    }

    void add(LineDrawBufferItem item) {
        printer.caret_x += item.width;
        // A line wraps only if the item itself fits on a line, so an over-wide item stays put.
        // E.g. print_width 384, caret 370, item 20: the caret reaches 390 > 384, so the line is
        // flushed and the item starts at offset 0 with caret 20.
        if (printer.caret_x > printer.print_width && item.width < printer.print_width) {
            flush_img();
            item.offset = 0;
            printer.caret_x = item.width;
        }

        items.add(item);

        // Width is the right edge of the latest item and feeds the centre and right justification
        // in get_bmp.
        width = item.offset + item.width;
        height = Math.max(height, item.height);
        baseLine = Math.max(baseLine, item.baseLine);
    }

    private Bitmap get_bmp() {

        int mh = this.height;
        // An empty line still produces a blank row of lineHeight.
        if (this.height < 1) mh = printer.lineHeight;


        Bitmap bt = Bitmap.createBitmap(printer.max_dots, mh,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bt);
        bt.eraseColor(Color.WHITE);
        Paint paint = new Paint();

        int delta = 0;

        if (printer.justification == EscPosEmulator.JUSTIFY_CENTER) {
            // E.g. print_width 384 and line width 200 give delta = 92 - 1 = 91.
            delta = (printer.print_width - printer.lineDrawBuffer.width) / 2 - 1;
        }
        if (printer.justification == EscPosEmulator.JUSTIFY_RIGHT) {
            delta = printer.print_width - printer.lineDrawBuffer.width;
        }

        if (delta < 0) {
            delta = 0;
        }


        for (LineDrawBufferItem item : items) {
            int xo = item.offset + delta + printer.margin_left;
            // Items are aligned on a shared baseline. With line height 24 and baseLine 6, an item
            // 16 high with baseLine 0 lands at 24 - 16 - 6 + 0 = 2; the result is then clamped
            // into the bitmap.
            int yo = this.height - item.height - this.baseLine + item.baseLine;
            if (yo + item.height > mh) {
                yo = mh - item.height;
            }
            if (yo < 0) yo = 0;
            canvas.drawBitmap(item.bitmap, xo, yo, paint);
        }
        this.height = mh;
        return bt;
    }

    /**
     * Drops pending items without writing them; unlike flush_img, it leaves caret_x and
     * output_height unchanged.
     */
    public void clear() {
        items.clear();
        this.height = 0;
        baseLine = 0;
        width = 0;
    }
}
