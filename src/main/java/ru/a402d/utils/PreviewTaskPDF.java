/*
 * Background task that copies a picked PDF's bytes into topreview.pdf in the app cache, counts its
 * pages with PdfRenderer, and hands the resolved path (or "NoName") and page count to the callback
 * on the UI thread. RenderPagePDF later renders pages from that cache file, so this task has to
 * finish first. On failure a toast is shown and the callback still runs with whatever values were
 * reached, starting from "file not load" and 0 pages.
 */
package ru.a402d.utils;

import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Objects;

import ru.a402d.paperang.App;

 public class PreviewTaskPDF extends AsyncTask<Void, Void, Void> {

    private final PreviewPdfCallback callback;
    private final Parcelable uri;
    private String fileName = "file not load";
    private int pageCount = 0;


    public PreviewTaskPDF(PreviewPdfCallback cb, Parcelable uri) {
        super();
        callback = cb;
        this.uri = uri;
    }


    @Override
    protected synchronized  Void doInBackground(Void... arg0) {
        try {
            fileName = File.getFilePath((Uri) uri);
            if (fileName == null || Objects.equals(fileName, ""))  fileName = "NoName";

            java.io.File outFile = new java.io.File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), "topreview.pdf");
            try (BufferedInputStream inputStream = new BufferedInputStream(Objects.requireNonNull(callback._getContentResolver().openInputStream((Uri) uri)));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile))) {
                byte[] dataBuffer = new byte[8192];
                int byteCount;
                while ((byteCount = inputStream.read(dataBuffer)) >= 0) {
                    outputStream.write(dataBuffer, 0, byteCount);
                }
            }

            // Pages are counted from a descriptor on the original Uri, not the cache copy; if
            // PdfRenderer rejects it, pageCount stays 0.
            try (ParcelFileDescriptor fd = Objects.requireNonNull(callback._getContentResolver().openFileDescriptor((Uri) uri, "r"));
                 PdfRenderer render = new PdfRenderer(fd)) {
                pageCount = render.getPageCount();
            }
        }catch (Exception e){
            App.showToast("error : "+ e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        callback.afterPdfPreview(fileName, pageCount);
    }

}
