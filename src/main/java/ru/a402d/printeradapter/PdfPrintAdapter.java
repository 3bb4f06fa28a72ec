/*
 * Adapts a PrintedPdfFileDocument to the Android print framework. onLayout reports the document's
 * job name and page count as a finished layout. onWrite hands the output descriptor to a
 * WriteAsyncTask, which copies the cached PDF and reports back through the write callback. The new
 * attributes and the requested page ranges are not used.
 */
package ru.a402d.printeradapter;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

/**
 * Печать PDF
 */
class PdfPrintAdapter extends PrintDocumentAdapter {
    private final PrintedPdfFileDocument mPdfDocument;

    PdfPrintAdapter(final PrintedPdfFileDocument pdfDocument) {
        this.mPdfDocument = pdfDocument;
    }

    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        Log.d("ANTSON123", "onLayout");
        PrintedPdfFileDocument printedPdfDocument = this.mPdfDocument;
        PrintDocumentInfo info = (new PrintDocumentInfo.Builder(printedPdfDocument.jobName)).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(printedPdfDocument.pages).build();
        // Passing false says the content did not change, so the framework may reuse output it
        // already has. A page count of 0 means the PDF could not be opened when the document was
        // built.
        layoutResultCallback.onLayoutFinished(info, false);
    }

    public void onWrite(PageRange[] ranges,
                        ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        Log.d("ANTSON123", "onWrite");
        // The requested ranges are not passed on. The task always copies the whole cached file.
        new WriteAsyncTask(cancellationSignal, destination, callback).execute();
    }
}
