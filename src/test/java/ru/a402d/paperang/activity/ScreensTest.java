/*
 * Exercises the app's screens under Robolectric: the main screen's buttons and its file picker
 * routing by extension, a browsed page captured and printed through BmpActivity, the editor's
 * print, the model buttons and printer info in settings, Bluetooth device picking, printer links,
 * the network print config and the screenshot's drawing thread. Screens that print are checked by
 * the PrintService start they make, which print runs through Printouts.print, and darkPixels then
 * confirms the printout holds ink. settle ends SettingsActivity's background printer queries so
 * none runs into the next test.
 */
package ru.a402d.paperang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.a402d.paperang.Printouts.waitFor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.a402d.p910nd.ConfigActivity;
import ru.a402d.p910nd.Settings;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.Printouts;
import ru.a402d.paperang.R;
import ru.a402d.utils.ScreenshotTask;
import ru.a402d.utils.ViewUnit;
import standin.PaperangPrinter;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Its shadow records the activities and services that screens start outside their own
     * ShadowActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets the screen's printer queries end, so that none reaches the next test. */
    private static void settle(SettingsActivity a) throws InterruptedException {
        // shutdown lets queued queries finish but takes no new ones; the 20 second wait is
        // asserted so a hung query fails the test here.
        a.executor.shutdown();
        assertTrue(a.executor.awaitTermination(20, TimeUnit.SECONDS));
        // Runs what the finished queries posted back to the main thread while the activity is
        // still open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int darkPixels(File png) {
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xff) < 128) n++;
        return n;
    }

    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Runs the job that a screen gave PrintService and returns the printer's printout. */
    private File print(Intent job) throws InterruptedException {
        assertEquals(PrintService.class.getName(), className(job));
        List<File> out = Printouts.print(job);
        // A job may leave several printouts; the last one is the job's own.
        return out.get(out.size() - 1);
    }

    @Test
    public void mainButtonsOpenScreensPickerRoutesByTypeAndBackTwiceExits() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            ShadowActivity sa = shadowOf(a);
            int[] buttons = {R.id.clickBmp, R.id.clickBrowser, R.id.clickEdit, R.id.clickInfo, R.id.clickSettings};
            Class<?>[] screens = {BmpActivity.class, BrowseActivity.class, EditActivity.class, InfoActivity.class, SettingsActivity.class};
            // Buttons and screens are paired by index: each click must start exactly the screen at
            // the same position.
            for (int i = 0; i < buttons.length; i++) {
                a.findViewById(buttons[i]).performClick();
                assertEquals(screens[i].getName(), className(sa.getNextStartedActivity()));
            }
            String[] files = {"a.JPG", "b.pdf", "c.html", "d.txt"};
            Class<?>[] routes = {BmpActivity.class, PdfActivity.class, BrowseActivity.class, EditActivity.class};
            for (int i = 0; i < files.length; i++) {
                a.findViewById(R.id.clickTxt).performClick();
                // The picker is started for a result and must be a GET_CONTENT request.
                Intent pick = sa.getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
                // A start for result is also recorded as a plain start; taking it here leaves the
                // routed screen as the next plain start.
                sa.getNextStartedActivity();
                Uri file = Uri.parse("file:///sdcard/" + files[i]);
                // Routing goes by extension, and "a.JPG" in upper case still reaches BmpActivity.
                sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
                Intent routed = sa.getNextStartedActivity();
                assertEquals(routes[i].getName(), className(routed));
                assertEquals(file, routed.getData());
            }
            a.findViewById(R.id.clickTxt).performClick();
            // An extension with no route starts no screen and only shows a toast.
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/e.bin")));
            assertEquals("File type not supported", ShadowToast.getTextOfLatestToast());

            // The first back only warns; the second, straight after, finishes the main screen.
            a.onBackPressed();
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void browsedPageIsCapturedAndBmpActivityPrintsIt() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        // HTML shared as text, so BrowseActivity shows it with no network.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, BrowseActivity.class).setType("text/html")
                .putExtra(Intent.EXTRA_TEXT, "<h1>Hello printer</h1><p>A shared page of text.</p>");
        Intent[] toBmp = new Intent[1];
        try (ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class, share).setup()) {
            View splash = c.get().findViewById(R.id.splash_wait);
            shadowOf(Looper.getMainLooper()).idle(); // the page is laid out
            shadowOf(c.get()).clickMenuItem(R.id.texttoprint);
            // The wait overlay is up while the page is captured in the background, and is hidden
            // again once BmpActivity has been started.
            assertEquals(View.VISIBLE, splash.getVisibility());
            waitFor(() -> (toBmp[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(View.GONE, splash.getVisibility());
        }
        assertEquals(BmpActivity.class.getName(), className(toBmp[0]));
        Uri shot = toBmp[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // EXTRA_STREAM is a file URI of the captured image, and that image holds ink.
        assertTrue(darkPixels(new File(shot.getPath())) > 0);

        try (ActivityController<BmpActivity> c = Robolectric.buildActivity(BmpActivity.class, toBmp[0]).setup()) {
            ImageView preview = c.get().findViewById(R.id.bmpPreview);
            waitFor(() -> preview.getDrawable() != null);
            // The preview shows the image at 384 px wide.
            assertEquals(384, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
            shadowOf(c.get()).clickMenuItem(R.id.texttoprint);
        }
        Intent job = shadowOf(app).getNextStartedService();
        // BmpActivity prints by sharing the same captured file to PrintService as an image.
        assertEquals(Intent.ACTION_SEND, job.getAction());
        assertEquals("image/*", job.getType());
        assertEquals(shot, job.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(darkPixels(print(job)) > 0);
    }

    @Test
    public void editorPrintsItsText() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        try (ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class).setup()) {
            ((EditText) c.get().findViewById(R.id.inputarea)).setText("Hello printer");
            shadowOf(c.get()).clickMenuItem(R.id.texttoprint);
        }
        Intent job = shadowOf(app).getNextStartedService();
        // The editor sends its text with a newline appended.
        assertEquals("Hello printer\n", job.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(darkPixels(print(job)) > 0);
    }

    @Test
    public void modelButtonStoresWidthDpiAndPauseAndChecksItsRadio() {
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            c.get().findViewById(R.id.radioModelC1).performClick();
        }
        AppSettings s = new AppSettings();
        // The C1 button stores its line width, resolution and pause together: 936 dots, 304 dpi
        // and 6000.
        assertEquals(936, s.getDots_per_line());
        assertEquals(304, s.getDots_per_inch());
        assertEquals(6000, s.getSleepAfter());
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            // A new settings screen checks the radio from the stored values, not from the last
            // click.
            assertTrue(((RadioButton) c.get().findViewById(R.id.radioModelC1)).isChecked());
            assertFalse(((RadioButton) c.get().findViewById(R.id.radioModelP1)).isChecked());
        }
    }

    @Test
    public void settingsShowsWhatThePrinterReports() throws Exception {
        new AppSettings().setMac(PaperangPrinter.pair());
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            SettingsActivity a = c.get();
            TextView sn = a.findViewById(R.id.info_paperang_sn);
            // The serial number is the field the wait watches; the other fields are read after it
            // has appeared.
            waitFor(() -> sn.length() > 0);
            assertEquals(PaperangPrinter.MODEL, ((TextView) a.findViewById(R.id.info_paperang_model)).getText().toString());
            assertEquals(PaperangPrinter.FIRMWARE, ((TextView) a.findViewById(R.id.info_paperang_ver)).getText().toString());
            assertEquals(PaperangPrinter.BATTERY + "%", ((TextView) a.findViewById(R.id.info_paperang_bat)).getText().toString());
            assertEquals(PaperangPrinter.SERIAL, sn.getText().toString());
            // The self-test button is shown once the printer has answered.
            assertEquals(View.VISIBLE, a.findViewById(R.id.selfTestPrint).getVisibility());
            settle(a);
        }
    }

    @Test
    public void pickingADeviceStoresItAndCloses() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("Paperang_P1");
        // One bonded device with a name, so the list holds it before any discovery.
        shadowOf(bt).setBondedDevices(Set.of(bonded));
        try (ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup()) {
            DeviceListActivity a = c.get();
            // discovery finds a new device and the bonded one again; each is listed once
            for (String mac : new String[]{"66:77:88:99:AA:BB", "00:11:22:33:44:55"}) {
                a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice(mac)));
            }
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = a.findViewById(R.id.btDevList);
            // Three sightings in all, the bonded device plus two found by discovery, give two
            // entries because the bonded one found again is not added twice.
            assertEquals(2, list.getAdapter().getCount());
            // The first entry is the bonded device; picking it stores its MAC and name and closes
            // the screen.
            shadowOf(list).performItemClick(0);
            AppSettings s = new AppSettings();
            assertEquals("00:11:22:33:44:55", s.get_mac());
            assertEquals("Paperang_P1", s.get_bt_name());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void printerLinkStoresTheMacAndAShortOneIsNotRecognized() throws Exception {
        for (String id : new String[]{"AABBCCDDEEFF", "AABBCC"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paperang.cn/app?deviceId=" + id), app, SettingsActivity.class);
            settle(Robolectric.buildActivity(SettingsActivity.class, link).setup().get());
            // The 12-digit id is stored as a colon-separated MAC; the 6-digit id changes nothing,
            // so the same MAC is still stored after the second pass.
            assertEquals("AA:BB:CC:DD:EE:FF", new AppSettings().get_mac());
        }
        assertTrue(ShadowToast.showedToast("Printer not recognized"));
    }

    @Test
    public void configStoresModePortAndWidthAndRefusesWidth50() {
        try (ActivityController<ConfigActivity> c = Robolectric.buildActivity(ConfigActivity.class).setup()) {
            ConfigActivity a = c.get();
            a.findViewById(R.id.radio9100raw).performClick();
            ((Spinner) a.findViewById(R.id.portSpinner)).setSelection(2);
            EditText width = a.findViewById(R.id.editPixelsWidth);
            for (String w : new String[]{"576", "50"}) {
                width.setText(w);
                // Each save click takes the current width: 576 is stored, then 50 is refused with
                // a toast and 576 stays.
                a.findViewById(R.id.saveGraphics).performClick();
            }
            // Runs what the clicks posted, so the toast and stored values are in place before the
            // screen closes.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Settings s = new Settings();
        assertEquals(Settings.MODE_RAW, s.getMode());
        // Spinner position 2 is stored as port 9104.
        assertEquals(9104, s.getPort());
        assertEquals(576, s.getWidth());
        assertTrue(ShadowToast.showedToast("Wrong input"));
    }

    @Test
    public void screenshotDrawsThePageOnTheMainThread() throws Exception {
        try (ActivityController<BrowseActivity> c = Robolectric.buildActivity(BrowseActivity.class).setup()) {
            Thread[] drawnOn = new Thread[1];
            WebView page = new WebView(c.get()) {
                @Override
                public void draw(Canvas canvas) {
                    // Records the thread that draws the page, the only thing the override adds.
                    drawnOn[0] = Thread.currentThread();
                    super.draw(canvas);
                }
            };
            page.loadDataWithBaseURL(null, "<p>A page</p>", "text/html", "UTF-8", null);
            ViewUnit.bound(c.get(), page);
            new ScreenshotTask(c.get(), page).execute();
            // The task starts an activity once its capture is done, which marks the draw as over.
            waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
            // The page must have been drawn on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), drawnOn[0]);
        }
    }
}
