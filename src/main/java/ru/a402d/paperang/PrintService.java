package ru.a402d.paperang;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.drivers.PosDriverInterface;
import jalvivia.sdk.transport.Bt;
import jalvivia.sdk.utils.File;

import ru.a402d.utils.Data;

/**
 * Prints what each start intent carries (text, image, PDF, the files of a multiple share, raw
 * printer data) on the saved Bluetooth printer. Jobs run off the main thread, one at a time, in the
 * order the intents arrive.
 */
public class PrintService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            executor.execute(() -> {
                print(intent);
                // The share's cached copies go with the job, whether it printed or not.
                Data.deleteTempFiles(intent);
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    private void print(Intent intent) {
        AppSettings settings = new AppSettings();
        // The all-zero MAC means no printer has been chosen yet.
        if ("00:00:00:00:00:00".equals(settings.get_mac())) {
            App.showToast("Setup your printer first");
            return;
        }

        PaperangDriver driver = new PaperangDriver(settings.defaultPaperangProfile(), this);
        driver.interactiveTask(new PosDriverInterface.TaskForTransport() {
            @Override
            public void sentToDevice(byte[] bytes) {
            }

            @Override
            public void receiveFromDevice(byte[] bytes) {
            }

            @Override
            public void deviceProgress(String s) {
                App.showToast(s);
            }

            @Override
            public void deviceError(String s) {
                App.showToast(s);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });

        Bt bt = new Bt();
        bt.setConnectParam(settings.get_mac());
        bt.injectDriver(driver);
        String result = driver.connectPrinter(bt);
        if (!"ok".equals(result)) {
            App.showError(result);
        } else {
            driver.initialize();
            // The paper feed only follows a job that handed the printer something.
            if (printRaw(driver, intent) || Data.getPrintData(driver, intent)) {
                driver.finish();
            }
            try {
                Thread.sleep(settings.getSleepAfter());
            } catch (InterruptedException ignored) {
            }
            driver.disconnectPrinter();
        }
    }

    /**
     * The network printer's RAW mode hands over a .prn file: bytes already in the printer's own
     * language, with no MIME type, which Data would only report as a read error. They go to the
     * printer unchanged.
     */
    private boolean printRaw(PaperangDriver driver, Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return false;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null || !uri.toString().toLowerCase().endsWith(".prn")) return false;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            driver.bytes(File.readBinary(in));
        } catch (Exception e) {
            App.showError(e.getMessage());
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
