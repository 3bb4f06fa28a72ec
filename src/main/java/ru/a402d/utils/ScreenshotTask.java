/*
 * Captures the whole page in a WebView as a PNG at the printer's dots per line and opens
 * BmpActivity with it. onPreExecute shows a splash, computes the height and draws the bitmap.
 * doInBackground writes it to screenshot.png in the cache and recycles it. onPostExecute hides the
 * splash and, only on success, sends the file Uri as image/png to BmpActivity. The fields carry
 * sizes and the bitmap between these steps.
 */
package ru.a402d.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.activity.BmpActivity;
import ru.a402d.paperang.activity.BrowseActivity;

public class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {
    private java.io.File file;
    private int windowWidth;  // px on display
    private float contentHeight;  // px in page
    private int scWidth;  // pixel printer
    private float scHeight;// pixel printer
    private Bitmap bitmap;

    private final BrowseActivity context;

    private final WebView webView;


    public ScreenshotTask(BrowseActivity context, WebView webView) {
        this.context = context;
        this.contentHeight = 0;
        this.webView = webView;
        this.windowWidth = 0;
        this.scWidth = 0;
        this.scHeight = 0;
    }



    @Override
    protected void onPreExecute() {

        // Runs on the UI thread, where the view sizes below are read and the page is drawn; the
        // background step only saves the picture.
        context.showSplash(true);

        scWidth = new AppSettings().getDots_per_line();

        try {
            windowWidth = ViewUnit.getWindowWidth(Objects.requireNonNull(context));
            contentHeight = webView.getContentHeight() * ViewUnit.getDensity(context);
            // Keeps the page's aspect ratio at printer width: 384 dots, a 1080 px window and 5000
            // units of content at density 3 give 15000 px and 384 × 15000 / 1080 ≈ 5333 dots.
            scHeight = scWidth *contentHeight* 1.0f / windowWidth;
            bitmap = ViewUnit.capture(webView, scWidth, scHeight, Bitmap.Config.ARGB_8888);
        }catch (Exception e){
            App.showToast(e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // A null bitmap means the capture in onPreExecute failed, so the task reports failure.
            if (bitmap != null) {
                String aux = Objects.requireNonNull(App.getAppContext()).getCacheDir().toString();
                file = new java.io.File(aux,"/screenshot.png");
                try (OutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                }
                // The pixels are freed once the file is written; the bitmap is not used
                // afterwards.
                bitmap.recycle();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            App.showError(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {

            context.showSplash(false);
            if (success) {
                Intent intent = new Intent(App.getAppContext(), BmpActivity.class);
                // NEW_TASK is required when starting from the application context rather than an
                // Activity; CLEAR_TASK replaces the activities already in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.setType("image/png");
                Objects.requireNonNull(App.getAppContext()).startActivity(intent);
            }
        }catch (Exception e){
            App.showToast(e.getMessage());
        }

    }
}
