/*
 * Background task that renders one page of the cached topreview.pdf into an opaque white bitmap at
 * three times the page's point size, then passes it to the fragment's setPreview on the UI thread.
 * An exception, such as a page number outside the document, or an OutOfMemoryError is only logged.
 * setPreview gets null if that happens before the bitmap is created.
 */
package ru.a402d.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.util.Objects;

import ru.a402d.paperang.App;

public class RenderPagePDF extends AsyncTask<Void, Void, Void> {

    private final PdfPageFragment fragment;
    private int pageNumber;
    private Bitmap pageBitmap;

    public RenderPagePDF(PdfPageFragment f, int pageNo) {
        super();
        fragment = f;
        pageNumber = pageNo;
    }

    @Override
    protected synchronized Void doInBackground(Void... arg0) {
        try {
            java.io.File file = new java.io.File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), "topreview.pdf");

            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer render = new PdfRenderer(fd);
                 PdfRenderer.Page page = render.openPage(pageNumber)) {
                // An A4 page of 595 × 842 points gives a 1785 × 2526 bitmap, about 18 MB at 4
                // bytes per pixel.
                pageBitmap = Bitmap.createBitmap(page.getWidth() * 3, page.getHeight() * 3, Bitmap.Config.ARGB_8888);
                pageBitmap.setHasAlpha(false);
                pageBitmap.eraseColor(Color.WHITE);
                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        fragment.setPreview(pageBitmap);
    }

}
