package ru.a402d.paperang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import jalvivia.api.attributes.AttributesString;
import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.transport.PrintToMemory;
import standin.PaperangPrinter;

/** Test helpers: run PrintService as Android would and read the stand-in printer's printouts as rows. */
public class Printouts {
    public static final int LINE = 48; // bytes in a 384-dot row

    /** Pairs the stand-in printer and saves it as the app's printer, with no pause after a job. */
    public static void usePrinter() {
        AppSettings s = new AppSettings();
        s.setMac(PaperangPrinter.pair());
        s.setSleepAfter(0);
    }

    /** Runs the main looper until the condition holds; fails when it never does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs PrintService with the intent until the job stops the service; the printouts it made. */
    public static List<File> print(Intent intent) throws InterruptedException {
        int before = PaperangPrinter.printouts().size();
        ShadowService service = shadowOf(Robolectric.buildService(PrintService.class, intent).create().startCommand(0, 1).get());
        for (int i = 0; i < 600 && service.getStopSelfId() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<File> all = PaperangPrinter.printouts();
        return all.subList(before, all.size());
    }

    /** The rows of the print-data frames in a Paperang job. */
    public static byte[] rows(byte[] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p + 10 <= frames.length; ) {
            int len = (frames[p + 3] & 0xFF) | (frames[p + 4] & 0xFF) << 8;
            if (frames[p + 1] == PaperangDriver.CMD_PRINT_DATA) out.write(frames, p + 5, len);
            p += len + 10;
        }
        return out.toByteArray();
    }

    /** The rows the app's driver makes of a text. */
    public static byte[] textRows(String text) {
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), RuntimeEnvironment.getApplication());
        PrintToMemory memory = new PrintToMemory();
        driver.connectPrinter(memory);
        driver.text(text, new AttributesString());
        return rows(memory.getBuffer());
    }

    /** The first rows of an image (black dots) in the printer's row format. */
    public static byte[] rows(Bitmap b, int height) {
        byte[] r = new byte[height * LINE];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < LINE * 8; x++)
                if (b.getPixel(x, y) == Color.BLACK) r[y * LINE + x / 8] |= (byte) (0x80 >> (x % 8));
        return r;
    }

    public static byte[] rows(File png, int height) {
        return rows(BitmapFactory.decodeFile(png.getPath()), height);
    }

    /** A 384-dot wide black and white pattern, different for each seed. */
    public static Bitmap pattern(int height, int seed) {
        Bitmap b = Bitmap.createBitmap(LINE * 8, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < LINE * 8; x++)
                b.setPixel(x, y, (x / 8 + y * seed) % 3 == 0 ? Color.BLACK : Color.WHITE);
        return b;
    }
}
