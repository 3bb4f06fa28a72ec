/*
 * Supplies the printer address that CurrentTransport reads to pick a transport.
 */
package ru.a402d.transport;

public interface Settings {
    String get_mac();
}
