package ru.a402d.paperang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import standin.PaperangPrinter;

/**
 * The start command (README), not a test: starts an activity or service of the app under
 * Robolectric as Android would, lets the main looper run, prints the screen's visible texts, the
 * toasts and the started activities and services, and writes the screen as a PNG. Its name keeps
 * it out of the plain test run. Command and options: README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As Android would at the app's start: ML Kit's init provider (Robolectric runs no
        // providers); and a printer paired and chosen, whose printouts go to target/printouts.
        MlKitContext.initializeIfNeeded(app);
        if (System.getProperty("paperang.printouts") == null) System.setProperty("paperang.printouts", "target/printouts");
        new java.io.File(System.getProperty("paperang.printouts")).mkdirs();
        AppSettings settings = new AppSettings();
        settings.setMac(PaperangPrinter.pair());
        settings.set_bt_name(PaperangPrinter.NAME);
        Class<?> c = Class.forName(System.getProperty("start", "ru.a402d.paperang.activity.MainActivity"));
        Intent intent = new Intent(app, c);
        String action = System.getProperty("intent.action");
        String data = System.getProperty("intent.data");
        String text = System.getProperty("intent.text");
        intent.setAction(action);
        Uri uri = data == null ? null : Uri.parse(data);
        // A share carries its file as EXTRA_STREAM, a VIEW as its data.
        if (action != null && action.startsWith(Intent.ACTION_SEND)) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(System.getProperty("intent.type"));
        } else {
            intent.setDataAndType(uri, System.getProperty("intent.type"));
        }
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);

        Activity activity = null;
        Service service = null;
        if (Service.class.isAssignableFrom(c)) {
            service = Robolectric.buildService((Class<Service>) c, intent).create().startCommand(0, 1).get();
        } else {
            activity = Robolectric.buildActivity((Class<Activity>) c, intent).setup().get();
        }
        // A service that stops itself when its job is done is waited for (a minute at most).
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.wait", "3"));
        long last = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end || (service != null && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < last)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + c.getSimpleName() + ":");
            printTexts(root);
            Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            String file = System.getProperty("start.png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen image: " + file);
        }
        for (Toast t : shadowOf(app).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + i);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + i);
        }
        for (java.io.File f : PaperangPrinter.printouts()) {
            System.out.println("printout: " + f);
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
