/*
 * Restarts the network printer service after the device boots or the user unlocks it, but only
 * when the stored setting says the service should run. The intent it sends carries the boot flag,
 * so the service opens its listener.
 */
package ru.a402d.p910nd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings();
        if (settings.isService9100()) {
            try {
                String action = intent.getAction();
                if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                        Intent.ACTION_USER_PRESENT.equals(action)) {
                    Intent newIntent = new Intent(context, P9100Service.class);
                    newIntent.putExtra(P9100Service.EVENT_BOOT, true);
                    // From Android O a receiver must use startForegroundService, and the service
                    // must then call startForeground itself. Older releases use a plain start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.getApplicationContext().startForegroundService(newIntent);
                    } else {
                        context.getApplicationContext().startService(newIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
