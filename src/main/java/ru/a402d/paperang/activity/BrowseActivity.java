package ru.a402d.paperang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.a402d.paperang.App;
import ru.a402d.paperang.R;
import ru.a402d.utils.ScreenshotTask;

/**
 * Shows a web page (a typed address, a VIEW uri, or shared HTML text) and prints a capture of it
 * through ScreenshotTask, which hands the capture to BmpActivity.
 */
public class BrowseActivity extends AppCompatActivity {
    private WebView webView;
    private EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.webView);
        // Links open in this view, not in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setAllowFileAccess(true);

        urlInput = findViewById(R.id.urlInput);
        findViewById(R.id.btnGo).setOnClickListener(v -> {
            String url = urlInput.getText().toString().trim();
            if (url.isEmpty()) return;
            // A typed address without a scheme is taken as a web address.
            if (!url.contains("://")) url = "https://" + url;
            webView.loadUrl(url);
            App.hideKeyboard(urlInput, this);
        });

        handleIntent();
    }

    /**
     * Loads a VIEW intent's uri, or the HTML text of a share (as Data sends it).
     */
    private void handleIntent() {
        Intent intent = getIntent();
        try {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri == null) return;
                urlInput.setText(uri.toString());
                webView.loadUrl(uri.toString());
            } else if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) {
                String html = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (html == null) return;
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (OutOfMemoryError | Exception e) {
            App.showError(e.getMessage());
        }
    }

    /**
     * Shows or hides the wait overlay above the page.
     */
    public void showSplash(boolean show) {
        findViewById(R.id.splash_wait).setVisibility(show ? View.VISIBLE : View.GONE);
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
            new ScreenshotTask(this, webView).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
