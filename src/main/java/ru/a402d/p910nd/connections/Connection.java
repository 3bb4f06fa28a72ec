/*
 * Base thread for one accepted client socket: subclasses override run to read the socket and
 * report progress and results through the delegate. Subclasses that read settings need
 * injectSettings called before the thread starts, since settings begins as null. The static
 * helpers give subclasses a polling read with a deadline and a hex dump.
 */
package ru.a402d.p910nd.connections;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import ru.a402d.p910nd.OnDocumentReceived;
import ru.a402d.p910nd.Settings;

public abstract class Connection extends Thread {
    private boolean running = false;
    Settings settings = null;
    OnDocumentReceived mDelegate;
    final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public Socket socket;

    Connection(Socket s, OnDocumentReceived delegate){
        socket = s;
        mDelegate = delegate;
        running = true;
    }
    public void injectSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Clears the running flag, closes the socket and logs any failure, then drops the socket
     * reference.
     */
    public void close() {
        running = false;

        try {
            socket.close();
        } catch (Exception e ){
            e.printStackTrace();
        }
        socket = null;
    }


    /**
     * Reads only what available() reports, so the read itself never blocks, and sleeps 50 ms when
     * nothing is pending. It returns when the buffer is full or the deadline passes. For example,
     * with a 1000 ms timeout and 10 bytes followed by silence, it returns 10 after about one
     * second, or 0 if nothing arrived.
     */
    public static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis) throws IOException {
        int bufferOffset = 0;
        long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length) {
            int readLength = java.lang.Math.min(is.available(),b.length-bufferOffset);
            if(readLength > 0) {
                int readResult = is.read(b, bufferOffset, readLength);
                bufferOffset += readResult;
            } else{
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return bufferOffset;
    }

    /**
     * Writes three characters per byte, two uppercase hex digits and a space, so bytes 0x1B 0x40
     * with len 2 give "1B 40 ". len must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 3];
        for (int j = 0; j < len; j++) {
            // The mask maps negative bytes into 0..255, so -1 becomes FF rather than a negative
            // index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
}
