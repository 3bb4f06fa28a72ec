/*
 * Receives a text job into a .tmp cache file, then produces a .txt file whose name goes to
 * documentReceived. With encoding "UTF-8" the file is only renamed. Any other encoding is decoded
 * line by line with that charset and rewritten through the default charset with \n line endings,
 * after which the .tmp file is deleted. Settings must be injected before the thread starts. On
 * failure the message is reported, the connection is closed and both files are deleted.
 */
package ru.a402d.p910nd.connections;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Objects;

import ru.a402d.p910nd.OnDocumentReceived;
import ru.a402d.paperang.App;

public class TextConnection extends Connection {
    public TextConnection(Socket socket, OnDocumentReceived delegate) {
        super(socket, delegate);
    }
    @Override
    public void run() {
        super.run();
        String fileName = "jalvivia_temp_"+socket.getPort()+".tmp";
        File fileTo = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fileName);

        String txtfileName = "jalvivia_temp_"+socket.getPort()+".txt";
        File txtTo = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), txtfileName);

        try {
            mDelegate.onConnect(this, "Connected");
            InputStream is = socket.getInputStream();
            OutputStream os = new FileOutputStream(fileTo);
            BufferedOutputStream dest = new BufferedOutputStream(os);
            int count;
            byte[] buffer = new byte[32768];

            try {
                while( (count = is.read(buffer)) != -1) {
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
            dest.flush();
            dest.close();
            os.close();

            socket.close();

            // encode must name a charset the runtime knows; an unknown name makes
            // InputStreamReader throw, and the catch below reports it.
            String encode = this.settings.getEncode();
            // The comparison is case-sensitive, so "utf-8" goes through the conversion branch.
            if(encode.equals("UTF-8")){
                // Renaming avoids a copy. If it fails, the throw sends control to the cleanup in
                // the catch.
                boolean ok = fileTo.renameTo(txtTo);
                if(!ok)
                    throw new Exception("not renamed");
            } else {

                FileInputStream fstream = new FileInputStream(fileTo);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(in, encode));
                OutputStream fo = new FileOutputStream(txtTo);
                DataOutputStream dos = new DataOutputStream(fo);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(dos));

                String sCurrentLine;
                // readLine strips \n, \r or \r\n, and each line is written back with \n, so
                // "A\r\nB" becomes "A\nB\n".
                while ((sCurrentLine = br.readLine()) != null) {
                    out.write(sCurrentLine);
                    out.write("\n");
                }
                out.close();
                br.close();
                dos.close();
                in.close();
                fo.close();
                fstream.close();
                // The temporary file is removed only after every reader and writer on it is
                // closed.
                fileTo.delete();
            }
            mDelegate.documentReceived(this, txtfileName);

        } catch (Exception e){
            mDelegate.onConnect(this, e.getMessage());
            mDelegate.onDisconnect(this);
            e.printStackTrace();
            close();
            fileTo.delete();
            txtTo.delete();
        }
    }
}
