/*
 * Prints content shared into the app through intents. preparePrintData copies each referenced
 * stream into a temp file in the cache directory and points the intent at the copy. getPrintData
 * then reads the intent's action and prints an image, the pages of a PDF or plain text, or sends
 * HTML to the browser screen. deleteTempFiles removes the copies afterwards, but only files that
 * isCachedTempFile recognises. The three calls are meant to get the same intent, in that order,
 * and they share the static counter that numbers the temp files.
 */
package ru.a402d.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.api.attributes.AttributesString;
import jalvivia.sdk.R;
import jalvivia.sdk.drivers.PaperangDriver;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.activity.BrowseActivity;

public class Data {

    /**
     * Incremented on every cacheFile call, including calls whose copy fails, and never reset here,
     * so temp file numbers can skip.
     */
    private static int counterFiles=0;

    /**
     * Handles VIEW through the data uri, SEND, SENDTO and the custom preview action through
     * EXTRA_STREAM, and SEND_MULTIPLE through the EXTRA_STREAM list. Any other action leaves the
     * intent untouched. Errors are shown as a toast, and the intent comes back as far as it was
     * rewritten.
     */
    public static Intent preparePrintData(Intent intent){
            try {
                String action = intent.getAction();
                String type = intent.getType();

                if (action == null) return intent;
                if (action.equals(Intent.ACTION_MAIN)) return intent;

                if (action.equals(Intent.ACTION_VIEW)) {
                    Uri uri=intent.getData();
                    uri=cacheFile(uri, type);
                    return intent.setDataAndType(uri, type);
                }

                if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO) || action.equals("rawbtprinter.a402d.ru.PREVIEW_IMAGE")) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) return intent;
                    Uri fileuri = extras.getParcelable(Intent.EXTRA_STREAM);
                    if (fileuri !=null){
                        fileuri=cacheFile (fileuri, type);
                        intent = intent.putExtra(Intent.EXTRA_STREAM, fileuri);
                    }
                    return intent;
                }


                if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    ArrayList<Uri> uris_new = new ArrayList<Uri>();
                    if (uris != null) {
                        for (Uri fileuri : uris) {
                            fileuri=cacheFile(fileuri, "image/*");
                            uris_new.add(fileuri);
                        }
                    }
                    // Each entry is either its cached copy or, if copying failed, the original
                    // uri, so the list keeps its length and order.
                    intent = intent.putExtra(Intent.EXTRA_STREAM, uris_new);
                    return intent;
                }

            } catch (OutOfMemoryError | Exception e) {
                App.showToast(e.getMessage());
            }
            return intent;
    }


    /**
     * If the stream can't be opened or the copy fails, the original uri is returned, so callers
     * read the source directly. The jalvivia_temp_ prefix is what isCachedTempFile matches.
     */
    private static Uri cacheFile(Uri uri, String type){
        String ext=File.getFileExtension(uri,type);
        counterFiles++;
        try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (in!=null){
                    java.io.File dir= Objects.requireNonNull(App.getAppContext()).getCacheDir();
                    // createTempFile puts a random part between prefix and suffix; with counter 3
                    // and extension pdf the name looks like jalvivia_temp_3_ followed by digits
                    // and then .pdf.
                    java.io.File file = java.io.File.createTempFile("jalvivia_temp_"+counterFiles+"_", "."+ext, dir);
                    // try-with-resources closes both streams, and closing the buffered input also
                    // closes the stream it wraps.
                    try (BufferedInputStream bis = new BufferedInputStream(in);
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        byte[] byteArray = new byte[8192];
                        while (true) {
                            // read returns -1 at end of stream, which ends the copy; a count of 0
                            // just loops again.
                            int count = bis.read(byteArray);
                            if (count < 0) break;
                            bos.write(byteArray, 0, count);
                        }
                    }
                    return Uri.fromFile(file);
                }
        } catch (Exception e) {
            App.showToast(e.getMessage());
        }
        return uri;
    }


    /**
     * Mirrors the branches of preparePrintData. Each uri is checked with isCachedTempFile first,
     * so original source uris that were left in place when caching failed are never deleted.
     */
    public static void deleteTempFiles(Intent intent){

        String action = intent.getAction();
        String type= intent.getType();

        if (action!=null) {

            if (action.equals(Intent.ACTION_MAIN)) return;

            if (action.equals(Intent.ACTION_VIEW)) {
                try {
                    Uri uri = intent.getData();
                    if (isCachedTempFile(uri)) {
                        java.io.File file = new java.io.File(Objects.requireNonNull(uri.getPath()));
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO) || action.equals("rawbtprinter.a402d.ru.PREVIEW_IMAGE")) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                Uri fileuri = extras.getParcelable(Intent.EXTRA_STREAM);
                if (fileuri !=null) {
                    try {
                        if (isCachedTempFile(fileuri)) {
                            java.io.File file = new java.io.File(Objects.requireNonNull(fileuri.getPath()));
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return;
            }

            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {
                        try {
                            // File.delete returns false instead of throwing, so a failed deletion
                            // is reported through the toast.
                            if (isCachedTempFile(uri) && !new java.io.File(uri.getPath()).delete()) {
                                App.showToast("temp file not deleted");
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }


        }
    }


    /**
     * Returns true when something was sent to the printer. The page extra selects one zero-based
     * PDF page, and -1 means every page. GRAPH_MODE falls back to the saved graphics setting.
     * SEND_MULTIPLE returns true even when single files fail.
     */
    public static boolean getPrintData(PaperangDriver printer, Intent intent) {

        App.showToast("Printing ...");

        int page = intent.getIntExtra("page", -1);
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null && !action.equals(Intent.ACTION_MAIN)) {

            int graphicMode=intent.getIntExtra("GRAPH_MODE", new AppSettings().getGraphics_mode_bmp());
            boolean isInverseColors=intent.getBooleanExtra("INVERSE_COLORS", false);

            if (action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                return fileBePrinted(printer, uri, type, graphicMode, page, isInverseColors);
            }

            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return false;
                Uri fileuri = extras.getParcelable(Intent.EXTRA_STREAM);
                String text = extras.getString(Intent.EXTRA_TEXT);
                if (text == null) {
                    // Bundle.getString yields null when EXTRA_TEXT is stored as a CharSequence
                    // that is not a String, so the CharSequence form is tried next.
                    CharSequence text1 = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (text1 != null) text = text1.toString();
                }
                if (fileuri != null) {
                    return fileBePrinted(printer, fileuri, type, graphicMode, page, isInverseColors);
                } else if (text != null) {
                    // Text made only of whitespace prints nothing and returns false.
                    if (text.trim().length()>0){
                        printer.text(text+"\n", new AttributesString());
                        return true;
                    }

                }
                return false;
            }

            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (Uri uri : uris) {
                        // Once the printer reports an error, the remaining uris are skipped
                        // instead of stopping the loop.
                        if (printer.isError()) continue;
                        fileBePrinted(printer, uri, type, graphicMode, -1,isInverseColors);
                    }
                }

                return true;
            }

        }
        return false;
    }

    /**
     * The MIME type read from the uri overrides the intent's type. Images, PDF and HTML get their
     * own branches, and any other type is printed as text. The stream is closed on every path by
     * the finally block.
     */
    private static Boolean fileBePrinted(PaperangDriver printer, Uri uri,String type,int graphicMode,int page,boolean isInverseColors) {
        if (uri == null) return false;
        InputStream in = null;
        try {
            String fileTypeFromUri = File.getFileMimeType(uri);
            if (fileTypeFromUri != null){
                type = fileTypeFromUri;
            }
            in = getContentResolver().openInputStream(uri);
            if (in != null && type!=null) {
                if (type.startsWith("image/")) {
                    AttributesImage attr = new AttributesImage();
                    attr.setGraphicFilter(graphicMode);
                    attr.setInverseColor(isInverseColors);
                    try {
                        printer.printImage(File.readImage(in), attr);
                        // The error state is checked after printImage; on error the printer is
                        // disconnected before the message is shown.
                        if (printer.isError()) {
                            printer.disconnectPrinter();
                            App.showError(printer.getErrorMessage());
                            return false;
                        }
                    } catch (OutOfMemoryError ex) {
                        App.showError(ex.getMessage());
                        return false;
                    } catch (Exception ex) {
                        // Without read permission, the permission check reports it instead.
                        if (File.isFileReadPermissopnGranted()) {
                            App.showError(ex.getMessage());
                        }
                        return false;
                    }

                } else if (type.equals("application/pdf")) {
                    return pdfDecode(printer, uri, page);
                } else if (type.equals("text/html")) {

                    Intent intent = new Intent();
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.setClass(Objects.requireNonNull(App.getAppContext()), BrowseActivity.class);

                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    String txt = File.readTxtFile(in);
                    intent.putExtra(Intent.EXTRA_TEXT, txt);

                    App.getAppContext().startActivity(intent);
                    // The HTML is handed to the browser screen; nothing is printed here.
                    return false;

                } else {
                    // Any type not matched above, text/plain among them, is read whole and sent as
                    // text.
                    String txt = File.readTxtFile(in);
                    printer.text(txt, new AttributesString());
                }

            } else {
                App.showError(Objects.requireNonNull(App.getAppContext()).getString(R.string.error_read));
                return false;
            }

        } catch (Exception e) {
            App.showError(e.getMessage());
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
        }
        return true;
    }


    /**
     * Renders each selected page to a bitmap, finds the non-white borders, crops to them and
     * prints the crop. Any exception ends the whole job with false after the error is shown.
     */
    private static boolean pdfDecode(PaperangDriver printer, Uri uri, int page) {


        AppSettings appSettings = new AppSettings();
        int DPI = appSettings.getDots_per_inch();

        // Render scale: 3x for 203 dpi printers, 4x otherwise
        int scale;
        // PdfRenderer page sizes are in points, so at scale 3 an A4 page of 595 by 842 points
        // renders 1785 by 2526 pixels.
        if (DPI == 203) {
            scale = 3;
        } else {
            scale = 4;
        }
        // Number of columns scanned from each side edge: 108 at scale 3, 144 at scale 4.
        int CUT_LEFT = scale * 36;

        try {
            PdfRenderer pdfRenderer = new PdfRenderer(Objects.requireNonNull(getContentResolver().openFileDescriptor(uri, "r")));
            int num_pages = pdfRenderer.getPageCount();
            int page_min, page_max;
            // A given page index renders only that page; for example, page 2 gives the range from
            // 2 up to, but not including, 3.
            if (page > -1) {
                page_min = page;
                page_max = page + 1;
            } else {
                page_min = 0;
                page_max = num_pages;
            }
            for (int i = page_min; i < page_max; i++) {
                if (i > page_min) App.show_free(printer);
                Log.d("PdfDecoder", "A1");
                PdfRenderer.Page rendererPage = pdfRenderer.openPage(i);
                // The printer state is checked before each page; on error the page and the
                // renderer are closed and the job stops.
                if (printer.isError()) {
                    printer.disconnectPrinter();
                    rendererPage.close();
                    pdfRenderer.close();
                    return false;
                }
                printer.clearBuf();
                App.showToast(String.format(Locale.getDefault(), "Render page %d / %d", (i+1), num_pages));
                // ARGB_8888 takes 4 bytes per pixel, so the A4 page at scale 3 needs about 18 MB.
                Bitmap bitmap = Bitmap.createBitmap(rendererPage.getWidth() * scale, rendererPage.getHeight() * scale, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(false);
                // render draws over what the bitmap already holds; pre-filling with white makes
                // empty areas equal Color.WHITE, which the border scans compare against.
                bitmap.eraseColor(Color.WHITE);
                rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                Log.d("PdfDecoder", "PDF PAGE WIDTH " + rendererPage.getWidth());
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();

                // In truncate mode the scan reaches almost to the middle, for example 842 columns
                // for a width of 1785. CUT_LEFT keeps this value for the following pages.
                if (appSettings.isPdfTruncate()) {
                    CUT_LEFT = (width / 2) - 50;
                }

                Log.d("PdfDecoder", "PDF CUT_LEFT " + CUT_LEFT);

                if (CUT_LEFT < 0) CUT_LEFT = 0;

                // Each column is compared as a whole against an all-white column of the same
                // height.
                int blankVerticalPixels[] = new int[height];
                Arrays.fill(blankVerticalPixels, Color.WHITE);

                int pixelVertical[] = new int[height];

                // Left: first non-blank column, -2 if none within CUT_LEFT
                int left = -2;
                for (int x = 0; x < CUT_LEFT; x++) {
                    // A stride of 1 and a width of 1 read one column of height pixels into the
                    // array.
                    bitmap.getPixels(pixelVertical, 0, 1, x, 0, 1, height); // vertival

                    if (!Arrays.equals(pixelVertical, blankVerticalPixels)) {
                        left = x;
                        break;
                    }
                }
                Log.d("PdfDecoder", "PDF LEFT " + left);
                // Steps back one column to keep a one-pixel white margin, but only when the
                // content starts after column 1.
                if (left > 1) left--;
                // No content within CUT_LEFT: the whole CUT_LEFT is cut, as on the right side.
                if (left == -2) left = CUT_LEFT;

                // Right: first non-blank column from the right edge, -2 if none within CUT_LEFT
                int right = -2;
                // x starts at 1, so width - x reads the rightmost column, width - 1, first.
                for (int x = 1; x <= CUT_LEFT; x++) {
                    bitmap.getPixels(pixelVertical, 0, 1, (width - x), 0, 1, height); // vertival

                    if (!Arrays.equals(pixelVertical, blankVerticalPixels)) {
                        right = x;
                        break;
                    }
                }
                Log.d("PdfDecoder", "PDF RIGHT  " + right);


                // Top & Bot
                int top = -1;
                int bot = 0;
                int blankHorizontalPixels[] = new int[width];
                Arrays.fill(blankHorizontalPixels, Color.WHITE);
                int pixelHorizontal[] = new int[width];
                if (right > 1) right--;
                if (right == -2) right = 108;
                // From here on, right is the total width removed. With left 9 and right 19, right
                // becomes 28, and the crop covers width - 28 columns from column 9, leaving 19
                // columns off the right edge.
                right = right + left;
                int y = 0;
                // Scans from the top and the bottom in the same pass, and stops at the first
                // non-blank row from the bottom. On an all-white page the loop ends with bot 0 and
                // top -1.
                for (y = 0; y <= (height - 1); y++) {

                    // A top of -1 means "not found yet".
                    if (top < 0) {
                        bitmap.getPixels(pixelHorizontal, 0, width, 0, y, width, 1); // horizontal
                        if (!Arrays.equals(pixelHorizontal, blankHorizontalPixels)) {
                            top = y;
                        }
                    }
                    // bot mirrors y: row height - 1 when y is 0, and row 0 when y is height - 1.
                    bot = (height - y - 1);
                    bitmap.getPixels(pixelHorizontal, 0, width, 0, bot, width, 1); // horizontal
                    if (!Arrays.equals(pixelHorizontal, blankHorizontalPixels)) {
                        break;
                    }
                }
                // Content in the lower half meets the bottom scan first: the top scan goes on
                // down to bot.
                for (y++; top < 0 && y <= bot; y++) {
                    bitmap.getPixels(pixelHorizontal, 0, width, 0, y, width, 1); // horizontal
                    if (!Arrays.equals(pixelHorizontal, blankHorizontalPixels)) top = y;
                }

                Log.d("top", "-");


                // The bottom content row itself is left out of the height. A blank page gives 0 -
                // (-1) = 1, so it is not printed.
                int cutHeight = (bot - top);
                if (cutHeight > 4) {

                    AttributesImage attr = new AttributesImage();
                    attr.setGraphicFilter(appSettings.getGraphics_mode_bmp());
                    // The crop starts at (left, top) and is width - right columns wide.
                    printer.printImage(Bitmap.createBitmap(bitmap, left, top, bitmap.getWidth() - right, cutHeight), attr);

                }

                // The pixel memory is freed before the next page is rendered, because a full-size
                // page bitmap is large.
                bitmap.recycle();
                rendererPage.close();
            }
            pdfRenderer.close();
        } catch (Exception e) {
            e.printStackTrace();
            App.showError(e.getMessage());
            return false;
        }
        return true;
    }

    private static ContentResolver getContentResolver() {
        return Objects.requireNonNull(App.getAppContext()).getContentResolver();
    }

    private static boolean isCachedTempFile(Uri uri) {
        // Only a file: uri whose canonical path lies directly in the cache directory and whose
        // name starts with jalvivia_temp_ passes. Canonical paths resolve ".." and links.
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return false;
        try {
            java.io.File file = new java.io.File(uri.getPath()).getCanonicalFile();
            java.io.File dir = Objects.requireNonNull(App.getAppContext()).getCacheDir().getCanonicalFile();
            return file.getName().startsWith("jalvivia_temp_") && dir.equals(file.getParentFile());
        } catch (IOException e) {
            // A path that cannot be resolved to its canonical form is not treated as a temp file,
            // so it is never deleted.
            return false;
        }
    }

}
