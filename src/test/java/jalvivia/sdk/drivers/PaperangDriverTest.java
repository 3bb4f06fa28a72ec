/*
 * Runs the driver on Robolectric against the printer that pair() sets up, and checks what it
 * prints and what it answers. connect() builds a driver with the default profile over Bt and
 * asserts the connect result. listen() collects the bytes the printer sends back, and replies()
 * waits until those bytes parse into a given number of responses. printout() loads the last
 * printed image, and black() counts its black pixels in a rectangle. The tests cover image width
 * and dithering, text and code rendering, parsing of info replies including split and corrupted
 * frames, connect errors, and reconnecting after a disconnect.
 */
package jalvivia.sdk.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.api.attributes.AttributesString;
import jalvivia.api.command.CommandBarcode;
import jalvivia.api.command.CommandDrawLine;
import jalvivia.api.command.CommandLeftRightText;
import jalvivia.api.command.CommandQRcode;
import jalvivia.sdk.drivers.paperang.responses.BatteryResponse;
import jalvivia.sdk.drivers.paperang.responses.IResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelVersionResponse;
import jalvivia.sdk.drivers.paperang.responses.SerialNumberResponse;
import jalvivia.sdk.transport.Bt;
import jalvivia.sdk.utils.BytesBuffer;
import ru.a402d.paperang.AppSettings;
import standin.PaperangPrinter;

@RunWith(RobolectricTestRunner.class)
public class PaperangDriverTest {

    /**
     * Gives the driver a Context and supplies the strings that the error messages are compared
     * against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the app does: the stored profile, Bt to the paired printer. */
    private PaperangDriver connect(String mac, String expected) {
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        Bt bt = new Bt();
        bt.setConnectParam(mac);
        bt.injectDriver(driver);
        // Each caller states the connect result it expects, either "ok" or an error message.
        assertEquals(expected, driver.connectPrinter(bt));
        return driver;
    }

    /** What the printer sends back to the driver, as it comes. */
    private static BytesBuffer listen(PaperangDriver driver) {
        BytesBuffer received = new BytesBuffer();
        // Only receiveFromDevice keeps data. The other callbacks ignore progress and errors, and
        // isCancelled returning false keeps the task running.
        driver.interactiveTask(new PosDriverInterface.TaskForTransport() {
            public void sentToDevice(byte[] buffer) {
            }

            public void receiveFromDevice(byte[] buffer) {
                // Locks the same object that replies() locks, so a read never sees a chunk that is
                // only half added.
                synchronized (received) {
                    received.add(buffer);
                }
            }

            public void deviceProgress(String message) {
            }

            public void deviceError(String error) {
            }

            public boolean isCancelled() {
                return false;
            }
        });
        return received;
    }

    /** The bytes received, once they hold n replies (3 s at most). */
    private static byte[] replies(BytesBuffer received, int n) throws InterruptedException {
        byte[] all = new byte[0];
        // Starts from an empty array, so at least one 10 ms sleep happens before the first read.
        // If the limit runs out, whatever arrived is returned, and the caller's size assertion
        // then fails.
        for (int i = 0; i < 300 && PaperangDriver.parseResponse(all).size() < n; i++) {
            Thread.sleep(10);
            synchronized (received) {
                all = received.getBuffer();
            }
        }
        return all;
    }

    private static Bitmap printout() {
        // Each test calls this after disconnectPrinter, once the print has been written.
        return BitmapFactory.decodeFile(PaperangPrinter.lastPrintout().getPath());
    }

    private static int black(Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (b.getPixel(x, y) == Color.BLACK) n++;
        return n;
    }

    @Test
    public void imagePrintsAsDitheredRowsOfTheProfilesWidth() {
        // Both the property and the stored setting are set to 576 dots. The property is cleared in
        // finally, so the other tests keep the 384-dot width.
        System.setProperty("paperang.dots", "576");
        try {
            new AppSettings().setDots_per_line(576);
            PaperangDriver driver = connect(PaperangPrinter.pair(), "ok");
            Bitmap image = Bitmap.createBitmap(576, 60, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // A solid black block, 100 x 40, at (10, 10).
            new Canvas(image).drawRect(10, 10, 110, 50, paint);
            paint.setColor(Color.rgb(128, 128, 128));
            // A mid-gray block of the same size. Dithering should turn about half of its 4000
            // pixels black, hence the 1400 to 2600 range below.
            new Canvas(image).drawRect(300, 10, 400, 50, paint);
            driver.printImage(image, new AttributesImage(1));
            driver.disconnectPrinter();

            Bitmap out = printout();
            // The image already has the profile's width, so it prints at 576 x 60 without scaling.
            assertEquals(576, out.getWidth());
            assertEquals(60, out.getHeight());
            assertEquals(100 * 40, black(out, 10, 10, 110, 50));
            int gray = black(out, 300, 10, 400, 50);
            assertTrue("gray is dithered: " + gray, gray > 1400 && gray < 2600);
            // No black pixels anywhere except in the two blocks: the page total is 4000 plus the
            // gray count.
            assertEquals(100 * 40 + gray, black(out, 0, 0, 576, 60));
        } finally {
            System.clearProperty("paperang.dots");
        }
    }

    @Test
    public void textPrintsAsAnImage() {
        PaperangDriver driver = connect(PaperangPrinter.pair(), "ok");
        driver.text("Hello", new AttributesString());
        driver.disconnectPrinter();

        Bitmap out = printout();
        // The default 384-dot width applies, since the property is not set here.
        assertEquals(384, out.getWidth());
        assertTrue(out.getHeight() > 15);
        // The short text sits at the left edge: there is ink in the first 100 columns and none to
        // the right of them.
        assertTrue(black(out, 0, 0, 100, out.getHeight()) > 100);
        assertEquals(0, black(out, 100, 0, 384, out.getHeight()));
    }

    @Test
    public void infoQueriesComeBackThroughParseResponse() throws Exception {
        // Built by hand instead of through connect(), so listen() is attached before the connect
        // and every reply is collected.
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        BytesBuffer received = listen(driver);
        Bt bt = new Bt();
        bt.setConnectParam(PaperangPrinter.pair());
        bt.injectDriver(driver);
        assertEquals("ok", driver.connectPrinter(bt));
        // the queries go under the new key: the printer answers only if it took the key
        driver.registerCrcKey();
        driver.getHardwareModel();
        driver.getHardwareVersion();
        driver.getBattery();
        driver.getSerialNumber();
        // Waits for the four replies before disconnecting.
        byte[] all = replies(received, 4);
        driver.disconnectPrinter();

        // Replies arrive in query order: model, version, battery, serial.
        List<IResponse> r = PaperangDriver.parseResponse(all);
        assertEquals(4, r.size());
        assertEquals(PaperangPrinter.MODEL, ((ModelResponse) r.get(0)).getModel());
        assertEquals(PaperangPrinter.FIRMWARE, ((ModelVersionResponse) r.get(1)).getModelVersion());
        assertEquals(PaperangPrinter.BATTERY, ((BatteryResponse) r.get(2)).getPercent());
        assertEquals(PaperangPrinter.SERIAL, ((SerialNumberResponse) r.get(3)).getSn());

        // a frame split across two reads: the first part gives only the frames before it
        assertEquals(3, PaperangDriver.parseResponse(Arrays.copyOf(all, all.length - 4)).size());
        // a bad CRC in the first frame (model "P1": CRC from byte 7) is not taken, the rest are
        all[7] ^= 1;
        // With the first frame rejected for its CRC, the version reply comes first.
        r = PaperangDriver.parseResponse(all);
        assertEquals(3, r.size());
        assertTrue(r.get(0) instanceof ModelVersionResponse);
    }

    @Test
    public void connectReturnsTheTransportsMessage() {
        // The transport rejects a lowercase address with its own message, and connect returns that
        // message unchanged.
        String lowerCase = PaperangPrinter.pair().toLowerCase();
        connect(lowerCase, lowerCase + " is not a valid Bluetooth address");
        // A well-formed address of a device that is not paired yields the device_not_paired
        // string.
        PaperangDriver driver = connect("00:15:83:A4:02:D2", app.getString(jalvivia.sdk.R.string.device_not_paired));
        // a write after a failed connect tries again and fails too, instead of sending nothing as "ok"
        driver.testPage();
        // The write fails with the same connect error, not with a different message.
        assertEquals(app.getString(jalvivia.sdk.R.string.device_not_paired), driver.getErrorMessage());
    }

    @Test
    public void btConnectsAgainAfterADisconnect() throws Exception {
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        BytesBuffer received = listen(driver);
        Bt bt = new Bt();
        bt.setConnectParam(PaperangPrinter.pair());
        assertEquals("ok", driver.connectPrinter(bt));
        driver.disconnectPrinter();
        // a write connects for itself again, and prints
        int printed = PaperangPrinter.printouts().size();
        driver.testPage();
        assertFalse(driver.isError());
        assertEquals(printed + 1, PaperangPrinter.printouts().size());
        // and a new connect reads the printer's replies again
        assertEquals("ok", driver.connectPrinter(bt));
        driver.getBattery();
        byte[] all = replies(received, 1);
        driver.disconnectPrinter();
        // The battery query is the only one sent, so it is the first reply parsed.
        assertEquals(PaperangPrinter.BATTERY, ((BatteryResponse) PaperangDriver.parseResponse(all).get(0)).getPercent());
    }

    @Test
    public void imageThatCannotBeSentAndLeftRightWithAnEmptySide() {
        // no printer connected: the image is not sent, and the driver says so
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        // A blank 100 x 20 image with no printer connected: isError must be set because the image
        // cannot be sent.
        driver.printImage(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888), new AttributesImage(1));
        assertTrue(driver.isError());

        // an empty left text prints only the right one, at the right edge
        driver = connect(PaperangPrinter.pair(), "ok");
        AttributesString attr = new AttributesString();
        driver.leftRight(new CommandLeftRightText("", attr, 0, "9.99", attr, 0));
        driver.disconnectPrinter();
        Bitmap out = printout();
        // The first 300 columns stay blank; ink appears only near the right edge, between columns
        // 330 and 384.
        assertEquals(0, black(out, 0, 0, 300, out.getHeight()));
        assertTrue(black(out, 330, 0, 384, out.getHeight()) > 0);
    }

    @Test
    public void barcodeQrCodeCharLineAndLeftRightTextReachThePrinterAsRows() throws Exception {
        PaperangDriver driver = connect(PaperangPrinter.pair(), "ok");
        AttributesString attr = new AttributesString();
        driver.barcode(new CommandBarcode("code128", "ABC-123", 2, 80, 0, "none", "center"));
        driver.scrollPaper(2);
        driver.qrcode(new CommandQRcode("https://example.org/q", 4, "center"));
        driver.scrollPaper(2);
        driver.drawCharLine(new CommandDrawLine('=', attr));
        driver.scrollPaper(2);
        driver.leftRight(new CommandLeftRightText("Total", attr, 0, "9.99", attr, 0));
        driver.disconnectPrinter();

        Bitmap out = printout();
        // four blocks of ink, apart by the feeds (2 lines of 1/6 inch at 203 dpi: 66 blank rows)
        List<int[]> blocks = new java.util.ArrayList<>();
        // Starting the counter at 66 lets the first ink row open a block even at the very top of
        // the printout.
        int blank = 66;
        for (int y = 0; y < out.getHeight(); y++) {
            boolean ink = black(out, 0, y, 384, y + 1) > 0;
            // A new block opens only after at least 66 blank rows, so gaps inside a code or a text
            // line do not split it. Each ink row moves the current block's end down.
            if (ink && blank >= 66) blocks.add(new int[]{y, y});
            if (ink) blocks.get(blocks.size() - 1)[1] = y + 1;
            blank = ink ? 0 : blank + 1;
        }
        // Four blocks in print order: barcode, QR code, char line, left-right text.
        assertEquals(4, blocks.size());
        int[] line = blocks.get(2), leftRight = blocks.get(3);
        // The '=' line reaches both edges, with ink in the first and the last 20 columns; the
        // left-right line does the same.
        assertTrue(black(out, 0, line[0], 20, line[1]) > 0 && black(out, 364, line[0], 384, line[1]) > 0);
        assertTrue(black(out, 0, leftRight[0], 20, leftRight[1]) > 0 && black(out, 364, leftRight[0], 384, leftRight[1]) > 0);
        // The left and right texts sit apart, with nothing between columns 100 and 280.
        assertEquals(0, black(out, 100, leftRight[0], 280, leftRight[1]));
        int[] px = new int[out.getWidth() * out.getHeight()];
        out.getPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        Set<String> codes = new HashSet<>();
        // ZXing decodes every code on the printout. The set must hold exactly the two encoded
        // texts, which shows both codes print in readable form.
        for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(out.getWidth(), out.getHeight(), px)))))
            codes.add(r.getText());
        assertEquals(new HashSet<>(Arrays.asList("ABC-123", "https://example.org/q")), codes);
    }
}
