/*
 * Saves a whole job from the socket unchanged into a .prn cache file named after the remote port,
 * then passes the file name to documentReceived. A read error only ends the copy, so a partial job
 * is still delivered. Failures elsewhere report the message, disconnect, close the connection and
 * delete the file.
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

public class RawConnection extends Connection {

    public RawConnection(Socket socket, OnDocumentReceived delegate) {
        super(socket, delegate);
    }

    @Override
    public void run(){
        super.run();
        String fileName = "jalvivia_temp_"+socket.getPort()+".prn";
        File fileTo = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fileName);
        try {
            mDelegate.onConnect(this, "Connected");
            InputStream is = socket.getInputStream();
            OutputStream os = new FileOutputStream(fileTo);
            BufferedOutputStream dest = new BufferedOutputStream(os);
            int count;
            byte[] buffer = new byte[32768];

            try {
                // read blocks until data arrives, so the loop ends only when the client closes its
                // side or read throws.
                while((count = is.read(buffer)) != -1) {
                    if(count > 0)
                        dest.write(buffer, 0, count);
                }
            } catch (Exception e2){
                e2.getStackTrace();
            }
            try {
                is.close();
            } catch (Exception e2){
                e2.getStackTrace();
            }
            // The streams are flushed and closed before the delegate gets the name, so every
            // buffered byte is on disk by then.
            dest.flush();
            dest.close();
            os.close();

            socket.close();

            mDelegate.documentReceived(this, fileName);
        } catch (Exception e){
            mDelegate.onConnect(this, e.getMessage());
            mDelegate.onDisconnect(this);
            e.printStackTrace();
            close();
            fileTo.delete();
        }

    }


}
