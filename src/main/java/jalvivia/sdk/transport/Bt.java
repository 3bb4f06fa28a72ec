/*
 * Sends raw bytes to a Bluetooth Classic printer over an RFCOMM socket and passes its replies back
 * through the injected CallBack. _connect turns the adapter on if needed and opens a socket. It
 * tries a secure socket, then an insecure one, then a channel-1 socket made by reflection. It then
 * wraps the socket's streams and starts a reader thread. After a successful connect(), write()
 * reuses the link. Otherwise each write() connects on its own and disconnects when done. write()
 * and the reader share _locker, so sending a chunk and polling for input never overlap.
 */
package jalvivia.sdk.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Objects;
import java.util.UUID;

import jalvivia.sdk.R;

public class Bt implements Transport {


    /**
     * The standard Serial Port Profile service UUID, used for both the secure and the insecure
     * socket attempts.
     */
    private static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Chunk size for write(): a 70000-byte buffer goes out as chunks of 32375, 32375 and 5250
     * bytes, and each chunk is passed to driver.sentToDevice after it is written.
     */
    private static final int BUF_SIZE = 32375;
    private final BluetoothAdapter defaultAdapter;

    /**
     * Must be injected before connect() or write(). Most paths call driver.getContext() with no
     * null check; only showToast tolerates a null driver.
     */
    Transport.CallBack driver = null;

    public void injectDriver(Transport.CallBack driver) {
        this.driver = driver;
    }

    void showToast(String s) {
        if (driver != null) driver.transportMessage(s);
    }

    /**
     * Reports the keep-open flag set by a successful connect() and cleared by disconnect(), not
     * the socket state.
     */
    public boolean isConnected() {
        return isConnect;
    }


    private DataInputStream dataInputStream;
    /**
     * The current socket. Each _connect replaces it, and disconnect() closes it together with both
     * streams.
     */
    private BluetoothSocket createRfcommSocketToServiceRecord;
    private DataOutputStream dataOutputStream;
    private boolean isConnect = false;
    private String macAddress;

    /**
     * Running total of bytes taken by the output stream across every write() on this instance.
     */
    private long totalCounter = 0;

    /**
     * Held by write() for a whole buffer and by the reader for each poll, which can last up to
     * about 50 ms while it waits for input.
     */
    private final Object _locker = new Object();

    {
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    /**
     * Uses reflection to read the socket's private mSocket and mPfd fields, shuts down and closes
     * each one, then sets the field to null. Every step has its own try, so one failure does not
     * skip the rest. If a field is missing or null, only that half is skipped.
     */
    private synchronized static void FixClose(BluetoothSocket socket) {
        Field field = null;
        LocalSocket localSocket = null;
        //region LocalSocket
        try {
            field = socket.getClass().getDeclaredField("mSocket");
            field.setAccessible(true);
            localSocket = (LocalSocket) field.get(socket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (localSocket != null) {
            try {
                localSocket.shutdownInput();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                localSocket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                localSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                field.set(socket, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //endregion
        Field field2 = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        //region ParcelFileDescriptor
        try {
            field2 = socket.getClass().getDeclaredField("mPfd");
            field2.setAccessible(true);
            parcelFileDescriptor = (ParcelFileDescriptor) field2.get(socket);
        } catch (Exception ignored) {
        }
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                field2.set(socket, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //endregion
    }

    /**
     * Every call first pauses 1400 ms, so each path that closes a socket also blocks at least that
     * long. Any argument may be null, and all close errors are swallowed.
     */
    private static void close(DataOutputStream zPrinterOut, DataInputStream zPrinterIn, BluetoothSocket socket) {
        try {
            Thread.sleep(1400);
        } catch (Exception ignored) {
        }
        if (zPrinterOut != null) {
            try {
                zPrinterOut.flush();
                zPrinterOut.close();
            } catch (Exception ignored) {
            }
        }
        if (zPrinterIn != null) {
            try {
                zPrinterIn.close();
            } catch (Exception ignored) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }


    private String getMacAddress() {
        return this.macAddress;
    }

    public void setConnectParam(String macAddress) {
        this.macAddress = macAddress;
    }


    /**
     * Requires a non-null driver. It polls the adapter state every 10 ms and returns once the
     * state is STATE_ON or after 500 polls, without saying which happened.
     */
    private void btOn() {

        showToast(Objects.requireNonNull(driver.getContext()).getString(R.string.request_bt_on));
        defaultAdapter.enable();

        // wait up to ~5 s for the adapter to turn on
        int cnt = 0;
        do {
            SystemClock.sleep(10);
            cnt++;
        } while (defaultAdapter.getState() != BluetoothAdapter.STATE_ON && cnt < 500);
    }


    @Override
    public String write(byte[] buffer) {

        String res;

        // In one-shot mode (no successful connect()), each write() opens the link here and closes
        // it again at the end.
        if (!isConnect) {
            res = _connect();
            // если нет коннекта - остановим печать.
            if (!"ok".equals(res)) return res;
        }

        if (dataOutputStream != null) {
            synchronized (_locker) {
                int byteRemaining = buffer.length;
                byte[] temp = new byte[BUF_SIZE];

                int offset = 0;

                int error_counter = 0;
                while (byteRemaining > 0 && offset < buffer.length) {
                    // byteRemaining stays at buffer.length, so this works out to the smaller of
                    // BUF_SIZE and the bytes left after offset.
                    int trySend = Math.min(BUF_SIZE, byteRemaining - offset);

                    System.arraycopy(buffer, offset, temp, 0, trySend);

                    try {
                        // Bytes sent are measured as the change in the stream's size() counter
                        // around the write, not taken to be trySend.
                        long tryOffset = dataOutputStream.size();
                        dataOutputStream.write(temp, 0, trySend);
                        int transmittedBytes = (int) (dataOutputStream.size() - tryOffset);
                        totalCounter += transmittedBytes;
                        offset += transmittedBytes;
                        if (transmittedBytes > 0) {
                            byte[] inspection = new byte[transmittedBytes];
                            System.arraycopy(temp, 0, inspection, 0, transmittedBytes);
                            driver.sentToDevice(inspection);
                        } else {
                            // Nothing was written: wait a little and retry.
                            if (error_counter <= 25) {
                                // Allows 26 empty attempts 10 ms apart before it closes the link
                                // and returns output_error.
                                error_counter++;
                                Thread.sleep(10);
                            } else {
                                disconnect();
                                return Objects.requireNonNull(driver.getContext()).getString(R.string.output_error);
                            }
                        }

                    } // Eof Try
                    catch (Exception e) {
                        // Any exception, including an interrupted sleep, closes the link and
                        // returns the exception's message as the error text.
                        e.printStackTrace();
                        disconnect();
                        return e.getLocalizedMessage();
                    }

                }
                try {
                    // A failed flush is ignored and the result is still "ok".
                    dataOutputStream.flush();
                } catch (IOException ignored) {
                }
            } // Sync block

        }

        // In one-shot mode the link is closed after every write, which adds close()'s 1400 ms
        // pause to each call.
        if (!isConnect) disconnect();
        return "ok";
    }


    /**
     * Returns "ok" or a localized error message. It leaves isConnect alone; connect() sets that
     * flag from this result.
     */
    private String _connect() {


        BluetoothDevice bluetoothDevice;

        // BluetoothAdapter.getDefaultAdapter() returns null on a device with no Bluetooth.
        if (defaultAdapter == null) {
            return Objects.requireNonNull(driver.getContext()).getString(R.string.error_no_bluetooth);
        }

        if (defaultAdapter.getState() != BluetoothAdapter.STATE_ON) {
            btOn();
        }

        // Checked again because btOn can time out before the adapter turns on.
        if (defaultAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return Objects.requireNonNull(driver.getContext()).getString(R.string.error_bluetooth_off);
        }

        // Discovery slows down the connection, so stop it on older Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && defaultAdapter.isDiscovering()) {
            defaultAdapter.cancelDiscovery();
        }


        try {
            // getRemoteDevice throws for a malformed MAC address, and that message becomes the
            // returned error.
            bluetoothDevice = defaultAdapter.getRemoteDevice(getMacAddress());
        } catch (Exception violation) {
            return violation.getLocalizedMessage();
        }


        if (bluetoothDevice == null) {
            return Objects.requireNonNull(driver.getContext()).getString(R.string.device_not_found);
        }


        try {
            // If a secure socket can't be created, an insecure one with the same UUID is tried
            // before giving up.
            createRfcommSocketToServiceRecord = bluetoothDevice.createRfcommSocketToServiceRecord(myUUID);
        } catch (Exception e1) {

            try {
                createRfcommSocketToServiceRecord = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(myUUID);
            } catch (Exception e2) {
                return Objects.requireNonNull(driver.getContext()).getString(R.string.error_check_connect);
            }
        }

        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            showToast(Objects.requireNonNull(driver.getContext()).getString(R.string.pairing_required_for_connect));
        } else {
            showToast(Objects.requireNonNull(driver.getContext()).getString(R.string.connecting_to_socket));
        }

        try {
            createRfcommSocketToServiceRecord.connect();
        } catch (IOException e) {
            // The failed socket is closed before any retry.
            close(null, null, createRfcommSocketToServiceRecord);

            // A device that isn't paired gets no fallback attempt.
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                return Objects.requireNonNull(driver.getContext()).getString(R.string.device_not_paired);

            try {
                // Trying a non-standard connection method on channel 1

                showToast("alternative connect ");

                // Fallback for paired devices: calls createRfcommSocket(int) by reflection to open
                // RFCOMM channel 1 directly, without looking up the service record.
                createRfcommSocketToServiceRecord = (BluetoothSocket) Objects.requireNonNull(bluetoothDevice.getClass()
                        .getMethod("createRfcommSocket", new Class[]{int.class})
                        .invoke(bluetoothDevice, 1));

                createRfcommSocketToServiceRecord.connect();

            } catch (Exception e2) {
                return Objects.requireNonNull(driver.getContext()).getString(R.string.error_connect);
            }
        }


        try {
            // Without an output stream the connect fails and the socket is closed.
            dataOutputStream = new DataOutputStream(createRfcommSocketToServiceRecord.getOutputStream());
        } catch (Exception e) {
            close(null, null, createRfcommSocketToServiceRecord);
            return Objects.requireNonNull(driver.getContext()).getString(R.string.error_output);
        }

        try {
            dataInputStream = new DataInputStream(createRfcommSocketToServiceRecord.getInputStream());
            // If the input stream can't be opened, the error is only logged. The connect still
            // returns "ok", but no reader thread starts.
            StartReadingThread();
        } catch (Exception e) {
            e.printStackTrace();
        }

        showToast(Objects.requireNonNull(driver.getContext()).getString(R.string.connected));

        return "ok";
    }


    /**
     * Persistent mode: write() then neither reconnects nor closes the link after sending. A failed
     * connect leaves write() in one-shot mode, so it tries again.
     */
    @Override
    public String connect() {
        String res = _connect();
        isConnect = "ok".equals(res); // keep the connection open between writes
        return res;
    }


    @Override
    public void disconnect() {
        // The reader is told to stop first. The 200 ms wait is longer than one reader iteration
        // (up to about 50 ms reading plus a 10 ms pause), so the reader normally leaves its loop
        // before its stream closes.
        isReadCancel = true;
        // The next write() connects again, as in one-shot mode.
        isConnect = false;
        Sleep(200);
        // The socket is closed here only when a stream exists; a socket whose connect failed was
        // already closed inside _connect.
        if (dataOutputStream != null || dataInputStream != null) {
            close(dataOutputStream, dataInputStream, createRfcommSocketToServiceRecord);
        }
    }

    //////// Read
    ////////////////////////////////////
    private Thread _readingThread = null;

    ////////////////////////////////////
    // Set to stop the reading thread
    ////////////////////////////////////
    boolean isReadCancel = true;


    ////////////////////////////////////
    // READER
    // reading from port on separate thread
    ////////////////////////////////////
    private final Runnable readerReceiver = new Runnable() {
        @Override
        public void run() {
            // Exits at once if no input stream was opened.
            if (dataInputStream == null) {
                return;
            }

            try {
                while (!isReadCancel) {
                    synchronized (_locker) {
                        byte[] bufferInput = new byte[1024];
                        // At most 1024 bytes per poll, so a longer reply arrives over several
                        // receiveFromDevice calls.
                        int readed = readInputStreamWithTimeout(dataInputStream, bufferInput, 50);

                        if (readed > 0) {
                            // Copied to an array of the exact length so the callback never sees
                            // unused buffer space.
                            byte[] b = new byte[readed];
                            System.arraycopy(bufferInput, 0, b, 0, readed);
                            driver.receiveFromDevice(b);

                        }
                    }

                    // The pause is outside the lock, so a waiting write() can take _locker between
                    // polls.
                    Sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the loop and marks reading as cancelled. StartReadingThread
                // then sees a dead thread and may start a new one.
                isReadCancel = true;
            }
        }
    };

    ////////////////////////////////////
    // Run reading thread
    ////////////////////////////////////
    public void StartReadingThread() {
        // Starts a reader only if this instance has none running. The flag is cleared first so
        // the loop runs.
        if (_readingThread == null || !_readingThread.isAlive()) {
            isReadCancel = false;
            _readingThread = new Thread(readerReceiver);
            _readingThread.start();
        }
    }


    ////////////////////////////////////
    // Sleep w/o InterruptedException
    ////////////////////////////////////
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////
    // Reads available bytes until something arrives or the timeout expires
    ////////////////////////////////////
    static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis) throws IOException {
        // Uses available() so read never blocks. It returns as soon as at least one byte has been
        // read, or 0 when the window ends empty. For example, if 3 bytes appear 20 ms into a 50 ms
        // window, it returns 3 right away.
        long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
        int bufferOffset = 0;
        while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < 1) {
            // Capped by the free space left in b.
            int readLength = Math.min(is.available(), b.length - bufferOffset);
            if (readLength > 0) {

                int readResult = is.read(b, bufferOffset, readLength);
                bufferOffset += readResult;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return bufferOffset;
    }

}
