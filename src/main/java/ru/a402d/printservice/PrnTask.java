/*
 * Runs one print job off the main thread. It renders each page of a spooled PDF with PdfRenderer,
 * trims the white margins, and sends the image to a Paperang driver over a Bluetooth transport.
 * The constructor fixes the job settings and the orientation. doInBackground connects, loops over
 * copies and pages while reporting staged progress through the service callback, then disconnects.
 * onPostExecute turns the returned string into complete or fail on the PrintJob. The string "ok"
 * marks success for the connect result, the loop guards and onPostExecute; any other value is an
 * error message.
 */
package ru.a402d.printservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.printservice.PrintJob;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.api.attributes.AttributesString;
import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.transport.Bt;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;

class PrnTask extends AsyncTask<Void, Void, String> {

    private final File file;
    private final PrintJob printJob;
    private final int copies;
    /**
     * Dots per inch across and down. PdfRenderer page sizes are in points, so bitmap sizes scale
     * by density / 72.
     */
    private final int density_w;
    private final int density_h;
    /**
     * A PrintAttributes color mode; monochrome forces graphic filter 0 in doInBackground.
     */
    private final int color;
    private final AppSettings settings = new AppSettings();
    private final boolean isPortrait;
    /**
     * Held weakly so the task does not keep the service reachable. doInBackground dereferences it
     * once and uses it for the driver context and for every progress report.
     */
    private final WeakReference<PrnService> weak_callback;
    /**
     * Matched by substring: a "not_cut" suffix turns off side trimming, "Roll" turns on top and
     * bottom trimming, and "square" or "photo" selects the 270 degree landscape rotation.
     */
    private final String page_size;

    /**
     * Status shared by doInBackground and onPostExecute. It starts as "ok" so the loop guards pass
     * until a step replaces it.
     */
    private String result = "ok";

    PrnTask(final File file, final PrintJob printJob, final int copies, final PrnService callback,
            final int w,
            final int h, final int paper_w, final int paper_h, final int color, String page_size) {
        super();
        this.color = color;
        this.weak_callback = new WeakReference<>(callback);
        this.file = file;
        this.printJob = printJob;
        this.copies = copies;
        this.density_w = w;
        this.density_h = h;
        PrintAttributes.MediaSize m = this.printJob.getInfo().getAttributes().getMediaSize();
        // A missing media size counts as portrait, so there is no rotation and no extra landscape
        // paper scroll.
        isPortrait = m == null || m.isPortrait();
        this.page_size = page_size;
    }


    @Override
    protected String doInBackground(final Void... params) {

        // set Image settings
        AttributesImage attributesImage = new AttributesImage();
        attributesImage.setGraphicFilter(settings.getGraphics_mode_bmp());


        // Color jobs never keep filter 0, because a 0 from settings becomes 1. Monochrome jobs
        // below always end with filter 0.
        if (attributesImage.getGraphicFilter() == 0) {
            attributesImage.setGraphicFilter(1); //ну вот не может он без этого
        }

        if (color == PrintAttributes.COLOR_MODE_MONOCHROME) {
            attributesImage.setGraphicFilter(0);
        }

        PrnService callback = weak_callback.get();


        // ini PaperangDriver
        final PaperangDriver driver = new PaperangDriver(settings.defaultPaperangProfile(), callback.getApplicationContext());

        // bluetooth transport
        Bt btPort = new Bt();
        btPort.setConnectParam(settings.get_mac());
        btPort.injectDriver(driver);

        PdfRenderer renderer = null;

        try {
            renderer = new PdfRenderer(
                    ParcelFileDescriptor.open(
                            this.file, ParcelFileDescriptor.MODE_READ_ONLY));

            // The PDF is opened before connecting, so an unreadable file fails before any
            // Bluetooth work. A connect result other than "ok" is returned as it is, and the
            // finally block still closes the renderer.
            if (!"ok".equals(result = driver.connectPrinter(btPort))) {
                return result;
            }


            int additionalShift = 1;
            int in_page = 0;
            int page_count = renderer.getPageCount();
            // Progress denominator; for example, 2 copies of a 3 page PDF give 6.
            int total_pages = copies * page_count;

            // At 72 dpi the page is rendered three times larger and the side scan width triples:
            // SHIFT is 108 instead of 36. It is 0 for "not_cut" sizes.
            if (density_w == 72) {
                additionalShift = additionalShift * 3;
            }
            int SHIFT = additionalShift * 36;

            if (page_size.endsWith("not_cut"))
                SHIFT = 0;
            try {
                driver.clearBuf();
                driver.initialize();

                // Each progress report is (stage + in_page) / total_pages, where in_page counts
                // finished pages across copies. For example, the fourth of 6 pages reports (0.30 +
                // 3) / 6 = 0.55 after rendering.
                for (int mi = 0; ((mi < copies) && (!isCancelled()) && (result.equals("ok"))); mi++) {

                    for (int i = 0; (i < page_count) && (!isCancelled()) && (result.equals("ok")); ++i) {
                        if (!isCancelled()) {
                            callback.onProgress((float) ((0.0 + in_page) * 1.0 / total_pages), printJob);
                        } else {
                            break;
                        }
                        // an error on a single page is printed and the job goes on with the next page
                        PdfRenderer.Page page = null;
                        try {
                            // The target bitmap size is the page size in points times density / 72
                            // and times additionalShift. A 200 point wide page at 203 dpi becomes
                            // 200 * 203 / 72 = 563 pixels after integer division.
                            page = renderer.openPage(i);

                            // Important: the destination bitmap must be ARGB (not RGB).

                            Bitmap bitmap = Bitmap.createBitmap(
                                    page.getWidth() * additionalShift * density_w / 72,
                                    page.getHeight() * density_h * additionalShift / 72, Bitmap.Config.ARGB_8888);
                            if (isCancelled()) {
                                break;
                            }
                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            // The bitmap is painted white first so areas the page leaves undrawn
                            // read as Color.WHITE in the margin scans below.
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(0, 0, bitmap.getWidth(), page.getHeight() * density_h * additionalShift / 72f, paint);
                            if (isCancelled()) {
                                break;
                            }
                            callback.onProgress((float) ((0.05 + in_page) * 1.0 / total_pages), printJob);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            if (isCancelled()) {
                                break;
                            }
                            callback.onProgress((float) ((0.30 + in_page) * 1.0 / total_pages), printJob);
                            // Cuts 54 pixels from every edge. If the bitmap is not wider and
                            // taller than 108, createBitmap throws, and the per-page catch prints
                            // that as an error.
                            if (settings.isMozilaTruncate())
                                bitmap = Bitmap.createBitmap(bitmap, 54, 54, bitmap.getWidth() - 108, bitmap.getHeight() - 108);

                            if (!isPortrait) {
                                Matrix matrix = new Matrix();
                                // Landscape pages are turned upright before trimming: 270 degrees
                                // for square or photo sizes, 90 degrees for all others.
                                if (page_size.contains("square") || page_size.contains("photo"))
                                    matrix.postRotate(270);
                                else
                                    matrix.postRotate(90);

                                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            }

                            if (isCancelled()) {
                                break;
                            }
                            callback.onProgress((float) ((0.35 + in_page) * 1.0 / total_pages), printJob);

                            int jump = 3;

                            int h = bitmap.getHeight();
                            int w = bitmap.getWidth();

                            // SHIFT is reassigned here and keeps its value for later pages. With
                            // this setting the side scan reaches 50 pixels short of the centre;
                            // for example, width 563 gives 281 - 50 = 231.
                            if (settings.isPdfTruncate()) {
                                SHIFT = w / 2 - 50;
                                if (SHIFT < 0) SHIFT = 0;
                            }

                            if (page_size.endsWith("not_cut"))
                                SHIFT = 0;
                            // x bounds both side scans. With x = 0 neither loop runs, both borders
                            // fall back to 0, and the crop keeps the full width.
                            int x = SHIFT;

                            // The value -2 means not found. Columns are tested from the left edge,
                            // sampling every third row (jump). The first column with a non-white
                            // sample is the border, and then one additionalShift of margin is
                            // kept.
                            int leftborder = -2;
                            for (int ix = 0; ix < x; ix++) {
                                if (leftborder == -2) {
                                    for (int iy = 0; iy <= h - 1; iy = iy + jump) {
                                        if ((leftborder == -2) && (bitmap.getPixel(ix, iy) != Color.WHITE)) {
                                            leftborder = ix;
                                            break;
                                        }
                                    }
                                }
                            }
                            callback.onProgress((float) ((0.4 + in_page) * 1.0 / total_pages), printJob);
                            if (leftborder > additionalShift) {
                                leftborder -= additionalShift;
                            }
                            // If the first x columns hold no content, exactly x columns are cut.
                            if (leftborder == -2) {
                                leftborder = x;
                            }

                            // Counts columns inward from the right edge, where ix = 1 is the last
                            // column. jump / 3 is 1, so one blank column is kept.
                            int rightborder = -2;
                            for (int ix = 1; ix <= x; ix++) {
                                if (rightborder == -2) {
                                    for (int iy = 0; iy <= h - 1; iy = iy + jump) {
                                        if ((rightborder == -2) && (bitmap.getPixel(bitmap.getWidth() - ix, iy) != Color.WHITE)) {
                                            rightborder = ix;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (rightborder > jump / 3) {
                                rightborder -= jump / 3;
                            }
                            if (rightborder == -2) {
                                rightborder = x;
                            }

                            // Worked example: width 563, x = 36, content at column 10 from the
                            // left and at ix = 5 from the right. That gives leftborder 9 and
                            // rightborder 4, which sum to 13, so the crop starts at 9 with width
                            // 550 and keeps column 558.
                            rightborder = rightborder + leftborder;
                            callback.onProgress((float) ((0.50 + in_page) * 1.0 / total_pages), printJob);
                            Bitmap cropped = Bitmap.createBitmap(bitmap, leftborder, 0, bitmap.getWidth() - rightborder, bitmap.getHeight());

                            bitmap.recycle();
                            bitmap = cropped;

                            if (isCancelled()) {
                                break;
                            }
                            callback.onProgress((float) ((0.60 + in_page) * 1.0 / total_pages), printJob);
                            //print bitmap
                            int fake_print_y = 8;
                            h = bitmap.getHeight();
                            w = bitmap.getWidth();

                            int start_y = 0, end_y = 0;

                            // получаем высоту без пустых полей
                            if (page_size.contains("Roll")) {
                                // Roll sizes only. Rows are sampled every third line from the top
                                // and the bottom at once to find the first and last non-white
                                // rows. A value of 0 means not found yet, so content on row 0
                                // looks the same as none. Then 8 rows of white are kept on each
                                // side, with end_y capped at h. A page with no content keeps end_y
                                // at 0 and prints nothing.
                                for (int iy = 0; (iy < h); iy = iy + jump) {
                                    for (int ix = 0; (ix < w); ix++) {
                                        if (start_y == 0 && bitmap.getPixel(ix, iy) != Color.WHITE) {
                                            start_y = iy;
                                            break;
                                        }
                                        if (end_y == 0 && bitmap.getPixel(ix, h - iy - 1) != Color.WHITE) {
                                            end_y = h - iy - 1;
                                            break;
                                        }
                                        if (start_y > 0 && end_y > 0) break;
                                    }
                                    if (start_y > 0 && end_y > 0) break;
                                }
                                if (start_y > fake_print_y)
                                    start_y = start_y - fake_print_y;

                                if (end_y > 0)
                                    end_y = end_y + fake_print_y;

                                if (end_y > h)
                                    end_y = h;

                            } else {
                                // Other sizes print the full height.
                                end_y = h;
                            }
                            callback.onProgress((float) ((0.70 + in_page) * 1.0 / total_pages), printJob);

                            Bitmap final_bitmap = bitmap;

                            int final_start_y = start_y;
                            int final_end_y = end_y;

                            // Slices of 4 rows or fewer are skipped, including an all-white roll
                            // page.
                            if (final_end_y - final_start_y > 4) {
                                driver.printImage(Bitmap.createBitmap(final_bitmap, 0, final_start_y, final_bitmap.getWidth(), final_end_y - final_start_y), attributesImage);
                                final_bitmap.recycle();

                                // Landscape pages feed 1 after every page. The last page of each
                                // copy adds 1 more in landscape or 2 in portrait.
                                if (!isPortrait)
                                    driver.scrollPaper(1);

                                if (i == (page_count - 1)) {
                                    if (!isPortrait)
                                        driver.scrollPaper(1);
                                    else
                                        driver.scrollPaper(2);
                                }
                            }
                        } catch (Exception ex) {
                            // The partly filled driver buffer is dropped so the error text prints
                            // alone. result is not changed, so the job goes on and can still end
                            // as ok.
                            driver.clearBuf();
                            driver.text("ERROR\n\n" + ex.getMessage() + "\n\n", new AttributesString());
                        } finally {
                            // the renderer opens no other page while this one is open
                            if (page != null) page.close();
                        }


                        // After each page, App.show_free is given the driver, then the task pauses
                        // for the configured time. An interrupt during the sleep lands in the
                        // outer catch and ends the job with its message.
                        if (!isCancelled()) {
                            callback.onProgress((float) ((0.75 + in_page) * 1.0 / total_pages), printJob);
                            result = "ok";
                            in_page++;
                            App.show_free(driver);
                            Thread.sleep(settings.getSleepAfter());
                        }
                    }
                }


                // Reached after all copies or on cancel; the buffer is cleared before finish.
                driver.clearBuf();
                driver.finish();
            } catch (Exception ex) {
                // A driver failure outside a single page, including an interrupted sleep, becomes
                // the result message, which may be null.
                result = ex.getMessage();
            }


        } catch (OutOfMemoryError | Exception e) {
            // An OutOfMemoryError from any page ends up here, because the inner catches take only
            // Exception.
            result = e.getMessage();
        } finally {
            if (renderer != null) renderer.close();
        }

        // Runs on every path that gets past the connect step, including errors and cancel.
        driver.disconnectPrinter();


        return result;
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        try {
            // Only a started job is completed or failed. The field result is read, and it equals
            // the value doInBackground returned.
            if (printJob.isStarted()) {
                if ("ok".equals(this.result)) {
                    printJob.complete();
                    // On success the spool copy named after the job id is removed from the cache
                    // directory, and the delete result is ignored.
                    File cacheDir = Objects.requireNonNull(App.getAppContext()).getCacheDir();
                    File file = new File(cacheDir, "spool_" + printJob.getId() + ".pdf");
                    if (file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                    App.showToast(this.result);
                } else {
                    // A null exception message also lands here, since it is not "ok".
                    printJob.fail(this.result);
                }
            }
        } catch (Exception e) {
            // Errors from the PrintJob calls or the file cleanup are shown as a toast instead of
            // being thrown on the main thread.
            App.showToast(e.getMessage());
        }
    }
}
