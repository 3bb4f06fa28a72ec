/*
 * Holds a print job name and the page count of a PDF opened by content URI, and starts a system
 * print job through PdfPrintAdapter. The page count is read once, in the constructor, with
 * PdfRenderer. Any failure there leaves it at 0. The bytes later written for printing come from
 * the cache file that WriteAsyncTask reads, not from this URI.
 */
package ru.a402d.printeradapter;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.util.Log;

import java.util.Objects;

import ru.a402d.paperang.App;

public class PrintedPdfFileDocument {
    final String jobName;
    int pages;

    public PrintedPdfFileDocument(final String uri, final String jobName) {
        this.jobName = jobName;
        this.pages = 0;
        try {
            // requireNonNull turns a missing context or descriptor into an exception. The empty
            // catch below swallows it and keeps pages at 0.
            PdfRenderer r = new PdfRenderer(Objects.requireNonNull(Objects.requireNonNull(App.getAppContext()).getContentResolver().openFileDescriptor(Uri.parse(uri), "r")));
            this.pages = r.getPageCount();
            r.close();
        } catch (Exception error) {
        }
    }

    public final void print(final Context context) {
        try {
            final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            final PdfPrintAdapter pda = new PdfPrintAdapter(this);
            if (printManager != null) {
                // Null attributes let the framework start with its own defaults. The job is named
                // after jobName.
                printManager.print(jobName, pda, null);
            }
        } catch (Exception error) {
            Log.d("ANTSON", error.getMessage());
        }
    }
}
