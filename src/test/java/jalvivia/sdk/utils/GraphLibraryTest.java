/*
 * Checks GraphLibrary.dithering, which turns an array of ARGB pixels into one byte per pixel, 1
 * for a dot and 0 for none. It is tested first on a small fixed set of colours with filter 0, then
 * with every graph mode that AppSettings lists, on flat grey images going from light to dark.
 */
package jalvivia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.a402d.paperang.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class GraphLibraryTest {

    @Test
    public void thresholdDotsOnlyDarkPixels() {
        int[] px = {Color.BLACK, Color.WHITE, Color.rgb(100, 100, 100), Color.rgb(200, 200, 200), Color.RED, Color.YELLOW, Color.TRANSPARENT, Color.DKGRAY};
        // The arguments are height 2 and then width 4, the same order as h, w below. Black, grey
        // 100, red and dark grey give dots; white, grey 200, yellow and transparent give none.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 1, 0, 0, 1}, GraphLibrary.dithering(px, 2, 4, 0, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void everyFilterGivesDotsAndDarkerGivesMore() {
        int w = 32, h = 32;
        // Each index of the mode list is used as the filter number, so every listed mode is
        // covered.
        for (int filter = 0; filter < AppSettings.getGraphModeList().size(); filter++) {
            int last = -1;
            // The levels run from light to dark, so the dot count must never fall. On the first
            // level last is -1, so that check always passes there.
            for (int level : new int[]{220, 160, 90, 30}) {
                int[] px = new int[w * h];
                Arrays.fill(px, Color.rgb(level, level, level));
                byte[] dots = GraphLibrary.dithering(px, h, w, filter, RuntimeEnvironment.getApplication());
                assertEquals(w * h, dots.length);
                int n = 0;
                for (byte d : dots) {
                    assertTrue(d == 0 || d == 1);
                    n += d;
                }
                assertTrue("filter " + filter + " level " + level, n >= last);
                // Only filter 0 may give equal counts at two levels; every other filter must add
                // dots as the grey darkens.
                if (filter != 0) assertTrue("filter " + filter + " level " + level, n > last);
                last = n;
            }
        }
    }
}
