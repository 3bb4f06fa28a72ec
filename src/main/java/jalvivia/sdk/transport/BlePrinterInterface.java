/*
 * Declares two getters that return UUID arrays, one for writing and one for notifications.
 */
package jalvivia.sdk.transport;

import java.util.UUID;

public interface BlePrinterInterface {
    UUID[] getWriteUuid();
    UUID[] getNotifyUuid();
}
