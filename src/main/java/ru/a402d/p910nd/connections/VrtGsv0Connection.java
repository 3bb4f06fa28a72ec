/*
 * Receives ESC/POS bytes, renders them with EscPosEmulator and delivers the result as a PNG
 * through imageReceived. Input is gathered by timed polling reads rather than by reading to end of
 * stream, and each non-empty chunk is copied into _buf. After the socket closes, the chunks are
 * joined into one array, and the emulator applies commands until the input ends. The pixels it
 * drew in its backing file are then mapped into a Bitmap and compressed to PNG. Settings must be
 * injected before the thread starts, because they supply the codepage and width.
 */
package ru.a402d.p910nd.connections;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import jalvivia.sdk.emulator.escpos.EscPosEmulator;
import jalvivia.sdk.emulator.escpos.PrinterCommand;

import ru.a402d.p910nd.OnDocumentReceived;
import ru.a402d.paperang.App;

public class VrtGsv0Connection extends Connection {

    /**
     * Holds copies of the chunks in arrival order. It is only appended to, so each instance serves
     * a single connection.
     */
    private final ArrayList<byte[]> _buf = new ArrayList<>();

    public VrtGsv0Connection(Socket socket, OnDocumentReceived delegate) {
        super(socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        String remoteIP = socket.getInetAddress().getHostAddress();
        InputStream is = null;
        EscPosEmulator epe = null;
        try {
            mDelegate.onConnect(this, "Connected "+remoteIP);
            Log.d("JALVIVIA_VRT", "Connected "+remoteIP);

            is = socket.getInputStream();

            byte[] buffer = new byte[32768];

            int count;
            // Each round waits up to one second, so a client gets about 100 empty rounds to start
            // sending. After the first data the limit drops to 5, so about five seconds of silence
            // ends the job.
            int maxWait = 100;
            int waitInputCount = 0;
            int inputSize = 0;
            try {
                while (((count = readInputStreamWithTimeout(is, buffer, 1000))) != -1) {

                    // The loop stops once the idle counter reaches the limit, or once the socket
                    // has been closed, for example by close().
                    if (waitInputCount >= maxWait || socket.isClosed())
                        break;
                    Log.i("VRT", "read " + count);
                    if (count > 0) {
                        inputSize += count;
                        // the read buffer is reused, so keep a copy of the bytes actually read
                        _buf.add(Arrays.copyOf(buffer, count));
                        maxWait = 5;
                        waitInputCount = 0;
                    } else {
                        waitInputCount++;
                    }

                    if (is == null)
                        waitInputCount = maxWait;

                    // Before any data, the status shows the wait count. After data, an empty round
                    // shows the idle count, and a chunk under 16 bytes is shown as hex, followed
                    // by a five-second pause. Larger chunks show the running byte total.
                    if (inputSize > 0) {
                        if (count == 0) {
                            mDelegate.onConnect(this, remoteIP + " idle: " + waitInputCount + " / " + maxWait);
                        } else {
                            if (count < 16) {
                                mDelegate.onConnect(this, bytesToHex(buffer, count));
                                Thread.sleep(5000);
                            } else {
                                mDelegate.onConnect(this, remoteIP + " recv:" + inputSize + " bytes");
                            }
                        }
                    } else {
                        mDelegate.onConnect(this, remoteIP + " wait: " + waitInputCount + " / " + maxWait);
                    }
                }
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            try {
                is.close();
            } catch (Exception e2) {
                e2.getStackTrace();
            }

            try {
                socket.close();
            } catch (Exception e2) {
                e2.getStackTrace();
            }

            final Iterator<byte[]> iterator;
            int byteCount = 0;
            byte[] temp;
            // The first pass totals the chunk lengths: the update step adds temp.length after each
            // next(), so chunks of 3 and 5 bytes give 8.
            for (iterator = _buf.iterator(); iterator.hasNext(); byteCount += temp.length) {
                temp = iterator.next();
            }

            byte[] bytes = new byte[byteCount];
            Iterator<byte[]> iterator1 = _buf.iterator();
            byteCount = 0;
            // The second pass copies the chunks back to back in their original order.
            while (iterator1.hasNext()) {
                temp = iterator1.next();
                for (int a = 0; a < temp.length; a++) {
                    bytes[byteCount] = temp[a];
                    byteCount++;
                }
            }

            epe = new EscPosEmulator(App.getAppContext(), bytes, settings.getCodepage(), settings.getWidth());

            // Each step clears the message, decodes the command at input_pointer and applies it,
            // ignoring any exception or error. It then advances by the command's length, so a
            // failing command is skipped rather than retried. Rendering stops at the end of input
            // or once the output passes 32000 rows.
            while (!epe.isEnd()) {
                epe.commandMessage = null;
                PrinterCommand pc = epe.getCommand();
                try {
                    pc.apply(epe);
                } catch (Exception | Error ignored) {
                }
                epe.input_pointer = epe.input_pointer + pc.get_length();
                if (epe.output_height > 32000) {
                    break;
                }
            }

            String fileName = "jalvivia_temp_"+socket.getPort()+".png";
            // A bitmap is built only if something was drawn. With ARGB_8888 at 4 bytes per pixel,
            // 384 dots by 100 rows maps 153600 bytes of the emulator file.
            if (epe.output_height > 0) {
                Bitmap bmp = Bitmap.createBitmap(epe.max_dots, epe.output_height, Bitmap.Config.ARGB_8888);
                FileChannel channel = epe.randomAccessFile.getChannel();
                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bmp.getRowBytes() * bmp.getHeight());
                bmp.copyPixelsFromBuffer(map);
                channel.close();
                File fileTo = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fileName);
                OutputStream os = new FileOutputStream(fileTo);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
            }
            // The emulator's backing file is closed and deleted whether or not an image was
            // produced.
            epe.randomAccessFile.close();
            epe.file.delete();
            Log.d("JALVIVIA_VRT", "Closed");

            // The image is delivered only if rows were drawn and the input exceeded 15 bytes.
            // Otherwise the delegate just gets onDisconnect.
            if (epe.output_height > 0 && epe.input_length > 15)
                mDelegate.imageReceived(this, fileName);
            else
                mDelegate.onDisconnect(this);
        } catch (Exception e) {
            mDelegate.onConnect(this, e.getMessage());
            mDelegate.onDisconnect(this);
            e.printStackTrace();
            // If the failure happened after the emulator was created, its backing file is still
            // closed and deleted here.
            if (epe != null) {
                try {
                    epe.randomAccessFile.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                epe.file.delete();
            }
        }
    }

}
