package jalvivia.sdk.drivers;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jalvivia.api.attributes.AttributesString;
import jalvivia.sdk.drivers.paperang.responses.BatteryResponse;
import jalvivia.sdk.drivers.paperang.responses.IResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelResponse;
import jalvivia.sdk.drivers.paperang.responses.ModelVersionResponse;
import jalvivia.sdk.drivers.paperang.responses.SerialNumberResponse;
import jalvivia.sdk.profiles.InterfacePrinterProfile;
import jalvivia.sdk.transport.Transport;

/**
 * Driver of Paperang thermal printers. Every command goes out as one frame: FRAME_BEGIN, command,
 * packet index, payload length (2 bytes, little-endian), payload, CRC-32 of the payload seeded
 * with the CRC key (4 bytes, little-endian), FRAME_END. Replies have the same shape and carry the
 * queried value. Images go out as raw rows of 1-bit dots (bit 7 is the leftmost dot).
 */
public class PaperangDriver extends AbstractDriver {

    public static final byte FRAME_BEGIN = 0x02;
    public static final byte FRAME_END = 0x03;

    public static final int CMD_PRINT_DATA = 0;
    /** Picked: no public fact known. */
    public static final int CMD_GET_VERSION = 4;
    /** Picked: no public fact known. */
    public static final int CMD_GET_MODEL = 6;
    /** Picked: no public fact known. */
    public static final int CMD_GET_SN = 10;
    public static final int CMD_GET_BAT_STATUS = 16;
    public static final int CMD_SET_CRC_KEY = 24;
    public static final int CMD_SET_HEAT_DENSITY = 25;
    /** Payload: the dots to feed, 2 bytes little-endian. */
    public static final int CMD_FEED_LINE = 26;
    public static final int CMD_PRINT_TEST_PAGE = 27;
    public static final int CMD_GET_HEAT_DENSITY = 28;
    /** Picked: a reply carries the command of its query plus this. */
    public static final int REPLY_OFFSET = 1;

    /**
     * Picked: the key the printer knows before any registerCrcKey. The set-key frame and every
     * reply are sealed with it.
     */
    public static final int STANDARD_CRC_KEY = 0x35769521;
    /** Picked: print data per frame, 21 rows of 48 bytes. */
    public static final int MAX_PRINT_PAYLOAD = 1008;
    /** Picked: heat density sent for the profile's darkness 0 light, 1 normal, 2 dark. */
    private static final int[] HEAT_DENSITY = {35, 65, 95};
    /** Picked: lines fed by finish() so the last rows clear the tear bar. */
    private static final int FINISH_FEED_LINES = 2;

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    private Transport transport;
    private int crcKey = STANDARD_CRC_KEY;
    private int packetIndex = 0;

    public PaperangDriver(InterfacePrinterProfile profile, Context context) {
        setInterfacePrinterProfile(profile);
        setContext(context);
    }

    /**
     * @return "ok" or the transport's message
     */
    public String connectPrinter(Transport transport) {
        this.transport = transport;
        transport.injectDriver(this);
        return transport.connect();
    }

    /** Does nothing when no transport was connected. */
    public void disconnectPrinter() {
        if (transport != null) transport.disconnect();
    }

    /** Sends the heat density of the profile's darkness. */
    public void initialize() {
        send(CMD_SET_HEAT_DENSITY, new byte[]{(byte) HEAT_DENSITY[getPrinterProfile().getDarkness()]});
    }

    /**
     * Packs each row of one byte per dot (1 is black) into the printer's line of
     * (dots_per_line + 7) / 8 bytes, cutting or padding it, and sends the rows in print-data frames.
     */
    @Override
    protected void graphics(byte[] bitmapData, int width, int height) {
        int lineBytes = (getPrinterProfile().getDots_per_line() + 7) / 8;
        int dots = Math.min(width, lineBytes * 8);
        int rowsPerFrame = Math.max(1, MAX_PRINT_PAYLOAD / lineBytes);
        for (int y = 0; y < height; y += rowsPerFrame) {
            int rows = Math.min(rowsPerFrame, height - y);
            byte[] payload = new byte[rows * lineBytes];
            for (int r = 0; r < rows; r++)
                for (int x = 0; x < dots; x++)
                    if (bitmapData[(y + r) * width + x] == 1)
                        payload[r * lineBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            if (!send(CMD_PRINT_DATA, payload)) return;
        }
    }

    @Override
    public void text(String text, AttributesString attributesString) {
        text_as_image(text, attributesString);
    }

    /** Sends the bytes unchanged, e.g. a job already in frames. */
    @Override
    public void bytes(byte[] data) {
        write(data);
    }

    /** Feeds the paper by lines of 1/6 inch. */
    public void scrollPaper(int lines) {
        int dots = lines * getPrinterProfile().getDensity() / 6;
        send(CMD_FEED_LINE, new byte[]{(byte) dots, (byte) (dots >> 8)});
    }

    public void finish() {
        scrollPaper(FINISH_FEED_LINES);
    }

    public void testPage() {
        send(CMD_PRINT_TEST_PAGE, new byte[0]);
    }

    /** Gives the printer a new CRC key (sent under STANDARD_CRC_KEY) for the frames that follow. */
    public void registerCrcKey() {
        crcKey = new Random().nextInt();
        send(CMD_SET_CRC_KEY, new byte[]{(byte) crcKey, (byte) (crcKey >> 8), (byte) (crcKey >> 16), (byte) (crcKey >> 24)});
    }

    public void getHardwareModel() {
        send(CMD_GET_MODEL, new byte[0]);
    }

    public void getHardwareVersion() {
        send(CMD_GET_VERSION, new byte[0]);
    }

    public void getBattery() {
        send(CMD_GET_BAT_STATUS, new byte[0]);
    }

    public void getSerialNumber() {
        send(CMD_GET_SN, new byte[0]);
    }

    /**
     * The replies of every complete frame in the bytes received so far. Frames with a wrong CRC
     * are skipped; bytes outside frames are passed over; an incomplete last frame is left.
     */
    public static List<IResponse> parseResponse(byte[] data) {
        List<IResponse> responses = new ArrayList<>();
        int p = 0;
        while (p < data.length) {
            if (data[p] != FRAME_BEGIN) {
                p++;
                continue;
            }
            if (p + 10 > data.length) break;
            int len = (data[p + 3] & 0xFF) | (data[p + 4] & 0xFF) << 8;
            if (p + len + 10 > data.length) break;
            if (data[p + len + 9] != FRAME_END) {
                p++;
                continue;
            }
            if (crc32(STANDARD_CRC_KEY, data, p + 5, len) == readInt(data, p + 5 + len)) {
                String value = new String(data, p + 5, len, StandardCharsets.US_ASCII);
                switch ((data[p + 1] & 0xFF) - REPLY_OFFSET) {
                    case CMD_GET_MODEL:
                        responses.add(new ModelResponse(value));
                        break;
                    case CMD_GET_VERSION:
                        responses.add(new ModelVersionResponse(value));
                        break;
                    case CMD_GET_SN:
                        responses.add(new SerialNumberResponse(value));
                        break;
                    case CMD_GET_BAT_STATUS:
                        responses.add(new BatteryResponse(data[p + 5] & 0xFF));
                        break;
                }
            }
            p += len + 10;
        }
        return responses;
    }

    @Override
    public void sentToDevice(byte[] buffer) {
        if (jobTask != null) jobTask.sentToDevice(buffer);
    }

    @Override
    public void receiveFromDevice(byte[] buffer) {
        if (jobTask != null) jobTask.receiveFromDevice(buffer);
    }

    /** zlib's crc32 continued from key: the reflected CRC-32 of len bytes from offset. */
    static int crc32(int key, byte[] data, int offset, int len) {
        int c = ~key;
        for (int i = offset; i < offset + len; i++) c = CRC_TABLE[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    private boolean send(int command, byte[] payload) {
        int crc = crc32(command == CMD_SET_CRC_KEY ? STANDARD_CRC_KEY : crcKey, payload, 0, payload.length);
        byte[] frame = new byte[payload.length + 10];
        frame[0] = FRAME_BEGIN;
        frame[1] = (byte) command;
        frame[2] = (byte) packetIndex++;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        for (int i = 0; i < 4; i++) frame[payload.length + 5 + i] = (byte) (crc >> (8 * i));
        frame[frame.length - 1] = FRAME_END;
        return write(frame);
    }

    /** A transport failure marks the driver as failed with the transport's message. */
    private boolean write(byte[] data) {
        String res = transport.write(data);
        if (!"ok".equals(res)) {
            setErrorMessage(res);
            return false;
        }
        return true;
    }
}
