/* STAND-IN (not app code): the system print spooler on Robolectric; see the class comment. */
package standin;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the system print spooler (Robolectric has none): a shadow of PrintManager whose
 * print() drives the app's PrintDocumentAdapter as the spooler does (onStart, onLayout, onWrite
 * of all pages into a spool file, onFinish) on the main thread, and keeps the outcome of the last
 * job for whoever looks: the laid-out document info and the spool file, or the failure message.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** What the spooler got from the last job's adapter. */
    public static final class Spooled {
        public String jobName;
        public PrintDocumentInfo info;
        public File document;
        public CharSequence failure;
        public volatile boolean finished;
    }

    private static Spooled last;

    public static Spooled lastJob() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Spooled job = new Spooled();
        job.jobName = printJobName;
        last = job;
        PrintAttributes attrs = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("standin", "300 dpi", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            adapter.onStart();
            adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    job.info = info;
                    write(main, job, adapter);
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(job, adapter, error);
                }
            }, new Bundle());
        });
        return null;
    }

    private static void write(Handler main, Spooled job, PrintDocumentAdapter adapter) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spooler");
        dir.mkdirs();
        job.document = new File(dir, job.jobName + ".pdf");
        ParcelFileDescriptor out;
        try {
            out = ParcelFileDescriptor.open(job.document, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException e) {
            finish(job, adapter, e.getMessage());
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        main.post(() -> finish(job, adapter, null));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        main.post(() -> finish(job, adapter, error));
                    }
                });
    }

    private static void finish(Spooled job, PrintDocumentAdapter adapter, CharSequence failure) {
        job.failure = failure;
        adapter.onFinish();
        job.finished = true;
    }
}
