/*
 * Keeps the print-sharing preferences in a private SharedPreferences file and caches them in
 * fields when constructed. Each setter returns early when the value is unchanged; otherwise it
 * stores the value with a synchronous commit. Switching the service flag also sends the start or
 * stop intent to P9100Service. Every instance is an independent snapshot, so values written
 * through one are seen by another only if it is constructed afterwards. Static lists supply the
 * choices shown by the configuration screen.
 */
package ru.a402d.p910nd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

import ru.a402d.paperang.App;
import ru.a402d.paperang.R;

public class Settings {

    private static final String PREFERENCES = "p910nd_settings";

    private final static String PREFERENCES_SERVICE_9100 = "SERVICE_9100";
    private final static String PREFERENCES_MODE = "MODE";

    /**
     * These numbers are what gets stored under the mode key, so changing them would remap modes
     * already saved.
     */
    public static final int MODE_RAW = 1;
    public static final int MODE_TXT = 2;
    public static final int MODE_PDF = 3;
    public static final int MODE_VIRTUAL = 4;

    private final static String PREFERENCES_PORT = "SERVICE_PORT";
    private final static String PREFERENCES_ENCODE = "ENCODE";
    private final static String PREFERENCES_CODEPAGE = "CODEPAGE";
    private final static String APP_PREFERENCES_DOTS_PER_LINE = "DOTS_PER_LINE";


    private boolean service9100;
    private int mode;
    private int port;
    private int dots_per_line;
    private String encode;
    private String codepage;

    private SharedPreferences mSettings = null;


    public Settings() {
        try {
            // Defaults apply when a key is absent: service off, virtual mode, port 9100, UTF-8,
            // cp437 and 384 dots per line.
            mSettings = Objects.requireNonNull(App.getAppContext()).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            service9100 = mSettings.getBoolean(PREFERENCES_SERVICE_9100, false);
            mode = mSettings.getInt(PREFERENCES_MODE, MODE_VIRTUAL);
            port = mSettings.getInt(PREFERENCES_PORT, 9100);
            encode = mSettings.getString(PREFERENCES_ENCODE, "UTF-8");
            codepage = mSettings.getString(PREFERENCES_CODEPAGE, "cp437");
            dots_per_line = mSettings.getInt(APP_PREFERENCES_DOTS_PER_LINE, 384);


        } catch (Exception e) {
            // If the app context is missing, the fields keep Java defaults (false, zero, null) and
            // the preferences handle stays null.
            showToast("FATAL ERROR");
        }
    }

    public boolean isService9100() {
        return this.service9100;
    }

    public void setService9100(boolean service9100) {
        // Skipping an unchanged flag also avoids sending a second start or stop intent.
        if (this.service9100 == service9100)
            return;
        this.service9100 = service9100;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(PREFERENCES_SERVICE_9100, this.service9100);
        // commit writes synchronously, so the flag is on disk before the service gets its intent.
        editor.commit();
        Intent intent = new Intent(App.getAppContext(), P9100Service.class);

        // The stop extra makes the service close its server and stop itself; the start extra makes
        // it open one if none is running.
        if (!service9100) {
            intent.putExtra(P9100Service.EVENT_STOP, true);
        } else {
            intent.putExtra(P9100Service.EVENT_START, true);
        }


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Objects.requireNonNull(App.getAppContext()).startForegroundService(intent);
            } else {
                Objects.requireNonNull(App.getAppContext()).startService(intent);
            }

        } catch (Exception e) {
            // Exceptions from starting the service are caught here and do not undo the saved flag.
            e.getStackTrace();
        }
    }


    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        if (this.mode == mode)
            return;
        this.mode = mode;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(PREFERENCES_MODE, this.mode);
        editor.commit();
    }


    public int getPort() {
        return this.port;
    }

    /**
     * The ports go up by two from 9100, so index i stands for 9100 + 2 * i; ConfigActivity relies
     * on that spacing in both directions.
     */
    public static ArrayList<String> getPortList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("9100");
        list.add("9102");
        list.add("9104");
        list.add("9106");
        list.add("9108");
        return list;
    }


    public void setPort(int port) {
        if (this.port == port)
            return;
        this.port = port;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(PREFERENCES_PORT, this.port);
        editor.commit();
    }

    public String getEncode() {
        return this.encode;
    }

    public void setEncode(String encode) {
        // The comparison is case-sensitive, so "cp437" and "Cp437" count as different values.
        if (this.encode.equals(encode))
            return;
        this.encode = encode;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(PREFERENCES_ENCODE, this.encode);
        editor.commit();
    }

    /**
     * Names shown in the text-mode encoding spinner; the stored value is the exact string picked.
     */
    public static ArrayList<String> getEncodeList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("UTF-8");
        list.add("BIG5");
        list.add("EUC-KR");
        list.add("GBK");
        list.add("Cp437");
        list.add("Cp720");
        list.add("Cp737");
        list.add("Cp747");
        list.add("Cp775");
        list.add("Cp850");
        list.add("Cp851");
        list.add("Cp852");
        list.add("Cp853");
        list.add("Cp855");
        list.add("Cp857");
        list.add("Cp858");
        list.add("Cp860");
        list.add("Cp861");
        list.add("Cp862");
        list.add("Cp863");
        list.add("Cp864");
        list.add("Cp865");
        list.add("Cp866");
        list.add("Cp869");
        list.add("Cp932");
        list.add("Cp1251");
        list.add("Cp1252");
        list.add("Cp1253");
        list.add("Cp1255");
        list.add("Cp1257");

        list.add("iso8859-2");
        list.add("iso8859-7");
        list.add("iso8859-8");
        list.add("iso8859-9");

        return list;
    }

    /**
     * Choices for the virtual mode's code page spinner. The default cp437 is the first entry.
     */
    public static ArrayList<String> getCodePagesList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("cp437");
        list.add("cp850");
        list.add("cp860");
        list.add("cp863");
        list.add("cp865");
        list.add("cp1251");
        list.add("cp866");
        list.add("cp775");
        list.add("cp1252");
        list.add("cp1253");
        list.add("cp852");
        list.add("cp858");
        list.add("cp737");
        list.add("cp1257");
        return list;
    }




    public String getCodepage() {
        return this.codepage;
    }

    public void setCodepage(String codepage) {
        if (this.codepage.equals(codepage))
            return;
        this.codepage = codepage;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(PREFERENCES_CODEPAGE, this.codepage);
        editor.commit();
    }

    public int getWidth() {
        return this.dots_per_line;
    }

    public void setWidth(int dots_per_line) {
        if (this.dots_per_line == dots_per_line)
            return;

        // Accepts 128 to 2000 inclusive: 100 is refused with a toast and not stored, while 576 is
        // saved.
        if (dots_per_line < 128 || dots_per_line > 2000) {
            try {
                // Falls back to a fixed English text if the string resource cannot be loaded.
                showToast(Objects.requireNonNull(App.getAppContext()).getString(R.string.wrong_input));
            } catch (Exception e) {
                showToast("WRONG INPUT");
            }
            return;
        }


        this.dots_per_line = dots_per_line;

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_DOTS_PER_LINE, this.dots_per_line);
        editor.commit();
    }


    private void showToast(String mess) {
        Toast.makeText(App.getAppContext(), mess, Toast.LENGTH_LONG).show();
    }

}
