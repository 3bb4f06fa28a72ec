/*
 * Builds a Bluetooth transport for the configured printer address, or returns null when that
 * address is the unset sentinel, so callers must check for null.
 */
package ru.a402d.transport;

import android.content.Context;

public class CurrentTransport {
    public static Transport get(Settings settings, Context ctx){
        String param=settings.get_mac();
        // an all-zero address means no printer is configured
        Transport client = null;
        if (!"00:00:00:00:00:00".equals(param)){
            client = new Bt(ctx);
            client.setConnectParam(param);
        }
        return client;
    }
}
