/*
 * Lets the user build up plain text in one editable field and send it to PrintService for
 * printing. Text can come from the launching intent (shared text, or a stream or data URI read as
 * a text file), from a picked file, from speech recognition inserted at the cursor, or from a QR
 * scan result. Picked files are read on a single background thread, and the result is posted back
 * to the main thread before it touches the view. The executor lives as long as the activity and is
 * shut down in onDestroy.
 */
package ru.a402d.paperang.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvivia.api.Constant;
import jalvivia.api.JalviviaMediaTypes;

import ru.a402d.paperang.App;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.R;
import ru.a402d.qrscanner.ScanActivity;
import ru.a402d.utils.File;

public class EditActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the QR scanner's result; any other
     * code goes straight to the superclass.
     */
    static final int SCAN_QR = 1;
    private EditText inputArea;
    /**
     * One worker thread, so file reads run one at a time and in order, off the main thread; the
     * handler below posts their results back to the main looper, since views may only be changed
     * there.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Launchers are created as field initialisers, which runs before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<String> mGetContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::TxtFileSelected);

    private final ActivityResultLauncher<Intent> speechActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    try {
                        // Only the first recognition candidate is used. A missing data intent or
                        // result list throws NullPointerException, and an empty list throws
                        // IndexOutOfBoundsException; both are caught below and leave the text
                        // unchanged.
                        String spokenText =
                                Objects.requireNonNull(Objects.requireNonNull(result.getData()).getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)).get(0);
                        // Inserts at the cursor instead of replacing, with a trailing space so
                        // separate dictations stay apart: "hello" then "world" gives "hello world
                        // ".
                        inputArea.getText().insert(inputArea.getSelectionStart(), spokenText + " ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        inputArea = findViewById(R.id.inputarea);
        // Must run after inputArea is found, because handleIntent writes into it.
        handleIntent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new reads but lets a read that is already queued finish.
        executor.shutdown();
    }

    private void handleIntent() {
        Intent it = getIntent();
        try {

            String action = it.getAction();
            String type = it.getType();


            if (action != null && type != null) {
                // A shared stream URI takes priority over EXTRA_TEXT. The text extra is tried
                // first as a String and then as a CharSequence, so styled text is also accepted.
                if (type.startsWith("text/") && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO))) {
                    Bundle ext = it.getExtras();
                    if (ext == null) return;
                    Uri uri = ext.getParcelable(Intent.EXTRA_STREAM);
                    String txt = ext.getString(Intent.EXTRA_TEXT);
                    if (txt == null) {
                        CharSequence csq = it.getCharSequenceExtra(Intent.EXTRA_TEXT);
                        if (csq != null) {
                            txt = csq.toString();
                        }
                    }

                    // Stream content replaces the field, and any EXTRA_TEXT is then ignored.
                    if (uri != null) {
                        InputStream is = getContentResolver().openInputStream(uri);
                        txt = File.readTxtFile(is);
                        inputArea.setText(txt);
                        return;
                    }
                    if (txt == null) return;
                    // Blank or whitespace-only text is ignored, so the field keeps what it had.
                    if (txt.trim().length() <= 0) return;
                    inputArea.setText(txt);
                }
                // Checked separately rather than as an else, so a view request with any type loads
                // its data URI; this is how MainActivity.fileSelected hands over text files.
                if (action.equals(Intent.ACTION_VIEW)) {
                    Uri uri = it.getData();
                    if (uri != null) {
                        InputStream is = getContentResolver().openInputStream(uri);
                        String txt = File.readTxtFile(is);
                        inputArea.setText(txt);
                    }
                }

            }
        } catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught too, so an oversized file shows an error instead of
            // ending the app.
            App.showError(e.getMessage());
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.texttoprint) {
            Toast.makeText(this, getString(R.string.btnTxtPrint), Toast.LENGTH_SHORT).show();
            // A newline is appended so the last line is ended. The text is sent as a text/plain
            // ACTION_SEND, the same shape that handleIntent accepts.
            String text = inputArea.getText().toString() + "\n";
            Intent intent = new Intent(this, PrintService.class);
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startService(intent);
        } else if (id == R.id.speechrequest) {
            displaySpeechRecognizer();
        } else if (id == R.id.opentext) {

            try {
                mGetContent.launch("*/*");
            } catch (Exception e) {
                Toast.makeText(this, R.string.need_external_fm, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.cleartext) {
            inputArea.setText("");
            return true;
        } else if (id == R.id.readQR) {
            // Uses the older result API, so the scan result arrives in onActivityResult under
            // SCAN_QR.
            startActivityForResult(
                    ScanActivity.getStartingIntent(this), SCAN_QR);
            return true;
        } else if (id == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            speechActivityResultLauncher.launch(intent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(EditActivity.this,
                    getString(R.string.need_speach_engine),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when the picker was cancelled (null URI).
     */
    private void TxtFileSelected(Uri uri) {
        if (uri == null) {
            return;
        }
        Constant.JALVIVIA_CONTENT_TYPE type = JalviviaMediaTypes.detectContentType(this, uri, "text/plain");


        // Only files detected as plain text are read; anything else is refused with a toast.
        if (type != Constant.JALVIVIA_CONTENT_TYPE.txt) {
            Toast.makeText(EditActivity.this, "Not allowed media type", Toast.LENGTH_SHORT).show();
            return;
        }

        executor.execute(() -> {
            // Size limit handed to the library reader along with the stream.
            final int MAX_FILE_SIZE = 999999;
            String txt = "";
            try {
                InputStream is = getContentResolver().openInputStream(uri);

                txt = jalvivia.sdk.utils.File.readTxtFile(is, MAX_FILE_SIZE, this);


                // UI Thread work here
                String finalTxt = txt;
                // setText must run on the main thread, so the result is posted through the
                // main-looper handler.
                handler.post(() -> inputArea.setText(finalTxt));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Only a missing or unopenable URI is handled here.
                App.showError(e.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == SCAN_QR && resultCode == RESULT_OK) {
            // A RESULT_OK without the RETURN_BARCODE extra throws here rather than clearing the
            // field.
            String textFromQR = Objects.requireNonNull(intent.getStringExtra("RETURN_BARCODE"));
            inputArea.setText(textFromQR);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
