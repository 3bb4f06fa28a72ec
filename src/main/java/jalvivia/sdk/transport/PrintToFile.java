/*
 * Writes print output to a single file in the app cache's "share" folder instead of a device.
 * connect() must come first: it creates the folder and opens the file, and write() appends bytes
 * through the shared stream. disconnect() closes the file and, unless the driver reports
 * cancellation or an error, starts an activity for ACTION_PRN_VIEW with the file's URI.
 */
package jalvivia.sdk.transport;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class PrintToFile implements Transport {

    public static final String ACTION_PRN_VIEW = "jalvivia.sdk.PRN_VIEW";
    /**
     * Null until connect() succeeds, so write() and disconnect() depend on a prior successful
     * connect().
     */
    private FileOutputStream fos;
    private File file;
    Transport.CallBack driver = null;

    public void injectDriver(Transport.CallBack driver) {
        this.driver = driver;
    }

    private static final String STREAM_OUTPUT_FILENAME = "jalvivia_temp_prn.prn";

    @Override
    public String write(byte[] buffer) {
        try {
            fos.write(buffer, 0, buffer.length);
            // Only a non-empty buffer is passed to driver.sentToDevice.
            if (buffer.length > 0) driver.sentToDevice(buffer);
            return "ok";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Error write to file";
    }


    @Override
    public String connect() {
        File internalCacheDir = driver.getContext().getCacheDir();
        File internalFilePath = new File(internalCacheDir, "share");
        // The result of mkdir is ignored, so a folder that already exists is fine.
        internalFilePath.mkdir();
        file = new File(internalFilePath.getPath(), STREAM_OUTPUT_FILENAME);
        try {
            // Every connect reuses the same file name, and FileOutputStream truncates it, so each
            // job replaces the previous output.
            fos = new FileOutputStream(file);
            return "ok";
        } catch (Exception e) {
            e.printStackTrace();
            return "fos: " + e.getLocalizedMessage();
        }
    }

    @Override
    public void disconnect() {
        // отключение - перенос файла наружу.
        try {
            fos.flush();
            fos.close();
            // The viewer is launched only for a job that was neither cancelled nor marked as
            // failed.
            if (!driver.isCancelled() && !driver.isError()) {
                driver.transportMessage("Read FAQ. Why I don't see ...");
                Intent intent = new Intent();
                intent.setAction(ACTION_PRN_VIEW);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context
                // that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                Objects.requireNonNull(driver.getContext()).startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, including a missing activity for the action, is only logged.
            e.printStackTrace();
        }
    }

}
