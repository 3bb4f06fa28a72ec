/*
 * A print service that takes queued jobs on the main thread, spools each job's document to a cache
 * file and starts a PrnTask for it. Tasks run on AsyncTask's serial executor, so only one runs at
 * a time. onPrintJobQueued and onProgress post messages to a Handler on the main looper. That
 * Handler is created in onConnected and must exist before any of these calls. mFakePrintTasks maps
 * job IDs to tasks so a cancel can stop the task and delete its spool file; only main-thread
 * callbacks touch it. Each job's colour mode and media size are saved to AppSettings, where the
 * discovery session reads them as defaults.
 */
package ru.a402d.printservice;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;

public class PrnService extends PrintService {
    /**
     * Guards only the creation of discovery sessions. Nothing else locks on it.
     */
    private static final Object sLock = new Object();
    private final Map<PrintJobId, AsyncTask<Void, Void, String>> mFakePrintTasks = new HashMap<>();
    private Handler mHandler;

    public PrnService() {
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The handler must be bound to the main looper, because job handling and progress updates
        // both run through it.
        this.mHandler = new MyHandler(this.getMainLooper());
        List<PrintJob> printJobs = this.getActivePrintJobs();
        // Jobs still active when the service connects are cancelled rather than resumed.
        for (int i = 0; i < printJobs.size(); i++) {
            PrintJob printJob = printJobs.get(i);
            printJob.cancel();
        }
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        synchronized (sLock) {
            return new MyPrinterDiscoverySession(this);
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // A job whose queued message is still pending is skipped when the message is handled.
        printJob.cancel();
        // remove returns null when no task was started for the job. In that case, no spool file is
        // deleted.
        AsyncTask<Void, Void, String> task = mFakePrintTasks.remove(printJob.getId());
        if (task != null) {
            task.cancel(true);
            // The name must match the spool name built in handleHandleQueuedPrintJob, or the file
            // is left behind.
            File spool_file = new File(App.getAppContext().getCacheDir(), "spool_" + printJob.getId() + ".pdf");

            if (spool_file.exists()) {
                spool_file.delete();
            }
        }
    }

    public void onPrintJobQueued(PrintJob printJob) {
        Message message = mHandler.obtainMessage(MyHandler.MSG_HANDLE_PRINT_JOB, printJob);
        // Even with zero delay, the job is handled on a later turn of the main loop, after this
        // callback returns.
        mHandler.sendMessageDelayed(message, 0);
    }

    private void handleHandleQueuedPrintJob(PrintJob printJob) {
        // A job cancelled while its message waited ends here, with no spool file or task.
        if (printJob.isCancelled()) {
            return;
        }
        // start() applies only to a queued job. A job already started is left in its current
        // state.
        if (printJob.isQueued()) {
            printJob.start();
        }
        try {
            AppSettings appSettings = new AppSettings();
            int copies = printJob.getInfo().getCopies();
            int colorMode = printJob.getInfo().getAttributes().getColorMode();
            // Stores 1 for colour and 0 otherwise. The discovery session uses this to pick its
            // default colour mode.
            appSettings.setGraphics_mode_prn(colorMode == PrintAttributes.COLOR_MODE_COLOR ? 1 : 0);
            File spool_file = new File(App.getAppContext().getCacheDir(), "spool_" + printJob.getId() + ".pdf");
            String page_size = "Paper Roll";
            try {
                // The media size ID, for example "for_A4", is saved as the next default page size
                // only when the job has a media size.
                page_size = Objects.requireNonNull(printJob.getInfo().getAttributes().getMediaSize()).getId();
                appSettings.setPage_size(page_size);
            } catch (NullPointerException error) {
                page_size = "Paper Roll";
            }
            // Both resolution fallbacks use 72 dpi, the only resolution the discovery session
            // offers.
            int hor_dpi = 72;
            try {
                hor_dpi = Objects.requireNonNull(printJob.getInfo().getAttributes().getResolution()).getHorizontalDpi();
            } catch (NullPointerException error) {
                hor_dpi = 72;
            }

            int ver_dpi = 72;
            try {
                ver_dpi = Objects.requireNonNull(printJob.getInfo().getAttributes().getResolution()).getVerticalDpi();
            } catch (NullPointerException error) {
                ver_dpi = 72;
            }

            int margin_left = 500;
            try {
                margin_left = Objects.requireNonNull(printJob.getInfo().getAttributes().getMinMargins()).getLeftMils();
            } catch (NullPointerException error) {
                 // Margins are in mils. Without job margins, a size ending in not_cut gets 0, and
                 // any other size, including the fallback name, gets 500.
                 margin_left = page_size.endsWith("not_cut") ? 0 : 500;
            }

            int margin_right = 500;
            try {
                margin_right = Objects.requireNonNull(printJob.getInfo().getAttributes().getMinMargins()).getRightMils();
            } catch (NullPointerException error) {
                margin_right = page_size.endsWith("not_cut") ? 0 : 500;
            }

            // An existing spool file for this job ID is reused and not copied again.
            if (!spool_file.exists()) {
                // The document data is copied in 8 KB chunks until read returns -1. An exception
                // before the closes leaves both streams open and fails the job in the outer catch.
                InputStream in = new BufferedInputStream(new FileInputStream(Objects.requireNonNull(printJob.getDocument().getData()).getFileDescriptor()));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(spool_file));

                byte[] buf = new byte[8192];
                while (true) {
                    int length = in.read(buf);
                    if (length < 0) {
                        break;
                    }
                    out.write(buf, 0, length);
                }
                in.close();
                out.close();
            }
            // Tasks of jobs that ended are dropped; a cancel finds its own job's task by ID.
            mFakePrintTasks.values().removeIf(t -> t.getStatus() == AsyncTask.Status.FINISHED);
            AsyncTask<Void, Void, String> task = new PrnTask(spool_file, printJob, copies, this, hor_dpi, ver_dpi, margin_left, margin_right, colorMode, page_size);
            mFakePrintTasks.put(printJob.getId(), task);
            // The serial executor runs tasks one after another, so a second job's task waits until
            // the first one finishes.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
        } catch (Exception exception) {
            // Any exception, including a missing document descriptor, fails the job with the
            // exception's message.
            printJob.fail(exception.getMessage());
        }
    }

    /**
     * This may be called from any thread, because the update is posted to the main-looper handler.
     */
    void onProgress(float progress, PrintJob printJob) {
        Message message = mHandler.obtainMessage(MyHandler.MSG_HANDLE_PROGRESS, new ProgressInfo(printJob, progress));
        mHandler.sendMessageDelayed(message, 0);
    }

    private void handledProgress(float progress, PrintJob printJob) {
        // PrintJob.setProgress exists only from API 24, so progress updates are dropped on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            printJob.setProgress(progress);
        }
    }

    /**
     * Dispatches the two message codes on the main thread. Messages with other codes are ignored.
     */
    private final class MyHandler extends Handler {
        static final int MSG_HANDLE_PRINT_JOB = 31;
        static final int MSG_HANDLE_PROGRESS = 33;

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_HANDLE_PRINT_JOB:
                    PrintJob printJob = (PrintJob) message.obj;
                    handleHandleQueuedPrintJob(printJob);
                    break;
                case MSG_HANDLE_PROGRESS:
                    ProgressInfo progressInfo = (ProgressInfo) message.obj;
                    handledProgress(progressInfo.progress, progressInfo.printJob);
                    break;
            }
        }
    }

    /**
     * Carries a job and its progress in one object, because a Message holds only one obj.
     */
    private final class ProgressInfo {
        final PrintJob printJob;
        final float progress;

        ProgressInfo(PrintJob printJob, float progress) {
            this.printJob = printJob;
            this.progress = progress;
        }
    }
}
