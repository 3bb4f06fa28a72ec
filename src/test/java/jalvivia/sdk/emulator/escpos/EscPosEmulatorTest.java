package jalvivia.sdk.emulator.escpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.channels.FileChannel;

@RunWith(RobolectricTestRunner.class)
public class EscPosEmulatorTest {
    private static final int ESC = 0x1b, GS = 0x1d, LF = 0x0a;

    private static EscPosEmulator emulator(int width, int... input) throws Exception {
        byte[] bytes = new byte[input.length];
        for (int i = 0; i < input.length; i++) bytes[i] = (byte) input[i];
        return new EscPosEmulator(RuntimeEnvironment.getApplication(), bytes, "cp437", width);
    }

    /** The command loop of the network printer's VIRTUAL mode. */
    private static EscPosEmulator run(EscPosEmulator epe) {
        while (!epe.isEnd()) {
            epe.commandMessage = null;
            PrinterCommand pc = epe.getCommand();
            pc.apply(epe);
            epe.input_pointer += pc.get_length();
        }
        return epe;
    }

    private static Bitmap output(EscPosEmulator epe) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(epe.max_dots, epe.output_height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(epe.randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, (long) bmp.getRowBytes() * bmp.getHeight()));
        return bmp;
    }

    private static boolean dot(Bitmap b, int x, int y) {
        return b.getPixel(x, y) == Color.BLACK;
    }

    /** Leftmost and rightmost black column of row y, or -1. */
    private static int[] span(Bitmap b, int y) {
        int l = -1, r = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            if (dot(b, x, y)) {
                if (l < 0) l = x;
                r = x;
            }
        }
        return new int[]{l, r};
    }

    @Test
    public void rasterGsV0GivesExactlyTheDots() throws Exception {
        int[] rows = {0x81, 0x00, 0x00, 0xff, 0x3c, 0x01};
        EscPosEmulator epe = run(emulator(64, GS, 'v', '0', 0, 2, 0, 3, 0, rows[0], rows[1], rows[2], rows[3], rows[4], rows[5]));
        assertEquals("GSv0 w:16 h:3", epe.commandMessage);
        assertEquals(3, epe.output_height);
        Bitmap out = output(epe);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 64; x++) {
                boolean want = x < 16 && (rows[y * 2 + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals("x" + x + " y" + y, want, dot(out, x, y));
            }
        }
    }

    @Test
    public void textSizesMoveCaretAndLineHeight() throws Exception {
        EscPosEmulator epe = run(emulator(384, 'A', 'B'));
        assertEquals(24, epe.caret_x);
        assertEquals(32, epe.lineDrawBuffer.height);

        // ESC ! 0x30: double width and height
        epe = run(emulator(384, ESC, '!', 0x30, 'A'));
        assertEquals(24, epe.caret_x);
        assertEquals(64, epe.lineDrawBuffer.height);

        // GS ! 0x21: width x3, height x2; ESC ! 1 then selects font B (9x22) at normal size
        epe = run(emulator(384, GS, '!', 0x21, 'A', ESC, '!', 1, 'A'));
        assertEquals(36 + 9, epe.caret_x);
        assertEquals(64, epe.lineDrawBuffer.height);
        // flushing (what LF does) prints the line at the tallest cell's height and returns the caret
        epe.lineDrawBuffer.flush_img();
        assertEquals(64, epe.output_height);
        assertEquals(0, epe.caret_x);
    }

    @Test
    public void justificationPlacesTheLine() throws Exception {
        Bitmap out = output(run(emulator(384, 'A', LF, ESC, 'a', 1, 'A', LF, ESC, 'a', '2', 'A', LF)));
        assertEquals(96, out.getHeight());
        int left = span(out, 16)[0];
        assertTrue(left >= 0 && left < 12);
        assertEquals((384 - 12) / 2 - 1, span(out, 32 + 16)[0] - left);
        assertEquals(384 - 12, span(out, 64 + 16)[0] - left);
    }

    @Test
    public void barcodeAndQrGiveBarsAndModules() throws Exception {
        // GS w 2, GS h 50, GS k 73 (CODE128, length form)
        EscPosEmulator epe = run(emulator(384, GS, 'w', 2, GS, 'h', 50, GS, 'k', 73, 5, '1', '2', '3', '4', '5'));
        assertEquals("BarCode CODE128: 12345", epe.commandMessage);
        Bitmap out = output(epe);
        assertEquals(50, out.getHeight());
        int edges = 0;
        for (int x = 1; x < 384; x++) {
            if (dot(out, x, 25) != dot(out, x - 1, 25)) edges++;
        }
        assertTrue("edges " + edges, edges > 20);

        // GS ( k: module size 4, store "HELLO", print
        epe = run(emulator(384,
                GS, '(', 'k', 3, 0, 49, 67, 4,
                GS, '(', 'k', 8, 0, 49, 80, 48, 'H', 'E', 'L', 'L', 'O',
                GS, '(', 'k', 3, 0, 49, 81, 48));
        assertEquals("GS(k QrCode:fn=181-Print 84 x 84 : HELLO", epe.commandMessage);
        out = output(epe);
        assertEquals(84, out.getHeight());
        // finder pattern: dark outer ring, light second ring, dark centre (modules of 4 dots)
        assertTrue(dot(out, 1, 1) && !dot(out, 5, 5) && dot(out, 13, 13));
        assertTrue(!dot(out, 4 * 7 + 1, 1));
    }

    @Test
    public void unknownCommandIsSkippedWithItsMessage() throws Exception {
        EscPosEmulator epe = emulator(384, GS, 0x01, 0, 'A');
        PrinterCommand pc = epe.getCommand();
        pc.apply(epe);
        assertEquals("[!] Unknown GS command", epe.commandMessage);
        assertEquals(2, pc.get_length());
        epe.input_pointer += 2;
        run(epe);
        assertEquals(12, epe.caret_x);
    }

    @Test
    public void settingCommandsTakeEffect() throws Exception {
        // ESC M '1': font B in its ASCII-digit form
        assertEquals(9, run(emulator(384, ESC, 'M', '1', 'A')).caret_x);
        // ESC d '0' feeds no lines, as ESC d 0 does
        assertEquals(run(emulator(384, ESC, 'd', 0)).output_height, run(emulator(384, ESC, 'd', '0')).output_height);
        // ESC @ turns off the reverse printing of ESC B 1
        assertFalse(run(emulator(384, ESC, 'B', 1, ESC, '@')).inverseColor);
        assertTrue(run(emulator(384, ESC, '9', 1)).utfMode);
        // a TAB at a stop goes on to the next stop
        assertEquals(192 + 12, run(emulator(384, 0x09, 0x09, 'A')).caret_x);
        // ESC D sets the stops anew: past the last one (or with none) a TAB does nothing
        assertEquals(24, run(emulator(384, ESC, 'D', 1, 0, 0x09, 0x09, 'A')).caret_x);
        assertEquals(24, run(emulator(384, ESC, 'D', 0, 'A', 0x09, 'B')).caret_x);
    }

    @Test
    public void commandsWithDataAreSkippedWhole() throws Exception {
        // ESC & y=3 from 'A' to 'B': width 1 and 3 data bytes each, then the text
        EscPosEmulator epe = emulator(384, ESC, '&', 3, 'A', 'B', 1, 'x', 'x', 'x', 1, 'x', 'x', 'x', 'A');
        PrinterCommand pc = epe.getCommand();
        pc.apply(epe);
        assertEquals(13, pc.get_length());
        // ESC GS ) U pL pH fn m: UTF-8 on
        epe = emulator(384, ESC, GS, ')', 'U', 2, 0, 0x30, 1);
        pc = epe.getCommand();
        pc.apply(epe);
        assertEquals(8, pc.get_length());
    }

    @Test
    public void barcodeTextIsPrintedWhole() throws Exception {
        // GS w 1, GS h 1 (12 dots), GS H 2 (text below), CODE128 of 33 digits: the 33rd digit
        // wraps to a second text row at the left edge
        int[] in = {GS, 'w', 1, GS, 'h', 1, GS, 'H', 2, GS, 'k', 73, 33};
        in = java.util.Arrays.copyOf(in, in.length + 33);
        java.util.Arrays.fill(in, 13, in.length, '1');
        Bitmap out = output(run(emulator(384, in)));
        boolean inked = false;
        for (int y = out.getHeight() - 37; y < out.getHeight() - 5; y++) {
            for (int x = 0; x < 12; x++) inked |= dot(out, x, y);
        }
        assertTrue(inked);

        // a code page character in the text
        EscPosEmulator epe = run(emulator(384, GS, 'H', 2, GS, 'k', 73, 2, 'A', 0x82));
        assertEquals("BarCode CODE128: A\u00e9", epe.commandMessage);
        assertTrue(epe.output_height > 0);

        // a code page that no charset has is reported, and nothing is drawn
        epe = emulator(384, GS, 'k', 73, 3, 'A', 'B', 'C');
        epe.codePageName = "cp-none";
        run(epe);
        assertTrue(epe.commandMessage, epe.commandMessage.startsWith("Code val. Error"));
        assertEquals(0, epe.output_height);
    }

    @Test
    public void blankCharacterIsDrawn() {
        assertTrue(Helper.drawChar(" ", 0, false).getWidth() > 0);
    }
}
