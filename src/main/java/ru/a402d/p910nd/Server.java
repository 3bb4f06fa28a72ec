/*
 * Listening thread that accepts TCP clients on the stored port and gives each socket to a
 * connection type chosen by the stored mode, with raw as the fallback. It relays every connection
 * callback to its own listener, first dropping finished connections from its list. close() shuts
 * all listed connections before closing the socket.
 */
package ru.a402d.p910nd;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.a402d.p910nd.connections.Connection;
import ru.a402d.p910nd.connections.PdfConnection;
import ru.a402d.p910nd.connections.RawConnection;
import ru.a402d.p910nd.connections.TextConnection;
import ru.a402d.p910nd.connections.VrtGsv0Connection;

public class Server extends Thread implements OnDocumentReceived {

    private ServerSocket serverSocket = null;
    private OnDocumentReceived messageListener;
    /**
     * Its own snapshot, taken at construction; port and mode changes saved later are not seen by
     * this instance.
     */
    private Settings settings;
    private boolean running = false;
    private List<Connection> connections;

    Server(OnDocumentReceived listener) {
        messageListener = listener;
        settings = new Settings();
        // Connection threads remove themselves while accept adds and close() walks the list.
        connections = new CopyOnWriteArrayList<>();
    }

    private void runServer() {
        // Keeps a second call from binding the port again while a socket is open.
        if (serverSocket == null) {
            running = true;

            try {
                // Binding fails if the port is taken; the exception lands in the catch below and
                // the thread ends without listening.
                serverSocket = new ServerSocket(settings.getPort());

                Connection connection;
                while (running) {
                    // Blocks until a client connects. Closing the socket from close() makes this
                    // throw, which is how the loop exits.
                    Socket socket = serverSocket.accept();


                    switch (settings.getMode()) {
                        case Settings.MODE_TXT:
                            connection = new TextConnection(socket, this);
                            break;
                        case Settings.MODE_VIRTUAL:
                            connection = new VrtGsv0Connection(socket, this);
                            break;
                        case Settings.MODE_PDF:
                            connection = new PdfConnection(socket, this);
                            break;
                        case Settings.MODE_RAW:
                        default:
                            connection = new RawConnection(socket, this);
                    }

                    // Settings go in before start so the connection thread has them from its first
                    // step.
                    connection.injectSettings(settings);
                    connections.add(connection);
                    connection.start();

                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        runServer();
    }

    public void close() {
        if (connections != null) {
            for (Connection connection : connections) {
                connection.close();
            }
        }


        // Cleared before the socket is closed, so the loop stops even if accept returned.
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    @Override
    public void onConnect(Connection connection, String s) {
        // A connect does not end the connection, so it stays listed.
        messageListener.onConnect(connection, s);
    }


    @Override
    public void onDisconnect(Connection connection) {
        // Finished connections leave the list, so close() only reaches the ones still listed.
        connections.remove(connection);
        messageListener.onDisconnect(connection);
    }

    @Override
    public void documentReceived(Connection connection, String fname) {
        connections.remove(connection);
        messageListener.documentReceived(connection, fname);
    }

    @Override
    public void imageReceived(Connection connection, String fname) {
        connections.remove(connection);
        messageListener.imageReceived(connection, fname);
    }


}
