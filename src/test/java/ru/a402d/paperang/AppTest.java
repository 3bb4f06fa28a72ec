/*
 * Checks that App.showError starts ErrorActivity, that the activity shows the given message and
 * finishes on its close button, and that SDK string resources resolve from the app with the
 * expected English texts.
 */
package ru.a402d.paperang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.a402d.paperang.activity.ErrorActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void showErrorOpensErrorScreenThatCloses() {
        App.showError("Out of paper");
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the captured intent, so the message must travel inside that
        // intent.
        try (ActivityController<ErrorActivity> c = Robolectric.buildActivity(ErrorActivity.class, started).setup()) {
            ErrorActivity a = c.get();
            assertEquals("Out of paper", ((TextView) a.findViewById(R.id.textViewError)).getText().toString());
            a.findViewById(R.id.buttonErrorClose).performClick();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void pinnedSdkIdsResolveToTheirTexts() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Read error", app.getString(jalvivia.sdk.R.string.error_read));
        assertEquals("Connected", app.getString(jalvivia.sdk.R.string.connected));
        // Compares IDs, not texts: the app's R and the SDK's R must give this string the same
        // value.
        assertEquals(R.string.request_bt_on, jalvivia.sdk.R.string.request_bt_on);
    }
}
