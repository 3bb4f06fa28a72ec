/*
 * Callbacks a connection reports through when a client connects, disconnects, or finishes sending
 * a document or image.
 */
package ru.a402d.p910nd;

import ru.a402d.p910nd.connections.Connection;

public interface OnDocumentReceived {
        void onConnect(Connection connection, String name);
        void onDisconnect(Connection connection);
        void documentReceived(Connection connection, String name);
        void imageReceived(Connection connection, String name);
    }
