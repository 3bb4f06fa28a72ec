/*
 * STAND-IN (test/start harness, not app code): a Paperang thermal printer on Robolectric's
 * Bluetooth. A custom shadow of BluetoothDevice (registered in src/test/resources/
 * robolectric.properties), replacing Robolectric's ShadowBluetoothDevice, whose one static socket
 * cannot reconnect: here each createRfcommSocketToServiceRecord gives a fresh socket, served by its
 * own thread as the printer.
 *
 * The printer is at MAC, once paired: call PaperangPrinter.pair() in a test (or the start harness),
 * as a user pairs it in the phone's settings; it returns MAC. Any other address, or the printer
 * unpaired, refuses the connect as a real phone would.
 *
 * It speaks the frame protocol: 0x02, command, packet index, payload length (2 bytes LE), payload,
 * CRC-32 of the payload seeded with the CRC key (4 bytes LE), 0x03. Frames with a bad CRC or end
 * byte are dropped. The key starts as STANDARD_KEY; command 24 (sealed with STANDARD_KEY) sets a
 * new one. Replies are sealed with STANDARD_KEY and carry command + 1. It answers the info queries
 * with its identity (MODEL, FIRMWARE, BATTERY, SERIAL), prints data rows (command 0, 1 bit a dot,
 * bit 7 leftmost), feeds (26, dots LE), prints its test page (27, its identity as text).
 *
 * Printouts: the rows printed over one connection are written, when the app closes it, as one PNG
 * (black dots on white, the printer's width) into the folder given by the system property
 * "paperang.printouts" (default: the app's cache dir). The line is 384 dots, or the system property
 * "paperang.dots" (read at connect). Tests: PaperangPrinter.lastPrintout() (or printouts()) waits
 * for the open connections to close (up to 5 s each) and returns the PNG file(s) written so far;
 * read one with BitmapFactory.decodeFile.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class PaperangPrinter extends ShadowBluetoothDevice {

    public static final String MAC = "00:15:83:A4:02:D1";
    public static final String NAME = "Paperang";
    public static final String MODEL = "P1";
    public static final String FIRMWARE = "1.2.6";
    public static final String SERIAL = "SP1000042";
    public static final int BATTERY = 87;
    public static final int STANDARD_KEY = 0x35769521;

    static final int PRINT_DATA = 0, GET_VERSION = 4, GET_MODEL = 6, GET_SN = 10, GET_BAT_STATUS = 16,
            SET_CRC_KEY = 24, FEED_LINE = 26, PRINT_TEST_PAGE = 27;

    private static final List<Thread> served = new ArrayList<>();
    private static final List<File> printouts = new ArrayList<>();
    private static int counter = 0;

    @RealObject
    private BluetoothDevice device;

    /** Pairs the printer with the default adapter (bonded, named NAME); returns its MAC. */
    public static String pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        ShadowBluetoothDevice shadow = Shadow.extract(printer);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setName(NAME);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(printer);
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
        return MAC;
    }

    /** The PNG files printed so far, after the open connections have closed (5 s at most each). */
    public static List<File> printouts() {
        List<Thread> threads;
        synchronized (served) {
            threads = new ArrayList<>(served);
            served.clear();
        }
        for (Thread t : threads) {
            try {
                t.join(5000);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (printouts) {
            return new ArrayList<>(printouts);
        }
    }

    /** The last PNG printed, or null. */
    public static File lastPrintout() {
        List<File> all = printouts();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (MAC.equals(device.getAddress()) && getBondState() == BluetoothDevice.BOND_BONDED) {
            String dir = System.getProperty("paperang.printouts");
            Connection c = new Connection(socket, dir != null ? new File(dir) : RuntimeEnvironment.getApplication().getCacheDir(),
                    Integer.getInteger("paperang.dots", 384));
            Thread t = new Thread(c::serve, "paperang-stand-in");
            t.setDaemon(true);
            synchronized (served) {
                served.add(t);
            }
            t.start();
        } else {
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            socket.close();
        }
        return socket;
    }

    /** zlib's crc32(data, key): CRC-32 (reflected 0xEDB88320) continued from key. */
    static int crc32(int key, byte[] data) {
        int c = ~key;
        for (byte b : data) {
            c ^= b & 0xFF;
            for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
        }
        return ~c;
    }

    static int le(byte[] a, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (a[at + i] & 0xFF);
        return v;
    }

    /** One connection: the printer's side of the socket. */
    static class Connection {
        final BluetoothSocket socket;
        final File folder;
        final int lineDots, lineBytes;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final ByteArrayOutputStream rows = new ByteArrayOutputStream();
        OutputStream toApp;
        int key = STANDARD_KEY, index = 0;

        Connection(BluetoothSocket socket, File folder, int lineDots) {
            this.socket = socket;
            this.folder = folder;
            this.lineDots = lineDots;
            this.lineBytes = (lineDots + 7) / 8;
        }

        void serve() {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            InputStream fromApp = shadow.getOutputStreamSink();
            toApp = shadow.getInputStreamFeeder();
            byte[] buf = new byte[4096];
            while (true) {
                int n;
                try {
                    n = fromApp.read(buf); // -1 once the app closes its output stream
                } catch (IOException e) { // "Pipe broken": the writing thread ended, the link may stay
                    if (!socket.isConnected()) break;
                    continue;
                }
                if (n < 0) break;
                pending.write(buf, 0, n);
                decode();
            }
            save();
        }

        void decode() {
            byte[] a = pending.toByteArray();
            int p = 0;
            while (p < a.length) {
                if (a[p] != 0x02) {
                    p++;
                    continue;
                }
                if (a.length - p < 5) break;
                int len = le(a, p + 3, 2);
                if (a.length - p < len + 10) break;
                if (a[p + len + 9] != 0x03) {
                    p++;
                    continue;
                }
                int cmd = a[p + 1] & 0xFF;
                byte[] payload = Arrays.copyOfRange(a, p + 5, p + 5 + len);
                if (le(a, p + 5 + len, 4) == crc32(cmd == SET_CRC_KEY ? STANDARD_KEY : key, payload))
                    handle(cmd, payload);
                p += len + 10;
            }
            pending.reset();
            pending.write(a, p, a.length - p);
        }

        void handle(int cmd, byte[] payload) {
            switch (cmd) {
                case PRINT_DATA:
                    rows.write(payload, 0, payload.length);
                    break;
                case FEED_LINE:
                    rows.write(new byte[le(payload, 0, 2) * lineBytes], 0, le(payload, 0, 2) * lineBytes);
                    break;
                case PRINT_TEST_PAGE:
                    testPage();
                    break;
                case SET_CRC_KEY:
                    key = le(payload, 0, 4);
                    break;
                case GET_VERSION:
                    reply(cmd, FIRMWARE.getBytes(StandardCharsets.US_ASCII));
                    break;
                case GET_MODEL:
                    reply(cmd, MODEL.getBytes(StandardCharsets.US_ASCII));
                    break;
                case GET_SN:
                    reply(cmd, SERIAL.getBytes(StandardCharsets.US_ASCII));
                    break;
                case GET_BAT_STATUS:
                    reply(cmd, new byte[]{(byte) BATTERY});
                    break;
                default: // heat density and the rest: taken, nothing to show
            }
        }

        void reply(int query, byte[] payload) {
            int crc = crc32(STANDARD_KEY, payload);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x02);
            f.write(query + 1);
            f.write(index++);
            f.write(payload.length);
            f.write(payload.length >> 8);
            f.write(payload, 0, payload.length);
            for (int i = 0; i < 4; i++) f.write(crc >> (8 * i));
            f.write(0x03);
            try {
                toApp.write(f.toByteArray());
                toApp.flush();
            } catch (IOException ignored) { // the app has closed its side
            }
        }

        /** Its identity as text, one line each. */
        void testPage() {
            String[] lines = {"Model " + MODEL, "Firmware " + FIRMWARE, "Battery " + BATTERY + "%", "SN " + SERIAL};
            Bitmap page = Bitmap.createBitmap(lineDots, 32 * lines.length + 16, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(page);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(24);
            for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 8, 32 * (i + 1), paint);
            for (int y = 0; y < page.getHeight(); y++) {
                byte[] row = new byte[lineBytes];
                for (int x = 0; x < lineDots; x++)
                    if (Color.red(page.getPixel(x, y)) < 128) row[x / 8] |= (byte) (0x80 >> (x % 8));
                rows.write(row, 0, lineBytes);
            }
        }

        void save() {
            byte[] dots = rows.toByteArray();
            int height = dots.length / lineBytes;
            if (height == 0) return;
            int[] pixels = new int[lineDots * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < lineDots; x++)
                    pixels[y * lineDots + x] = (dots[y * lineBytes + x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE;
            Bitmap png = Bitmap.createBitmap(pixels, lineDots, height, Bitmap.Config.ARGB_8888);
            File file;
            synchronized (printouts) {
                file = new File(folder, "paperang-" + (++counter) + ".png");
            }
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            synchronized (printouts) {
                printouts.add(file);
            }
        }
    }
}
