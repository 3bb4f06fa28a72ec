/*
 * Collects byte arrays in insertion order and, through getBuffer, joins them into one new array
 * sized by the summed lengths; with nothing added the result is empty.
 */
package jalvivia.sdk.utils;

import java.util.ArrayList;

public class BytesBuffer {

    private final ArrayList<byte[]> buf = new ArrayList<>();

    public void add(byte[] item) {
        buf.add(item);
    }

    public void clear() {
        buf.clear();
    }

    public byte[] getBuffer() {
        int len = 0;

        for (byte[] t : buf) {
            len += t.length;
        }

        byte[] fullCommand = new byte[len];
        int i = 0;

        for (byte[] t : buf) {
            for (byte b : t) {
                fullCommand[i++] = b;
            }
        }

        return fullCommand;
    }

}
