/*
 * Common contract for a print channel: set the address and data, connect, print, then disconnect,
 * tied to a caller's AsyncTask for cancel checks.
 */
package ru.a402d.transport;

import android.os.AsyncTask;

import java.util.List;

public interface Transport {
    String getTAG();

    void setData(byte[] data);

    void setConnectParam(String param);

    void setConnectParam(String param1, String param2);

    void setCommand(List param);

    String connect();

    String print();

    void disconect();

    boolean isCancelled();

    void injectTask(AsyncTask task);
}
