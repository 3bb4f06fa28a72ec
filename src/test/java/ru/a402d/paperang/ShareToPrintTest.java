/*
 * Shares text and PNG images into PrintActivity under Robolectric and checks that the activity
 * answers with a PrintService start, then runs that job through Printouts.print and compares the
 * printed rows with rows made from the same text or bitmaps. share builds the activity and hands
 * back the service intent, png writes a bitmap to the files directory as a file URI for
 * EXTRA_STREAM, and tempFiles lists cache files with the job's temp prefix so a test can check
 * they were removed. Tests that expect a printout call Printouts.usePrinter first; the no-printer
 * test sets a MAC only midway.
 */
package ru.a402d.paperang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.a402d.paperang.Printouts.pattern;
import static ru.a402d.paperang.Printouts.print;
import static ru.a402d.paperang.Printouts.rows;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.a402d.paperang.activity.ErrorActivity;
import ru.a402d.paperang.activity.PrintActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareToPrintTest {
    /**
     * One application for the whole test: its files and cache directories hold the shared files,
     * and its shadow records the services and activities started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Shares the intent to PrintActivity; the service start it makes. */
    private Intent share(Intent intent) {
        Robolectric.buildActivity(PrintActivity.class, intent).create();
        // Only create() is run, so the service start read here is the one the activity makes while
        // creating; if it starts none, the null result fails the test on the next line.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PrintService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private Uri png(String name, Bitmap b) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG at quality 100 is lossless, so decoding the file gives back the bitmap's exact
            // pixels and rows(a, 8) can be compared byte for byte with the printout.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static List<String> tempFiles(File dir) {
        List<String> t = new ArrayList<>();
        for (String n : dir.list()) if (n.startsWith("jalvivia_temp_")) t.add(n);
        return t;
    }

    @Test
    public void sharedTextPrintsThatText() throws Exception {
        Printouts.usePrinter();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello, printer");
        List<File> out = print(share(send));
        assertEquals(1, out.size());
        byte[] want = Printouts.textRows("Hello, printer\n");
        // LINE is the byte length of one printed row, so want.length / LINE is the row count; the
        // check keeps the comparison from passing on a blank or near-empty rendering.
        assertTrue(want.length > 10 * Printouts.LINE);
        assertArrayEquals(want, rows(out.get(0), want.length / Printouts.LINE));
    }

    @Test
    public void sharedImagesPrintTheirDots() throws Exception {
        Printouts.usePrinter();
        Bitmap a = pattern(8, 1), b = pattern(12, 2);
        Uri ua = png("a.png", a), ub = png("b.png", b);

        List<File> one = print(share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, ua)));
        assertArrayEquals(rows(a, 8), rows(one.get(0), 8));

        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(ua, ub)));
        List<File> two = print(share(multiple));
        // A multiple share makes a single printout, not one per image.
        assertEquals(1, two.size());
        byte[] both = rows(two.get(0), 20);
        // The two images follow each other with no gap: a fills rows 0..8, so its bytes are
        // 0..8*LINE, and b's 12 rows take 8*LINE..20*LINE.
        assertArrayEquals(rows(a, 8), Arrays.copyOfRange(both, 0, 8 * Printouts.LINE));
        assertArrayEquals(rows(b, 12), Arrays.copyOfRange(both, 8 * Printouts.LINE, 20 * Printouts.LINE));
        // the cache copies made for the job are gone
        assertEquals(new ArrayList<String>(), tempFiles(app.getCacheDir()));
    }

    @Test
    public void noPrinterOrAnUnreachableOneSendsNothing() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "lost");
        Uri image = png("lost.png", pattern(8, 3));
        // No MAC is stored yet, so the image share prints nothing and the user is told to set up
        // the printer.
        assertEquals(0, print(share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image))).size());
        assertEquals("Setup your printer first", ShadowToast.getTextOfLatestToast());
        // the share's cache copy is gone with the job
        assertEquals(new ArrayList<String>(), tempFiles(app.getCacheDir()));

        new AppSettings().setMac("11:22:33:44:55:66");
        // A copy of the text share sent straight to PrintService, skipping PrintActivity, with a
        // MAC no printer answers.
        assertEquals(0, print(new Intent(send).setClass(app, PrintService.class)).size());
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(error.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);
    }

    @Test
    public void shareThatPrintsNothingFeedsNoPaper() throws Exception {
        Printouts.usePrinter();
        // Text of only spaces prints no file at all.
        assertEquals(0, print(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "))).size());
    }
}
