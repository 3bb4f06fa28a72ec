/*
 * Lets the user pick an image or receive one by intent, builds a print preview of it off the main
 * thread, and passes its Uri to PrintService from the print menu item. imageURI is the shared
 * state. handleIntent() or the picker callback sets it, preview() reads it to build a
 * PreviewImageTask with the stored dots per line and graphics mode, and the menu handler sends it
 * only when it is a Uri. The preview runs on one background thread, and its bitmap is posted back
 * through a main-looper Handler, so imgView is only touched on the main thread.
 */
package ru.a402d.paperang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvivia.sdk.utils.PreviewImageTask;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.R;

/**
 * Shows an image as it will print (scaled to the stored width and dithered with the stored
 * graphics mode) and sends it to PrintService.
 */
public class BmpActivity extends AppCompatActivity {
    private ImageView imgView;
    private AppSettings settings;
    /**
     * Typed as Parcelable because the share path reads EXTRA_STREAM as any Parcelable; the print
     * item checks that it is a Uri before sending it.
     */
    Parcelable imageURI = null;
    /**
     * A single worker thread runs previews one after another in request order, so a quick second
     * pick shows its bitmap last.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries each finished preview back to the main thread, where views may be changed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered as a field initializer, before the activity starts, which registration requires;
     * a cancelled pick delivers a null Uri.
     */
    private final ActivityResultLauncher<String> mGetContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::BmpFileSelected);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmp);
        settings = new AppSettings();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        imgView = findViewById(R.id.bmpPreview);
        findViewById(R.id.btnBmpSelect).setOnClickListener(v -> {
            try {
                // launch throws when no app on the device can pick content; the need_external_fm
                // message is shown instead of a crash.
                mGetContent.launch("image/*");
            } catch (Exception e) {
                Toast.makeText(this, R.string.need_external_fm, Toast.LENGTH_LONG).show();
            }
        });

        // Runs after imgView is set, so a preview can be posted into it. A launcher start leaves
        // imageURI null, and no preview is built.
        handleIntent();
        if (imageURI != null) preview();
    }

    /**
     * Takes the image from a VIEW intent's data or from a share's EXTRA_STREAM, as ScreenshotTask
     * sends it.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        try {
            String action = intent.getAction();
            // A MAIN intent carries no image, so the screen opens empty.
            if (action == null || action.equals(Intent.ACTION_MAIN)) return;

            if (action.equals(Intent.ACTION_VIEW)) {
                imageURI = intent.getData();
            } else if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                // Stays null when the share has no stream, so onCreate skips the preview.
                imageURI = extras.getParcelable(Intent.EXTRA_STREAM);
            }
        } catch (OutOfMemoryError | Exception e) {
            App.showError(e.getMessage());
        }
    }

    private void BmpFileSelected(Uri uri) {
        // A cancelled pick keeps the image chosen before.
        if (uri == null) return;
        imageURI = uri;
        preview();
    }

    /**
     * Builds the preview on the background thread and shows it on the main thread; an image that
     * cannot be read gives a toast.
     */
    private void preview() {
        // Width and graphics mode are read now, on the main thread, and passed to the task, so a
        // queued preview keeps the values it was started with.
        PreviewImageTask task = new PreviewImageTask(this, imageURI, settings.getDots_per_line(), settings.getGraphics_mode_bmp());
        executor.execute(() -> {
            // The decoding and conversion run here, off the main thread.
            Bitmap bmp = task.call();
            handler.post(() -> {
                if (bmp == null) {
                    Toast.makeText(this, R.string.error_read, Toast.LENGTH_SHORT).show();
                    return;
                }
                imgView.setImageBitmap(bmp);
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prnonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.texttoprint) {
            // instanceof also rejects null, so until an image is chosen the print item only shows
            // the not_selected toast.
            if (imageURI instanceof Uri) {
                Toast.makeText(this, getString(R.string.btnTxtPrint), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, PrintService.class);
                intent.setAction(Intent.ACTION_SEND);
                // The Uri goes to PrintService as the EXTRA_STREAM of a SEND intent with an image
                // type.
                intent.putExtra(Intent.EXTRA_STREAM, imageURI);
                intent.setType("image/*");
                startService(intent);
            } else {
                Toast.makeText(this, getString(R.string.not_selected), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
