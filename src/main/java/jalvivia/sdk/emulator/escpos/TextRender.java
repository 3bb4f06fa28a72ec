/*
 * Draws a string onto a canvas as fixed-size bitmap glyphs. The text is encoded in the given
 * charset, and each resulting byte is looked up in BitmapFont and drawn at a cursor. The cursor
 * wraps to a new row whenever the next glyph would overrun the canvas width. Font type 1 uses 9x22
 * cells; any other value uses 12x32.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;

class TextRender {

    private Canvas canvas;
    private Paint paint;
    private String encode;
    private int char_w;
    private int char_h;
    private EscPosEmulator printer;

    TextRender(Canvas c, int fontType, String encode, EscPosEmulator printer) {
        this.paint = new Paint();
        this.paint.setColor(Color.BLACK);

        this.canvas = c;
        this.encode = encode;
        this.printer = printer;

        if (fontType == 1) {
            char_w = 9;
            char_h = 22;
        } else {
            char_w = 12;
            char_h = 32;
        }
    }

    void render(String text, int yPos) {
        int txt_len = text.length();
        int can_width = canvas.getWidth();

        try {
            byte[] text_bytes = text.getBytes(encode);
            // start beyond the canvas so the first character begins a new line
            int xPos = 32575;
            // One row is subtracted here because the first byte always wraps, which adds char_h
            // back, so the first row lands at yPos.
            yPos = yPos - char_h;
            for (byte cur_byte : text_bytes) {
                if (xPos + char_w > can_width) {
                    yPos += char_h;
                    // Rows are centred only when the whole string fits on one line, judged by
                    // character count. For example, 20 characters 12 wide on a 384-wide canvas
                    // start at (384-240)/2 = 72; longer text starts every row at 0.
                    if ((char_w * txt_len) > can_width) {
                        xPos = 0;
                    } else {
                        xPos = (can_width - (char_w * txt_len)) / 2;
                    }

                }

                Bitmap bitmapFrame = Bitmap.createBitmap(char_w, char_h, Bitmap.Config.ARGB_8888);
                bitmapFrame.eraseColor(0);
                // The font index comes from the cell width: 9 means font 1, anything else font 0.
                int[] pixels = BitmapFont.getPixels(cur_byte & 0xFF, printer, char_w == 9 ? 1 : 0);
                bitmapFrame.setPixels(pixels, 0, char_w, 0, 0, char_w, char_h);
                canvas.drawBitmap(bitmapFrame, xPos, yPos, paint);
                xPos += char_w;
            }
        } catch (UnsupportedEncodingException e) {
            // With an unknown charset nothing is drawn and only the stack trace is printed.
            e.printStackTrace();
        }
    }


}
