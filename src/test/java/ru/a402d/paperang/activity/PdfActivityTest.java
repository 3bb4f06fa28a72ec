package ru.a402d.paperang.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.a402d.paperang.Printouts.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.Printouts;
import ru.a402d.paperang.R;
import standin.PaperangPrinter;
import standin.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    /**
     * A PDF of 200x300 pt pages; page i (from 0) has i + 1 black bars of 50x10 pt, i * 40 + 10 pt
     * from the left, the first 40 pt below the top, 10 pt apart.
     */
    public static File makePdf(String name, int pages) throws Exception {
        // Written to the app's files directory, so tests can hand it to the activity as a file
        // URI.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage p = new PDPage(new PDRectangle(200, 300));
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                    // PDF y runs up from the bottom, so a bar drawn at 250 - k * 20 spans 250..260
                    // for k = 0, i.e. 40..50 pt below the 300 pt top; page 2 gets three bars at x
                    // 90..140 with tops 40, 60 and 80 pt down.
                    for (int k = 0; k <= i; k++) cs.addRect(i * 40 + 10, 250 - k * 20, 50, 10);
                    // One fill paints every rectangle added for the page.
                    cs.fill();
                }
            }
            d.save(f);
        }
        return f;
    }

    private static ActivityController<PdfActivity> open(File pdf) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
        ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class, view).setup();
        // The title starts with "[" only once the counter is set, i.e. once the document has been
        // opened and counted.
        waitFor(() -> c.get().getTitle().toString().startsWith("["));
        // clicks within 800 ms of uptime 0 are dropped as repeats
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    /** The bitmap that the page fragment at the pager's current position shows, once rendered. */
    private static Bitmap shownPage(PdfActivity a) throws InterruptedException {
        ViewPager pager = a.findViewById(R.id.pager);
        Bitmap[] shown = new Bitmap[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // A fragment counts only when its "page" argument is the pager's current item, its
                // view exists and its ImageView already holds a BitmapDrawable; until then waitFor
                // keeps polling.
                if (f.getArguments().getInt("page") == pager.getCurrentItem() && f.getView() != null
                        && ((ImageView) f.getView()).getDrawable() instanceof BitmapDrawable) {
                    shown[0] = ((BitmapDrawable) ((ImageView) f.getView()).getDrawable()).getBitmap();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void opensPdfWithPageCountAndPages() throws Exception {
        try (ActivityController<PdfActivity> c = open(makePdf("three.pdf", 3))) {
            PdfActivity a = c.get();
            // The counter is one-based: the first page is shown as [1/3].
            assertEquals("[1/3] three.pdf", a.getTitle().toString());
            ViewPager pager = a.findViewById(R.id.pager);
            assertEquals(3, pager.getAdapter().getCount());
            Bitmap first = shownPage(a);
            // rendered at three times the page size: the bar of page 1 spans x 30..180, y 120..150
            assertEquals(600, first.getWidth());
            assertEquals(Color.BLACK, first.getPixel(100, 135));
            assertEquals(Color.WHITE, first.getPixel(300, 135));

            pager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[3/3] three.pdf", a.getTitle().toString());
            // The seek bar follows the pager with a zero-based position, so the third page is
            // progress 2.
            assertEquals(2, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
            Bitmap third = shownPage(a);
            // On the third page the bars sit at x 90..140 pt, 270..420 px at three times scale, so
            // x 100 is blank and x 300 is inked at the same height.
            assertEquals(Color.WHITE, third.getPixel(100, 135));
            assertEquals(Color.BLACK, third.getPixel(300, 135));
        }
    }

    @Test
    public void systemPrintHandsTheWholeFileToTheSpooler() throws Exception {
        File pdf = makePdf("sys.pdf", 2);
        try (ActivityController<PdfActivity> c = open(pdf)) {
            PdfActivity a = c.get();
            a.findViewById(R.id.pdfBtnActionService).performClick();
            // Picking the system-service action is stored at once as button action 0.
            assertEquals(0, new AppSettings().getPdfBtnAction());
            a.findViewById(R.id.btnPdfPrint).performClick();
            waitFor(() -> ShadowPrintManager.lastJob() != null && ShadowPrintManager.lastJob().finished);
            ShadowPrintManager.Spooled job = ShadowPrintManager.lastJob();
            assertEquals(null, job.failure);
            assertEquals(2, job.info.getPageCount());
            // The spooled document is byte for byte the source file, so the whole PDF goes
            // unchanged.
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(job.document.toPath()));
        }
    }

    @Test
    public void cropReturnsSmallerImageThatGoesToPrinting() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        try (ActivityController<PdfActivity> c = open(makePdf("crop.pdf", 2))) {
            PdfActivity a = c.get();
            a.findViewById(R.id.pdfBtnActionCrop).performClick();
            a.findViewById(R.id.btnPdfPrint).performClick();
            ShadowActivity sa = shadowOf(a);
            final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // The crop screen is started for result only after the page is rendered in the
            // background; the one-element array carries the found start out of the lambda.
            waitFor(() -> (started[0] = sa.getNextStartedActivityForResult()) != null);
            assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started[0].requestCode);

            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started[0].intent).setup().get();
            ((SeekBar) crop.findViewById(R.id.cropLeft)).setProgress(10);
            ((SeekBar) crop.findViewById(R.id.cropRight)).setProgress(40);
            ((SeekBar) crop.findViewById(R.id.cropBottom)).setProgress(50);
            crop.findViewById(R.id.cropImageDone).performClick();
            assertTrue(crop.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            Intent result = shadowOf(crop).getResultIntent();
            Bitmap cropped = BitmapFactory.decodeFile(result.getData().getPath());
            // the page is rendered at six times 200x300 pt: 1200x1800; 10..40 % by 0..50 %
            assertEquals(360, cropped.getWidth());
            assertEquals(900, cropped.getHeight());
            // In page pixels x 100 is 100 + 120 = 220 px, about 37 pt, inside the bar's 10..60 pt,
            // and y 270 is 45 pt down, inside 40..50 pt.
            assertEquals(Color.BLACK, cropped.getPixel(100, 270));

            // Feeding the crop result back to PdfActivity makes it start PrintService with the
            // cropped file as EXTRA_STREAM.
            sa.receiveResult(started[0].intent, Activity.RESULT_OK, result);
            Intent print = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(result.getData(), print.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(1, bands(printed(print)));
        }
    }

    /** Runs PrintService for the intent the screen started and returns what the printer printed. */
    static Bitmap printed(Intent start) throws InterruptedException {
        assertEquals(PrintService.class.getName(), start.getComponent().getClassName());
        List<File> out = Printouts.print(start);
        // Only the last printout is decoded, the one the job just made.
        return BitmapFactory.decodeFile(out.get(out.size() - 1).getPath());
    }

    /** The number of separate inked bands from top to bottom: one per printed bar. */
    public static int bands(Bitmap b) {
        int bands = 0;
        boolean inked = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean row = false;
            // Only exactly opaque black counts, so grey edge pixels never start a band.
            for (int x = 0; x < b.getWidth() && !row; x++) row = b.getPixel(x, y) == Color.BLACK;
            // A band is counted on each change from a blank row to an inked row; rows inked,
            // inked, blank, inked give 2.
            if (row && !inked) bands++;
            inked = row;
        }
        return bands;
    }

    @Test
    public void printsWholeFileOrCurrentPageOnThePrinter() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        try (ActivityController<PdfActivity> c = open(makePdf("print.pdf", 3))) {
            PdfActivity a = c.get();
            a.findViewById(R.id.pdfBtnActionFile).performClick();
            a.findViewById(R.id.btnPdfPrint).performClick();
            Intent whole = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // pages are trimmed to their bars and follow each other without a gap: 1 + 2 + 3 bars
            // of which two pairs meet across the page joins
            assertEquals(1 + 2 + 3 - 2, bands(printed(whole)));

            ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
            a.findViewById(R.id.pdfBtnActionPage).performClick();
            // Moves the clock a second so the second print click is not taken for a repeat of the
            // first, as in open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            a.findViewById(R.id.btnPdfPrint).performClick();
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The page extra is the zero-based pager position, and the second page's two bars
            // print as two bands.
            assertEquals(1, page.getIntExtra("page", -1));
            assertEquals(2, bands(printed(page)));
        }
    }

    @Test
    public void cropThatCannotRenderThePageSaysSoAndHidesTheWait() throws Exception {
        try (ActivityController<PdfActivity> c = open(makePdf("gone.pdf", 1))) {
            PdfActivity a = c.get();
            shownPage(a);
            // The activity's cached copy in the cache directory exists, as the assert shows;
            // deleting it makes the crop's page render fail.
            assertTrue(new File(a.getCacheDir(), "topreview.pdf").delete());
            a.findViewById(R.id.pdfBtnActionCrop).performClick();
            a.findViewById(R.id.btnPdfPrint).performClick();
            waitFor(() -> a.findViewById(R.id.splash_wait).getVisibility() == View.GONE);
            // Runs the main looper once more so the error toast posted after the wait is hidden
            // gets shown.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error : "));
        }
    }

    @Test
    public void contentLowOnThePagePrintsWithNoBlankTop() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "low.pdf");
        try (PDDocument d = Loader.loadPDF(makePdf("bar.pdf", 1))) {
            // the page is cut to 60 pt around its bar: 40 pt blank above it, 10 pt below
            d.getPage(0).setMediaBox(new PDRectangle(0, 240, 200, 60));
            d.save(pdf);
        }
        // A VIEW with PDF data sent straight to PrintService, with no screen in between.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), PrintService.class);
        Bitmap out = printed(view.setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        // the page is trimmed to its bar, so the printout starts with it
        assertEquals(Color.BLACK, out.getPixel(20, 0));
    }
}
