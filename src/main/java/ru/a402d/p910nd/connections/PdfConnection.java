/*
 * Copies one job from the socket into a cache file named after the remote port, and hands it on
 * only if it starts with "%PDF". After "Connected" is reported, the stream is written to the file
 * until end of stream, and the streams and socket are closed. The delegate then gets
 * documentReceived with the file name. Otherwise it is told "Received not PDF", onDisconnect is
 * called and the file is deleted. Any exception reports its message, disconnects, closes the
 * connection and deletes the file.
 */
package ru.a402d.p910nd.connections;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

import ru.a402d.p910nd.OnDocumentReceived;
import ru.a402d.paperang.App;

public class PdfConnection extends Connection {
    public PdfConnection(Socket socket, OnDocumentReceived delegate) {
        super(socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        // Using the remote port in the name gives clients on different ports separate files.
        String fileName = "jalvivia_temp_"+socket.getPort()+".pdf";
        File fileTo = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fileName);
        try {
            mDelegate.onConnect(this, "Connected");
            InputStream is = socket.getInputStream();
            OutputStream os = new FileOutputStream(fileTo);
            BufferedOutputStream dest = new BufferedOutputStream(os);
            int count;
            byte[] buffer = new byte[32768];
            long totalRead = 0;
            boolean isPdf = false;
            try {
                // A read error ends the copy quietly, so whatever arrived is still checked and
                // delivered.
                while((count = is.read(buffer)) != -1) {
                    if(count > 0)
                        dest.write(buffer, 0, count);
                    totalRead+=count;
                    // The first four bytes of the latest chunk are checked only while the running
                    // total is between 6 and 32768 bytes. Once isPdf is set it stays set.
                    if(totalRead > 5 && totalRead < 32769 ) {
                        if (buffer[0] == '%' && buffer[1] == 'P' && buffer[2] == 'D' && buffer[3] == 'F')
                            isPdf = true;
                    }
                }
            } catch (Exception e2){
                e2.getStackTrace();
            }
            try {
                is.close();
            } catch (Exception e2){
                e2.getStackTrace();
            }
            dest.flush();
            dest.close();
            os.close();

            socket.close();
            if(isPdf) {
                mDelegate.documentReceived(this, fileName);
                // Returning here skips the deletion below, so the file remains for the delegate.
                return;
            } else {
                mDelegate.onConnect(this, "Received not PDF");
                mDelegate.onDisconnect(this);
            }
        } catch (Exception e){
            mDelegate.onConnect(this, e.getMessage());
            mDelegate.onDisconnect(this);
            e.printStackTrace();
            close();
        }
        fileTo.delete();
    }


}
