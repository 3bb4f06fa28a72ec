package ru.a402d.p910nd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.a402d.paperang.Printouts.LINE;
import static ru.a402d.paperang.Printouts.pattern;
import static ru.a402d.paperang.Printouts.print;
import static ru.a402d.paperang.Printouts.rows;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.transport.PrintToMemory;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.Printouts;
import ru.a402d.paperang.R;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by any test that starts the service, so that stop() can send EVENT_STOP afterwards; null
     * when there is nothing to stop.
     */
    private ServiceController<P9100Service> service;

    @Before
    public void printer() {
        Printouts.usePrinter();
    }

    @After
    public void stop() {
        // Start id 2 follows the start made with id 1.
        if (service != null) service.withIntent(new Intent().putExtra(P9100Service.EVENT_STOP, true)).startCommand(0, 2);
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 50 ms while the listener is not yet open. The failure after 101 retries,
        // about 5 s, is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Starts the network printer in the mode on the port, sends the bytes and prints what it passes on. */
    private List<File> send(int mode, int port, byte[] data) throws Exception {
        Settings s = new Settings();
        s.setMode(mode);
        s.setPort(port);
        service = Robolectric.buildService(P9100Service.class, new Intent().putExtra(P9100Service.EVENT_START, true)).create().startCommand(0, 1);
        // Closing the socket ends the stream the service reads, which ends the received job.
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write(data);
        }
        return print(nextJob());
    }

    /** The PrintService start that the network printer makes of what it received. */
    private Intent nextJob() throws InterruptedException {
        Intent job = null;
        // Polls up to 400 times at 50 ms, about 20 s. If no service start appears, job stays null
        // and the test fails on the next line.
        for (int i = 0; i < 400 && job == null; i++) {
            Thread.sleep(50);
            job = shadowOf(app).getNextStartedService();
        }
        assertEquals(PrintService.class.getName(), job.getComponent().getClassName());
        return job;
    }

    private static int port(int i) {
        // Each test takes its own index into the port list.
        return Integer.parseInt(Settings.getPortList().get(i));
    }

    @Test
    public void rawBytesReachThePrinterUnchanged() throws Exception {
        // The driver encodes a 10-row pattern into frames in memory. Raw mode must pass those
        // bytes on so the printout's first 10 rows equal the pattern.
        Bitmap image = pattern(10, 1);
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        PrintToMemory memory = new PrintToMemory();
        driver.connectPrinter(memory);
        driver.printImage(image, new AttributesImage());
        List<File> out = send(Settings.MODE_RAW, port(0), memory.getBuffer());
        assertArrayEquals(rows(image, 10), rows(out.get(0), 10));
    }

    @Test
    public void textIsDecodedWithTheChosenEncoding() throws Exception {
        // The ASCII text reads the same in Cp1251. The expected rows are those the driver draws
        // for the text with a newline, and want.length / LINE gives their count, at 48 bytes a
        // row.
        new Settings().setEncode("Cp1251");
        List<File> out = send(Settings.MODE_TXT, port(1), "Network text".getBytes(StandardCharsets.US_ASCII));
        byte[] want = Printouts.textRows("Network text\n");
        assertArrayEquals(want, rows(out.get(0), want.length / LINE));
    }

    @Test
    public void pdfPagesArePrinted() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // A 100 x 60 point page with a filled 60 x 20 rectangle. The test only asks for more
            // than 1000 black pixels in the printout.
            PDPage page = new PDPage(new PDRectangle(100, 60));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(20, 20, 60, 20);
                cs.fill();
            }
            doc.save(pdf);
        }
        List<File> out = send(Settings.MODE_PDF, port(2), pdf.toByteArray());
        Bitmap b = BitmapFactory.decodeFile(out.get(0).getPath());
        int black = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == Color.BLACK) black++;
        assertTrue(black > 1000);
    }

    @Test
    public void virtualPrinterGivesExactlyTheRasterDots() throws Exception {
        byte[] dots = rows(pattern(4, 2), 4);
        ByteArrayOutputStream esc = new ByteArrayOutputStream();
        // GS v 0 with m 0, a width of LINE (48) bytes, or 384 dots, and 4 rows, followed by 4 × 48
        // = 192 dot bytes that virtual mode must print exactly.
        esc.write(new byte[]{0x1d, 'v', '0', 0, LINE, 0, 4, 0});
        esc.write(dots);
        List<File> out = send(Settings.MODE_VIRTUAL, port(3), esc.toByteArray());
        assertArrayEquals(dots, rows(out.get(0), 4));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenSwitchedOnAndStopClosesThePort() throws Exception {
        // The service switch is not yet saved as on, so this boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Settings s = new Settings();
        s.setMode(Settings.MODE_RAW);
        s.setPort(port(4));
        s.setService9100(true);
        // Cleared so the next read sees only the start made by the second broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedService();
        assertTrue(boot.getBooleanExtra(P9100Service.EVENT_BOOT, false));

        // The service is started with the boot intent itself, which carries EVENT_BOOT.
        service = Robolectric.buildService(P9100Service.class, boot).create().startCommand(0, 1);
        connect(port(4)).close();
        // An empty connection in raw mode still yields a job, whose stream ends in .prn.
        assertTrue(nextJob().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".prn"));
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        assertEquals(ConfigActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        service.withIntent(new Intent().putExtra(P9100Service.EVENT_STOP, true)).startCommand(0, 2);
        // Nulled so that stop() does not send a second stop.
        service = null;
        // the listener is released once its pending accept returns
        boolean refused = false;
        // Up to 40 tries. Each connection that is still accepted is held 50 ms and closed, and the
        // loop ends at the first refusal.
        for (int i = 0; i < 40 && !refused; i++) {
            try (Socket late = new Socket("127.0.0.1", port(4))) {
                Thread.sleep(50);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }

    @Test
    public void configSwitchStartsTheNetworkPrinterAndAModeShowsOnlyItsOptions() {
        try (ActivityController<ConfigActivity> c = Robolectric.buildActivity(ConfigActivity.class).setup()) {
            ConfigActivity a = c.get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.cardWidth).getVisibility()); // virtual by default
            // The switch both starts the service with EVENT_START and saves the switch as on.
            a.findViewById(R.id.serviceRun).performClick();
            assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(P9100Service.EVENT_START, false));
            assertTrue(new Settings().isService9100());
            // Choosing text mode shows the encoding card and hides the width and code page cards.
            a.findViewById(R.id.radio9100text).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.cardEncode).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.cardWidth).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.cardCodePage).getVisibility());
        }
    }
}
