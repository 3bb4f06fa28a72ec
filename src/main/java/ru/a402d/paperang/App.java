/*
 * Keeps the application context in a static field, set in onCreate, so that classes without a
 * context of their own can reach preferences, system services and activities. The static helpers
 * all run through that field: showToast posts to the main looper so that any thread can call it,
 * and showError opens ErrorActivity as a new task with the message in the subject extra. show_free
 * reports heap headroom through the driver, and hideKeyboard closes the soft keyboard for a view.
 * The helpers work only after onCreate has run.
 */
package ru.a402d.paperang;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import jalvivia.sdk.drivers.PaperangDriver;

import ru.a402d.paperang.activity.ErrorActivity;

/**
 * The application: keeps its context for the classes that have none, and shows toasts and the
 * error screen from any thread.
 */
public class App extends Application {

    /**
     * Null until onCreate runs, so a helper called before the application is created gets a null
     * context.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void showToast(String message) {
        // Toasts must be shown on the main thread; posting through a main-looper Handler lets
        // worker threads, such as a print job's executor, call this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
    }

    public static void showError(String message) {
        Intent intent = new Intent(appContext, ErrorActivity.class);
        // An application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        appContext.startActivity(intent);
    }

    /**
     * Reports the free memory through the driver's job task, between pages of a long job.
     */
    public static void show_free(PaperangDriver driver) {
        Runtime runtime = Runtime.getRuntime();
        // Headroom is the heap limit minus the heap in use (total minus free). For example, max
        // 256 MB, total 100 MB and free 20 MB give 256 - 80 = 176 MB; the division truncates to
        // whole megabytes.
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        driver.transportMessage(String.format(Locale.ENGLISH, "Free memory: %d MB", free / (1024 * 1024)));
    }

    public static void hideKeyboard(EditText editText, AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
