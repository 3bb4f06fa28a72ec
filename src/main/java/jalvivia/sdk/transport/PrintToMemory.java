/*
 * Keeps every written array in a list, in write order. getBuffer joins them into one array and
 * empties the list. connect, disconnect and injectDriver do nothing.
 */
package jalvivia.sdk.transport;

import java.util.ArrayList;

public class PrintToMemory implements Transport {


    private final ArrayList<byte[]> buf;

    {
        buf = new ArrayList<>();
    }

    public void clear() {
        buf.clear();
    }

    /**
     * For example, writes of 2 and 3 bytes give one 5-byte array, and an immediate second call
     * returns an empty array.
     */
    public byte[] getBuffer() {
        int resLen = 0;
        for (byte[] b : buf) {
            resLen += b.length;
        }
        byte[] res = new byte[resLen];

        int offs = 0;
        for (byte[] b : buf) {
            for (byte byt : b) {
                res[offs++] = byt;
            }
        }

        clear();
        return res;
    }

    @Override
    public void injectDriver(CallBack printerCallBack) {

    }

    @Override
    public String write(byte[] buffer) {
        // Stores the caller's own array, so later changes to it show up in getBuffer.
        buf.add(buffer);

        return "ok";
    }


    @Override
    public String connect() {
        return "ok";
    }

    @Override
    public void disconnect() {

    }


}
