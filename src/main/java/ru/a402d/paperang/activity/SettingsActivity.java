/*
 * Shows a settings screen that stores printer width, resolution, sleep time, darkness and graphics
 * mode in an AppSettings object, and lets the user set the printer's Bluetooth address from a
 * device list, a scanned QR code or an opened link (all links go through configUrl). onResume
 * builds a new AppSettings, redraws the controls with refresh(), and calls getInfo() to query the
 * printer. Bluetooth work (the info query and the self-test page) runs on one single-thread
 * executor, so sessions never overlap. Results reach the views only through a handler bound to the
 * main looper.
 */
package ru.a402d.paperang.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.drivers.PosDriverInterface;
import jalvivia.sdk.drivers.paperang.responses.BatteryResponse;
import jalvivia.sdk.drivers.paperang.responses.IResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelVersionResponse;
import jalvivia.sdk.drivers.paperang.responses.SerialNumberResponse;
import jalvivia.sdk.transport.Bt;
import jalvivia.sdk.utils.BytesBuffer;

import ru.a402d.p910nd.ConfigActivity;
import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.R;
import ru.a402d.qrscanner.ScanActivity;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so that background lambdas can build drivers and toasts without
     * referring to SettingsActivity.this.
     */
    Context ctx;
    private AppSettings settings;
    /**
     * Having one worker thread queues each getInfo() call and each test print behind the one
     * before it, so two Bluetooth sessions never run at once.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bytes from the printer are appended here by the transport callback and parsed again as a
     * whole; volatile makes a new reference visible across threads, though the buffer's contents
     * are not synchronized by it.
     */
    volatile BytesBuffer receivedData = new BytesBuffer();

    /**
     * These widths are compile-time constants because refresh() uses them as switch labels, and
     * the four must differ: P1 = 384, P2 = (int) 576.0 = 576, P3 = (int) 864.0 = 864, and C1 =
     * (int) (2.44F * 384) = (int) 936.96 = 936, since the cast drops the fraction.
     */
    static final int WIDTH_P1 = 1 * 384;
    static final int WIDTH_P2 = (int) (1.5 * 384);
    static final int WIDTH_P3 = (int) (2.25F * 384);
    static final int WIDTH_C1 = (int) (2.44F * 384);


    /**
     * Request code that links the scanner launch in onCreate to the check in onActivityResult.
     */
    static final int QR_CAMERA = 1;
    /**
     * Fades a button from full opacity to 0.2 when the self-test button is tapped.
     */
    private final AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.2F);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ctx = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The settings field must be set before the listeners and configUrl below, because they
        // all write through it.
        settings = new AppSettings();


        // Configure from a printer link opened with this activity
        Intent intent = getIntent();
        String action = intent.getAction();
        // A link that opens this screen may carry a printer address; configUrl ignores any host
        // other than the expected one.
        if (Intent.ACTION_VIEW.equals(action)) {
            configUrl(intent.getData());
        }


        findViewById(R.id.turnOn).setOnClickListener(v -> {
            Intent settings = new Intent(Settings.ACTION_PRINT_SETTINGS);
            startActivity(settings);
        });


        findViewById(R.id.btnGrant2).setOnClickListener(v -> {
            // Before API 23 (M) storage permission is granted at install, so the button does
            // nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If the system wants a rationale shown, the user is sent to the app's details
                // page instead of seeing the dialog again; otherwise a plain request with code 0
                // is made. No result callback is handled here, and the panel only updates on the
                // next refresh().
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent intent2 = new Intent();
                    intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent2.setData(uri);
                    startActivity(intent2);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                }
            }
        });


        // Each model button sets width, dpi and sleep time together, then calls refresh() so the
        // other controls match. For example, C1 gives 936 dots at 304 dpi and 6000 for sleepAfter.
        findViewById(R.id.radioModelC1).setOnClickListener(v -> {
            settings.setDots_per_line(WIDTH_C1);
            settings.setDots_per_inch(304);
            settings.setSleepAfter(6000);
            refresh();

        });
        findViewById(R.id.radioModelP1).setOnClickListener(v -> {
            settings.setDots_per_line(WIDTH_P1);
            settings.setDots_per_inch(203);
            settings.setSleepAfter(1000);
            refresh();
        });
        findViewById(R.id.radioModelP2).setOnClickListener(v -> {
            settings.setDots_per_line(WIDTH_P2);
            settings.setDots_per_inch(304);
            settings.setSleepAfter(3000);
            refresh();
        });
        findViewById(R.id.radioModelP3).setOnClickListener(v -> {
            settings.setDots_per_line(WIDTH_P3);
            settings.setDots_per_inch(304);
            settings.setSleepAfter(5000);
            refresh();
        });
        // The darkness buttons only store 0, 1 or 2 and skip refresh(), since the tapped radio
        // button already shows its own state.
        findViewById(R.id.dark0).setOnClickListener(v -> {
            settings.setDarkness(0);
        });
        findViewById(R.id.dark1).setOnClickListener(v -> settings.setDarkness(1));
        findViewById(R.id.dark2).setOnClickListener(v -> {
            settings.setDarkness(2);
        });
        ArrayList<String> graphModeList = AppSettings.getGraphModeList();
        Spinner spinnerGraph = findViewById(R.id.spinnerGraph);
        ArrayAdapter<String> adapter = new ArrayAdapter<>( //
                Objects.requireNonNull(App.getAppContext()), //
                android.R.layout.simple_spinner_item, //
                graphModeList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerGraph.setAdapter(adapter);
        // The spinner position is used directly as the stored graphics mode index, so the list
        // order from getGraphModeList() must match the mode numbering.
        spinnerGraph.setSelection(settings.getGraphics_mode_bmp());
        spinnerGraph.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.setGraphics_mode_bmp(position);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored address is compared with the all-zero string; on a match only a hint toast is
        // shown, and the buttons below are still wired.
        if ("00:00:00:00:00:00".equals(settings.get_mac())) {
            Toast.makeText(this,"Setup your printer first",Toast.LENGTH_SHORT).show();
        }
        findViewById(R.id.clickBT).setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, DeviceListActivity.class)));
        findViewById(R.id.clickP910nd).setOnClickListener(v -> {
            startActivity(new Intent(SettingsActivity.this, ConfigActivity.class));
        });
        findViewById(R.id.clickQr).setOnClickListener(v -> {
            // The scan result comes back through onActivityResult with the QR_CAMERA code.
            startActivityForResult(ScanActivity.getStartingIntent(SettingsActivity.this, Barcode.FORMAT_QR_CODE), QR_CAMERA);
        });
    }

    /**
     * Copies the stored values into the views. It runs on every resume and after each model
     * change, and it sets the self-test click listener again each time.
     */
    private void refresh() {
        String name = settings.get_bt_name();
        // A stored name of "unknown" is replaced by the panel title string.
        if (name.equals("unknown")) name = getResources().getString(R.string.panel_bt_title);
        ((TextView) findViewById(R.id.bt_cur_name)).setText(name);
        ((TextView) findViewById(R.id.txtMAC)).setText(settings.get_mac());
        // A stored width that matches none of the four constants leaves every model radio as it
        // was.
        switch (settings.getDots_per_line()) {
            case WIDTH_P1:
                ((RadioButton) findViewById(R.id.radioModelP1)).setChecked(true);
                break;
            case WIDTH_P2:
                ((RadioButton) findViewById(R.id.radioModelP2)).setChecked(true);
                break;
            case WIDTH_P3:
                ((RadioButton) findViewById(R.id.radioModelP3)).setChecked(true);
                break;
            case WIDTH_C1:
                ((RadioButton) findViewById(R.id.radioModelC1)).setChecked(true);
                break;
        }
        switch (settings.getDarkness()) {
            case 0:
                ((RadioButton) findViewById(R.id.dark0)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.dark1)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.dark2)).setChecked(true);
                break;
        }

        // The panel is hidden first and then shown again only when API 23+ reports the storage
        // permission missing, so it reflects the current grant on every refresh.
        findViewById(R.id.panelPermNotGrand).setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.panelPermNotGrand).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.selfTestPrint).setOnClickListener(v -> {
            v.startAnimation(buttonClick);
            if ("00:00:00:00:00:00".equals(settings.get_mac())) {
                Toast.makeText(this,"Setup your printer first",Toast.LENGTH_SHORT).show();
            } else {
                // The Bluetooth session runs on the executor because connecting and sleeping would
                // block the main thread.
                executor.execute(() -> {
                    PaperangDriver driver = new PaperangDriver(settings.defaultPaperangProfile(), ctx);
                    try {
                        Bt bt = new Bt();
                        bt.setConnectParam(settings.get_mac());
                        bt.injectDriver(driver);
                        String connectionString = driver.connectPrinter(bt);
                        // Any connect result other than "ok" ends the task after a toast, and no
                        // disconnect is attempted.
                        if (!"ok".equals(connectionString)) {
                            handler.post(() -> Toast.makeText(ctx, R.string.error_connect, Toast.LENGTH_LONG).show());
                            return;
                        }

                        driver.initialize();
                        driver.testPage();
                        // Waits before disconnecting so the test page is not cut off by an early
                        // close. A failure closes the connection and is shown as a toast.
                        SystemClock.sleep(3000);
                        driver.disconnectPrinter();
                    } catch (Exception e) {
                        driver.disconnectPrinter();
                        App.showToast("error : " + e.getMessage());
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new AppSettings is built on each resume; refresh() and getInfo() then read from it.
        settings = new AppSettings();
        refresh();
        ((CheckedTextView) findViewById(R.id.turnOn)).setChecked(checkPluginEnabled());
        // Each resume queues one more info query on the executor.
        getInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() lets tasks already queued finish but rejects new ones, so a session may still
        // run briefly after the screen is gone.
        executor.shutdown();
    }

    /**
     * Connects to the stored address, sends four queries, and fills the info views from replies as
     * they arrive; the first view to be filled is decided by the order of responses in the buffer.
     */
    void getInfo() {
        if (!"00:00:00:00:00:00".equals(settings.get_mac())) {
            executor.execute(() -> {
                PaperangDriver driver = new PaperangDriver(settings.defaultPaperangProfile(), ctx);
                try {
                    // The callbacks are registered before connecting so that replies arriving
                    // during the queries are not missed.
                    driver.interactiveTask(new PosDriverInterface.TaskForTransport() {

                        @Override
                        public void sentToDevice(byte[] bytes) {

                        }

                        @Override
                        public void receiveFromDevice(byte[] bytes) {
                            // The whole buffer is parsed again after each chunk, so a reply split
                            // across chunks is read once it is complete. Replies parsed earlier
                            // are also handled again, which re-posts the same text.
                            receivedData.add(bytes);
                            for (IResponse r : PaperangDriver.parseResponse(receivedData.getBuffer())) {
                                if (r instanceof SerialNumberResponse) {
                                    SerialNumberResponse r2 = (SerialNumberResponse) r;
                                    String s = r2.getSn();
                                    handler.post(() -> {
                                        ((TextView) findViewById(R.id.info_paperang_sn)).setText(s);
                                    });
                                }

                                if (r instanceof ModelResponse) {
                                    ModelResponse r2 = (ModelResponse) r;
                                    String s = r2.getModel();
                                    handler.post(() -> {
                                        ((TextView) findViewById(R.id.info_paperang_model)).setText(s);
                                        // The self-test button is shown only after the printer has
                                        // reported its model.
                                        findViewById(R.id.selfTestPrint).setVisibility(View.VISIBLE);
                                    });
                                }

                                if (r instanceof ModelVersionResponse) {
                                    ModelVersionResponse r2 = (ModelVersionResponse) r;
                                    String s = r2.getModelVersion();
                                    handler.post(() -> {
                                        ((TextView) findViewById(R.id.info_paperang_ver)).setText(s);
                                    });
                                }

                                if (r instanceof BatteryResponse) {
                                    BatteryResponse r2 = (BatteryResponse) r;
                                    int s = r2.getPercent();
                                    handler.post(() -> {
                                        ((TextView) findViewById(R.id.info_paperang_bat)).setText(String.format(Locale.ENGLISH, "%d%%", s));
                                    });
                                }
                            }
                        }

                        @Override
                        public void deviceProgress(String s) {

                        }

                        @Override
                        public void deviceError(String s) {
                            handler.post(() -> Toast.makeText(ctx, s, Toast.LENGTH_LONG).show());
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }
                    });

                    Bt bt = new Bt();
                    bt.setConnectParam(settings.get_mac());
                    bt.injectDriver(driver);
                    String connectionString = driver.connectPrinter(bt);
                    if (!"ok".equals(connectionString)) {
                        handler.post(() -> Toast.makeText(ctx, R.string.error_connect, Toast.LENGTH_LONG).show());
                        return;
                    }

                    // Bytes received before the queries are discarded, so parsing starts from the
                    // first reply.
                    receivedData.clear();
                    driver.registerCrcKey();
                    // Each query is followed by a 200 ms pause, and a final 2000 ms wait gives the
                    // replies time to arrive before the disconnect.
                    Thread.sleep(200);
                    driver.getHardwareModel();
                    Thread.sleep(200);
                    driver.getHardwareVersion();
                    Thread.sleep(200);
                    driver.getBattery();
                    Thread.sleep(200);
                    driver.getSerialNumber();
                    Thread.sleep(2000);
                    driver.disconnectPrinter();
                } catch (Exception ex) {
                    // On any failure the connection is closed and the error is only logged, with
                    // no message to the user.
                    driver.disconnectPrinter();
                    Log.e("AAA", "aaaa");
                    ex.printStackTrace();
                }
            });


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports whether this package appears in the system's print service lists. The package name
     * is matched case-insensitively as a substring of the stored list strings.
     */
    private boolean checkPluginEnabled() {

        String serviceString = this.getPackageName();
        String enabledServices;
        String disabledServices;

        try {
            enabledServices = Settings.Secure.getString(this.getContentResolver(), "enabled_print_services");
            disabledServices = Settings.Secure.getString(this.getContentResolver(), "disabled_print_services");

            // Up to API 23 the service counts as on only if it is in the enabled list (a missing
            // list means off). From API 24 on it counts as on unless it is in the disabled list,
            // so a missing list means on.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (enabledServices != null) return enabledServices.toLowerCase().contains(serviceString.toLowerCase());
                else return false;
            } else {
                if (disabledServices != null)
                    return !disabledServices.toLowerCase().contains(serviceString.toLowerCase());
                else return true;
            }

        } catch (Exception e) {
        }

        // Reached only when reading the settings throws.
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored; on cancel or failure the scanner's "error" extra is
        // shown as a toast.
        if (requestCode == QR_CAMERA && data != null) {
            if (resultCode == RESULT_OK) {
                // A missing "RETURN_BARCODE" extra makes requireNonNull throw here, outside
                // configUrl's catch.
                configUrl(Uri.parse(Objects.requireNonNull(data.getStringExtra("RETURN_BARCODE"))));
            } else {
                Toast.makeText(this, data.getStringExtra("error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the 12 characters after "deviceId=" and puts a colon after every second one, so
     * "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". A null URL, or fewer than 12 characters after
     * the key, throws and is caught, giving the "Printer not recognized" toast.
     */
    private void configUrl(Uri url) {
        try {
            if (!"www.paperang.cn".equals(Objects.requireNonNull(url).getHost())) return;
            String s = url.toString();
            if (s.contains("deviceId=")) {
                Log.d("ANTSON", s);
                // The 9 added to the index is the length of "deviceId=", which moves start to the
                // first address character.
                int start = s.indexOf("deviceId=") + 9;
                StringBuilder macAddress = new StringBuilder();
                for (int i = 0; i < 12; i++) {
                    char c = s.charAt(start + i);
                    macAddress.append(c);
                    if (i == 1 || i == 3 || i == 5 || i == 7 || i == 9) macAddress.append(":");
                }
                // Only the address is stored; the on-screen MAC text changes the next time
                // refresh() runs.
                settings.setMac(macAddress.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            App.showToast("Printer not recognized");
        }
    }
}
