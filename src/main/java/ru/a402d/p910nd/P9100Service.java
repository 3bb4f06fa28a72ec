/*
 * Foreground service that owns the network print listener. Intents with the start or boot extra
 * create and start one Server if none exists. The stop extra closes that Server and stops the
 * service, and every other handled intent refreshes the ongoing notification. As the Server's
 * listener, it switches the notification text between the listening address and the connected
 * client, and hands each received file from the cache directory to PrintService.
 */
package ru.a402d.p910nd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Objects;

import ru.a402d.p910nd.connections.Connection;
import ru.a402d.paperang.App;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.R;

public class P9100Service extends Service implements OnDocumentReceived {

    public static final String EVENT_BOOT = "P9100Service.BOOT";
    public static final String EVENT_START = "P9100Service.START";
    public static final String EVENT_STOP = "P9100Service.STOP";
    /**
     * Null while not listening; the null check in onStartCommand keeps repeated start or boot
     * intents from opening a second listener.
     */
    private Server mServer = null;

    public P9100Service() {
    }

    Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once when the service is created, so port or mode changes saved elsewhere show in
        // the notification text only after the service is recreated.
        settings = new Settings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                // An intent without extras gets only the default start handling.
                if (extras == null) return super.onStartCommand(intent, flags, startId);

                if ((extras.containsKey(EVENT_START) || extras.containsKey(EVENT_BOOT)) && (mServer == null)) {
                    mServer = new Server(this);
                    mServer.start();
                }

                if (extras.containsKey(EVENT_STOP)) {
                    if (mServer != null) {
                        // close shuts every open connection and the server socket, which ends the
                        // accept loop.
                        mServer.close();
                    }
                    mServer = null;

                    stopSelf();
                    // Returns before info, so a stop request posts no notification.
                    return super.onStartCommand(intent, flags, startId);
                }

                // Runs for start, boot and any other extras. On Android O and later, this
                // startForeground call is what meets the startForegroundService contract used by
                // the boot receiver and Settings.
                info(getListenedInfo(), R.drawable.ic_9100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    String getListenedInfo() {
        String res = "Ip: ";
        WifiManager wm = (WifiManager) getApplication().getApplicationContext().getSystemService(WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        res += ip;
        res += " Port: " + settings.getPort() + " Share mode: ";
        // An unknown mode adds nothing after "Share mode: ".
        switch (settings.getMode()) {
            case Settings.MODE_RAW: {
                res += "RAW";
                break;
            }
            case Settings.MODE_TXT: {
                res += "TXT";
                break;
            }
            case Settings.MODE_VIRTUAL: {
                res += "Virtual";
                break;
            }
            case Settings.MODE_PDF: {
                res += "PDF";
                break;
            }

        }
        return res;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        // The class's toString, "class " plus its full name, serves as a fixed channel id, so
        // every call reuses one channel.
        String channelId = P9100Service.class.toString();
        String channelName = "SharePrinter_402d";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // The importance passed to the constructor is overridden before creation, so the channel
        // is registered with IMPORTANCE_NONE.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onConnect(Connection connection, String s) {
        // Shows the text the connection passed in, with the connect icon, until a disconnect or a
        // received file restores the listening info.
        info(s, R.mipmap.connect);
    }

    @Override
    public void onDisconnect(Connection connection) {
        info(getListenedInfo(), R.drawable.ic_9100);
    }

    @Override
    public void documentReceived(Connection connection, String fname) {
        info(getListenedInfo(), R.drawable.ic_9100);
        try {

            // Only the bare name arrives, so the file is looked up in the app cache directory.
            File file = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fname);

            // An explicit ACTION_SEND with a file Uri aimed at PrintService. Failures, such as a
            // missing app context, are shown through App.showError.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setClass(this, PrintService.class);
            this.startService(shareIntent);


        } catch (Exception e) {
            App.showError(e.getMessage());
        }
    }


    @Override
    public void imageReceived(Connection connection, String fname) {
        info(getListenedInfo(), R.drawable.ic_9100);
        try {

            // Same hand-off as documentReceived; the two differ only in the debug log line.
            File file = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), fname);

            Log.d("ddddddddddd", Uri.fromFile(file).toString());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setClass(this, PrintService.class);
            this.startService(shareIntent);

        } catch (Exception e) {
            App.showError(e.getMessage());
        }
    }


    void info(String message, int ico) {
        Intent main = new Intent(this, ConfigActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification reopens the configuration screen.
        PendingIntent intent = PendingIntent.getActivity(this, 0, main, 0);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays empty below Android O, where channels do not exist and the compat builder ignores
        // the id.
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(mNotificationManager);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(this, notificationChannelId);
            notificationBuilder.setSmallIcon(ico);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE).setColor(ContextCompat.getColor(Objects.requireNonNull(App.getAppContext()), jalvivia.sdk.btpair.R.color.colorPrimary));
            notificationBuilder.setContentIntent(intent).setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(message);
            notification = notificationBuilder.build();

        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
            notificationBuilder.setSmallIcon(ico);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE).setColor(getResources().getColor(jalvivia.sdk.btpair.R.color.colorPrimary));
            notificationBuilder.setContentIntent(intent).setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(message);
            notification = notificationBuilder.build();
        }


        // The fixed id 888 means each call replaces the one ongoing notification instead of adding
        // another, while keeping the service in the foreground.
        startForeground(888, notification);

    }

}
