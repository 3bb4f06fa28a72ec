package ru.a402d.printservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.Printouts;
import ru.a402d.paperang.activity.PdfActivityTest;
import standin.PaperangPrinter;

/** The system side of printing, driven as the print spooler drives a print service. */
@RunWith(RobolectricTestRunner.class)
public class PrnServiceTest {

    /**
     * Filled by onPrintersAdded; discover requires exactly one entry here.
     */
    private final List<PrinterInfo> printers = new ArrayList<>();
    /**
     * states and errors grow together, one entry each per setPrintJobState call, so errors.get(i)
     * is the message (possibly null) that came with states.get(i).
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Read when the service asks for the job's data, so it must be set before job() queues.
     */
    private byte[] document;
    private IPrintService service;

    @Before
    public void bind() throws Exception {
        // setupService runs the service's onCreate; onBind with the SERVICE_INTERFACE action
        // returns the binder a spooler would get.
        PrnService svc = Robolectric.setupService(PrnService.class);
        service = IPrintService.Stub.asInterface(svc.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(new IPrintServiceClient.Stub() {
            @Override public List<PrintJobInfo> getPrintJobInfos() { return Collections.emptyList(); }
            @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return null; }
            // Answering true tells the service that the state change was accepted.
            @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
                states.add(state);
                errors.add(error);
                return true;
            }
            @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
            @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
                // Robolectric's pipe is a file: the whole document is there before the service reads
                try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                    out.write(document);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            @Override public void setProgress(PrintJobId id, float progress) { }
            @Override public void setStatus(PrintJobId id, CharSequence status) { }
            @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
            // Only additions are kept; removals are ignored, so the list counts every printer ever
            // published in this test.
            @Override public void onPrintersAdded(ParceledListSlice list) { printers.addAll(list.getList()); }
            @Override public void onPrintersRemoved(ParceledListSlice list) { }
            @Override public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) { }
        });
        // PrintService hands binder calls to a handler on the main looper, so setClient takes
        // effect only once the looper is idled.
        idle();
        new AppSettings().setSleepAfter(0);
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted messages only when idled, so every binder
        // call below is followed by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PrinterInfo discover() throws Exception {
        // Both discovery calls are posted to the main looper, hence an idle after each before the
        // printer list is read.
        service.createPrinterDiscoverySession();
        idle();
        service.startPrinterDiscovery(null);
        idle();
        assertEquals(1, printers.size());
        return printers.get(0);
    }

    /** Queues a job of a three-page PDF on the published printer with its default attributes. */
    private void queue(PrinterInfo printer) throws Exception {
        document = Files.readAllBytes(PdfActivityTest.makePdf("job.pdf", 3).toPath());
        job(printer, 0);
        // Two recorded states mean the job started and then reached its final state, completed or
        // failed.
        Printouts.waitFor(() -> states.size() > 1);
    }

    /** Queues a job of the document on the printer, in its media size at that index. */
    private PrintJobInfo job(PrinterInfo printer, int size) throws Exception {
        // The job uses the media size at the given index, the first resolution, monochrome and the
        // printer's minimum margins; index 0 is the roll size, as the first test shows.
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setPrinterId(printer.getId());
        job.setState(PrintJobInfo.STATE_QUEUED);
        job.setCopies(1);
        job.setAttributes(new PrintAttributes.Builder()
                .setMediaSize(caps.getMediaSizes().get(size))
                .setResolution(caps.getResolutions().get(0))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(caps.getMinMargins()).build());
        // The same PrintJobInfo is returned so that tests can poll its state as the service moves
        // the job along.
        service.onPrintJobQueued(job);
        return job;
    }

    @Test
    public void publishesPrinterWithRollSizesFromStoredWidth() throws Exception {
        new AppSettings().setDots_per_line(576);
        PrinterInfo printer = discover();
        assertEquals("PRN-PAPERANG", printer.getName());
        // No printer is paired in this test, so the printer is published as unavailable; compare
        // the idle status once pair() is called.
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, printer.getStatus());
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        // 576 dots at 72 dpi = 8000 mils, + 13; the cut sizes add 1000 for the margins
        PrintAttributes.MediaSize roll = caps.getMediaSizes().get(0);
        assertEquals("Paper_Roll", roll.getId());
        assertEquals(9013, roll.getWidthMils());
        assertEquals(roll, caps.getDefaults().getMediaSize());
        // Index 2 is 8013 mils, the roll width without the 1000 added for margins.
        assertEquals(8013, caps.getMediaSizes().get(2).getWidthMils());
        assertEquals(3000, caps.getMediaSizes().get(8).getWidthMils());
    }

    @Test
    public void storedRollSizeIsTheNextDefault() throws Exception {
        // The stored id comes back as the default media size of the next discovery.
        new AppSettings().setPage_size("58mm_Roll");
        assertEquals("58mm_Roll", discover().getCapabilities().getDefaults().getMediaSize().getId());
    }

    @Test
    public void queuedJobPrintsItsPagesAndCompletes() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        PrinterInfo printer = discover();
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        queue(printer);
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
        // each page is trimmed to its bars with 8 blank rows kept above and below: 1 + 2 + 3 bars
        assertEquals(1 + 2 + 3, PdfActivityTest.bands(BitmapFactory.decodeFile(PaperangPrinter.lastPrintout().getPath())));
        // Printing on the roll size stores it as the page size, which
        // storedRollSizeIsTheNextDefault shows becomes the next default.
        assertEquals("Paper_Roll", new AppSettings().get_page_size());
    }

    @Test
    public void jobWithoutPrinterFailsWithTransportMessage() throws Exception {
        // No MAC is stored, so the connection fails and the second state is failed, with the SDK's
        // device_not_paired string as its error.
        queue(discover());
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_FAILED), states);
        assertEquals(RuntimeEnvironment.getApplication().getString(jalvivia.sdk.R.string.device_not_paired), errors.get(1));
    }

    @Test
    public void cancellingAJobLeavesTheOtherJobs() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        PrinterInfo printer = discover();
        document = Files.readAllBytes(PdfActivityTest.makePdf("job.pdf", 1).toPath());
        // Printouts pile up in a static list across tests, so only the growth from this count is
        // checked.
        int before = PaperangPrinter.printouts().size();
        // cancelled before its turn: the job queued after it still prints, it does not
        PrintJobInfo a = job(printer, 0), b = job(printer, 0);
        service.requestCancelPrintJob(a);
        Printouts.waitFor(() -> b.getState() == PrintJobInfo.STATE_COMPLETED);
        assertEquals(PrintJobInfo.STATE_CANCELED, a.getState());
        // Exactly one new printout: b's, not a's.
        assertEquals(before + 1, PaperangPrinter.printouts().size());
        // cancelled while waiting behind another task: the job after it still prints
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor with a task waiting on the latch; if the service's
        // print work runs there, jobs c and d stay queued behind it until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { busy.await(); } catch (InterruptedException e) { }
        });
        PrintJobInfo c = job(printer, 0), d = job(printer, 0);
        // Lets the queued jobs' posted messages run before c is cancelled, so the cancel finds c
        // already waiting.
        idle();
        service.requestCancelPrintJob(c);
        idle();
        busy.countDown();
        Printouts.waitFor(() -> d.getState() == PrintJobInfo.STATE_COMPLETED);
        // Only d adds a printout; the cancelled c is skipped once the executor frees.
        assertEquals(before + 2, PaperangPrinter.printouts().size());
    }

    @Test
    public void notCutSizeKeepsThePageWidth() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        document = Files.readAllBytes(PdfActivityTest.makePdf("job.pdf", 1).toPath());
        // Media size index 2, the width without margins, as checked in the first test.
        job(discover(), 2);
        Printouts.waitFor(() -> states.size() > 1);
        // the page's 50 pt of 200 pt bar stays a quarter of the 384-dot line: nothing cut at the right
        Bitmap out = BitmapFactory.decodeFile(PaperangPrinter.lastPrintout().getPath());
        int y = 0, ink = 0;
        // The pre-increment starts the scan at row 1; it stops at the first row holding any black
        // pixel and keeps that row's count.
        while (ink == 0 && ++y < out.getHeight()) {
            for (int x = 0; x < out.getWidth(); x++) if (out.getPixel(x, y) == Color.BLACK) ink++;
        }
        // 96 is a quarter of the 384-dot line, with 3 dots of tolerance for scaling.
        assertEquals(96, ink, 3);
    }

    @Test
    public void aFailingPageLeavesTheNextPages() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        // first a blank page an inch wide, which the trim cannot crop: an error is printed there
        try (PDDocument d = Loader.loadPDF(Files.readAllBytes(PdfActivityTest.makePdf("job.pdf", 2).toPath()))) {
            // A 72 by 72 pt blank page is put first; the two generated pages follow it.
            d.getPages().insertBefore(new PDPage(new PDRectangle(72, 72)), d.getPage(0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            document = out.toByteArray();
        }
        job(discover(), 0);
        Printouts.waitFor(() -> states.size() > 1);
        // the next pages' bars follow the error's text: 1 + 2 rows of bars at least 100 dots long
        Bitmap out = BitmapFactory.decodeFile(PaperangPrinter.lastPrintout().getPath());
        int bars = 0;
        // Counts each bar once, at its top row: run is the longest prefix-reset streak of black
        // pixels in the row, capped at 100, and was holds the previous row's run. For a bar 10
        // rows tall, only the first row sees run == 100 with was < 100.
        for (int y = 0, run = 0, was = 0; y < out.getHeight(); y++, was = run, run = 0) {
            for (int x = 0; x < out.getWidth() && run < 100; x++) run = out.getPixel(x, y) == Color.BLACK ? run + 1 : 0;
            if (run == 100 && was < 100) bars++;
        }
        // One bar from the first generated page and two from the second; the text of the error
        // over the blank page never makes a 100-dot streak.
        assertEquals(1 + 2, bars);
    }
}
