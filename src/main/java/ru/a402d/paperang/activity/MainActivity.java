/*
 * Start screen that routes the user to the other activities. When Settings enables it, creation
 * first starts P9100Service, as a foreground service on Android O and later. Each button then
 * plays a short fade and opens its activity, while the text button opens a file picker whose
 * result fileSelected routes by MIME type to the image, PDF, HTML or text screen. Back must be
 * pressed twice within three seconds to leave.
 */
package ru.a402d.paperang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import ru.a402d.p910nd.P9100Service;
import ru.a402d.p910nd.Settings;
import ru.a402d.paperang.App;
import ru.a402d.paperang.R;
import ru.a402d.utils.File;

public class MainActivity extends AppCompatActivity {

    private final ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(), this::fileSelected);

    /**
     * One animation, fading from full opacity to 0.2, reused by every button.
     */
    private final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.2F);
    /**
     * True only during the three seconds after a first back press.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if ((new Settings()).isService9100()) {
            Intent service9100 = new Intent(this, P9100Service.class);
            service9100.putExtra(P9100Service.EVENT_START, true);
            // Since Android O a background app may not start a plain service, so
            // startForegroundService is required there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service9100);
            } else {
                startService(service9100);
            }
        }

        findViewById(R.id.clickBmp).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            Intent goBmp = new Intent(this, BmpActivity.class);
            startActivity(goBmp);
        });


        findViewById(R.id.clickTxt).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            try {
                // Any file may be picked; fileSelected decides which screen opens it or shows a
                // toast.
                mGetContent.launch("*/*");
            } catch (Exception e) {
                Toast.makeText(this, R.string.need_external_fm, Toast.LENGTH_LONG).show();
            }
        });


        findViewById(R.id.clickBrowser).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            Intent intent = new Intent(this, BrowseActivity.class);
            startActivity(intent);
        });


        findViewById(R.id.clickEdit).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            Intent intent = new Intent(this, EditActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.clickInfo).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            Intent infoActivity = new Intent(this, InfoActivity.class);
            startActivity(infoActivity);
        });

        findViewById(R.id.clickSettings).setOnClickListener(view -> {
            view.startAnimation(buttonClick);
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivity);
        });

    }

    /**
     * Receives the picker's result; a value that is not a Uri is parsed from its string form.
     */
    public void fileSelected(Parcelable fileUri) {
        if (fileUri == null) return;
        Uri uri;
        if (!(fileUri instanceof Uri)) {
            uri = Uri.parse(fileUri.toString());
        } else {
            uri = (Uri) fileUri;
        }

        String mime = File.getFileMimeType(uri);


        // A null MIME type becomes "unknown", which matches no branch and ends in the
        // unsupported-type toast.
        if (mime == null) mime = "unknown";
        if (mime.startsWith("image/")) {
            Intent intent = new Intent(this, BmpActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } else if (mime.equals("application/pdf")) {
            Intent intent = new Intent(this, PdfActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "");
            startActivity(intent);
        } else if (mime.startsWith("text/html")) {
            Intent intent = new Intent(this, BrowseActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/html");
            startActivity(intent);
        } else if (mime.startsWith("text/")) {
            Intent intent = new Intent(this, EditActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // EditActivity's ACTION_VIEW branch reads the file from this data URI.
            intent.setDataAndType(uri, "text/*");
            startActivity(intent);
        } else {
            Toast.makeText(App.getAppContext(), "File type not supported", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (exit) {
            finish(); // finish activity
        } else {
            Toast.makeText(this, R.string.Back_to_exit, Toast.LENGTH_SHORT).show();
            exit = true;
            // Resets the flag after 3000 ms on the main thread's looper, so a second press within
            // that window finishes the activity.
            new Handler().postDelayed(() -> exit = false, 3 * 1000);
        }

    }

}
