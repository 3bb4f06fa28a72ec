/*
 * Reads and writes the app's settings in one private SharedPreferences file and serves both the
 * graphics and the transport settings interfaces. Each getter returns a fixed default while its
 * key is absent. Each setter stores its value with commit, which blocks until the value is
 * written. defaultPaperangProfile copies the width, dpi and darkness into a fixed profile, so
 * setter calls made later do not change a profile that a driver already holds. An instance can
 * only be built after App.onCreate has set the context.
 */
package ru.a402d.paperang;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import jalvivia.sdk.profiles.InterfacePrinterProfile;

/**
 * The app's settings, kept in SharedPreferences. The all-zero MAC and the name "unknown" mean that
 * no printer has been chosen yet; the defaults are those of a P1 (384 dots, 203 dpi).
 */
public class AppSettings implements ru.a402d.graph.Settings, ru.a402d.transport.Settings {

    private static final String PREFERENCES = "paperang_settings";

    private static final String MAC = "MAC";
    private static final String BT_NAME = "BT_NAME";
    private static final String DOTS_PER_LINE = "DOTS_PER_LINE";
    private static final String DOTS_PER_INCH = "DOTS_PER_INCH";
    private static final String SLEEP_AFTER = "SLEEP_AFTER";
    private static final String DARKNESS = "DARKNESS";
    private static final String GRAPHICS_MODE_BMP = "GRAPHICS_MODE_BMP";
    private static final String GRAPHICS_MODE_PRN = "GRAPHICS_MODE_PRN";
    private static final String PAGE_SIZE = "PAGE_SIZE";
    private static final String PDF_TRUNCATE = "PDF_TRUNCATE";
    private static final String MOZILA_TRUNCATE = "MOZILA_TRUNCATE";
    private static final String PDF_BTN_ACTION = "PDF_BTN_ACTION";

    private final SharedPreferences mSettings;

    public AppSettings() {
        // requireNonNull throws a NullPointerException here if App has not yet stored its context.
        mSettings = Objects.requireNonNull(App.getAppContext()).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Names of the graphics filters; the position of a name is the filter number that
     * GraphLibrary.dithering takes.
     */
    public static ArrayList<String> getGraphModeList() {
        // The order is the contract: the index is the filter number. For example, index 7 is the
        // one that dithering handles with the Bayer matrix instead of a kernel, and 0 is the plain
        // threshold. Each call builds a new list, so a caller may change its copy.
        return new ArrayList<>(Arrays.asList(
                "Threshold",
                "Floyd-Steinberg",
                "Atkinson",
                "Jarvis-Judice-Ninke",
                "Stucki",
                "Burkes",
                "Sierra",
                "Ordered (Bayer 4x4)",
                "Photo (grayscale)"));
    }

    /**
     * The profile of the chosen printer, built from the stored width, dpi and darkness.
     */
    public InterfacePrinterProfile defaultPaperangProfile() {
        // The values are read once, at this point, and captured as finals; the returned profile
        // never reads the preferences again.
        final int dotsPerLine = getDots_per_line();
        final int density = getDots_per_inch();
        final int darkness = getDarkness();
        return new InterfacePrinterProfile() {
            @Override
            public int getDots_per_line() {
                return dotsPerLine;
            }

            @Override
            public int getDensity() {
                return density;
            }

            @Override
            public boolean isPrintTextAsImage() {
                // Always true, so drivers given this profile draw text into an image and do not
                // use the printer's fonts.
                return true;
            }

            @Override
            public int getDarkness() {
                return darkness;
            }
        };
    }

    @Override
    public String get_mac() {
        // This default is the all-zero MAC that PrintService compares against to refuse printing
        // before a printer has been chosen.
        return mSettings.getString(MAC, "00:00:00:00:00:00");
    }

    public void setMac(String mac) {
        // commit writes synchronously; its boolean result is ignored, so a failed write goes
        // unreported.
        mSettings.edit().putString(MAC, mac).commit();
    }

    public String get_bt_name() {
        return mSettings.getString(BT_NAME, "unknown");
    }

    public void set_bt_name(String name) {
        mSettings.edit().putString(BT_NAME, name).commit();
    }

    @Override
    public int getDots_per_line() {
        // With the default 203 dpi, 384 dots give 384 / 203 ≈ 1.89 inches, about 48 mm of print
        // width.
        return mSettings.getInt(DOTS_PER_LINE, 384);
    }

    public void setDots_per_line(int dots_per_line) {
        mSettings.edit().putInt(DOTS_PER_LINE, dots_per_line).commit();
    }

    public int getDots_per_inch() {
        return mSettings.getInt(DOTS_PER_INCH, 203);
    }

    public void setDots_per_inch(int dots_per_inch) {
        mSettings.edit().putInt(DOTS_PER_INCH, dots_per_inch).commit();
    }

    /** Pause in milliseconds after a job or page, before the printer is released. */
    public int getSleepAfter() {
        // PrintService sleeps this many milliseconds after a job before disconnecting.
        return mSettings.getInt(SLEEP_AFTER, 1000);
    }

    public void setSleepAfter(int sleepAfter) {
        mSettings.edit().putInt(SLEEP_AFTER, sleepAfter).commit();
    }

    public int getDarkness() {
        // 1 is "normal" on the profile's 0–2 darkness scale; setDarkness does not check the range.
        return mSettings.getInt(DARKNESS, 1);
    }

    public void setDarkness(int darkness) {
        mSettings.edit().putInt(DARKNESS, darkness).commit();
    }

    public int getGraphics_mode_bmp() {
        // Bitmaps default to filter 1 (Floyd-Steinberg); the prn mode below defaults to 0
        // (threshold).
        return mSettings.getInt(GRAPHICS_MODE_BMP, 1);
    }

    public void setGraphics_mode_bmp(int mode) {
        mSettings.edit().putInt(GRAPHICS_MODE_BMP, mode).commit();
    }

    public int getGraphics_mode_prn() {
        return mSettings.getInt(GRAPHICS_MODE_PRN, 0);
    }

    public void setGraphics_mode_prn(int mode) {
        mSettings.edit().putInt(GRAPHICS_MODE_PRN, mode).commit();
    }

    public String get_page_size() {
        return mSettings.getString(PAGE_SIZE, "Paper Roll");
    }

    public void setPage_size(String page_size) {
        mSettings.edit().putString(PAGE_SIZE, page_size).commit();
    }

    /**
     * Both truncate flags default to false, and this class has no setter for either.
     */
    public boolean isPdfTruncate() {
        return mSettings.getBoolean(PDF_TRUNCATE, false);
    }

    public boolean isMozilaTruncate() {
        return mSettings.getBoolean(MOZILA_TRUNCATE, false);
    }

    public int getPdfBtnAction() {
        return mSettings.getInt(PDF_BTN_ACTION, 1);
    }

    public void setPdfBtnAction(int action) {
        mSettings.edit().putInt(PDF_BTN_ACTION, action).commit();
    }
}
