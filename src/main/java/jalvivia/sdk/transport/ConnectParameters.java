/*
 * Getters for connection settings: host, MAC, VID, PID, port, protocol code.
 */
package jalvivia.sdk.transport;

public interface ConnectParameters {
    String get_host();

    String get_mac();

    String get_vid();

    String get_pid();

    int get_port();

    int getProtocol();
}
