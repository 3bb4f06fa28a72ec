/*
 * Runs the copy for PdfPrintAdapter.onWrite off the main thread. The constructor links the
 * framework's CancellationSignal to this task, so a cancel request interrupts the copy.
 * doInBackground reads the cache file in 8 KB chunks into the destination descriptor and closes
 * both streams even when copying throws. The callback is told the result from the worker thread,
 * or from onCancelled after a cancel.
 */
package ru.a402d.printeradapter;

import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import ru.a402d.paperang.App;

/**
 * Copies the cached file topreview.pdf into the framework's destination descriptor and reports
 * success, failure or cancellation to the write callback.
 */
class WriteAsyncTask extends AsyncTask<Void, Void, Void> {
    private final ParcelFileDescriptor parcelFileDescriptor;
    private final PrintDocumentAdapter.WriteResultCallback writeResultCallback;

    /**
     * Bridges the framework's cancel request to AsyncTask.cancel(true). That interrupts a running
     * worker and makes AsyncTask call onCancelled instead of onPostExecute.
     */
    final class WriteOnCancelListener implements CancellationSignal.OnCancelListener {
        private final WriteAsyncTask writeAsyncTask;

        WriteOnCancelListener(final WriteAsyncTask writeAsyncTask) {
            this.writeAsyncTask = writeAsyncTask;
        }

        public final void onCancel() {
            this.writeAsyncTask.cancel(true);
        }
    }

    WriteAsyncTask(final CancellationSignal cancellationSignal, final ParcelFileDescriptor parcelFileDescriptor, final PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.writeResultCallback = writeResultCallback;
        // The listener is registered before execute(), so a cancel arriving at any point after
        // construction reaches the task.
        cancellationSignal.setOnCancelListener(new WriteOnCancelListener(this));
    }

    protected final Void doInBackground(Void... params) {
        try {
            File file = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), "topreview.pdf");
            // A missing cache file throws FileNotFoundException here. The catch below then reports
            // onWriteFailed.
            InputStream in = new FileInputStream(file);
            OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
            this.autoCloseCopyStream(in, out);
            // The result always claims all pages, whatever ranges were requested. A cancelled task
            // reports in onCancelled instead.
            if (!isCancelled()) {
                this.writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from opening, copying or the destination, is reported with this fixed
            // string.
            this.writeResultCallback.onWriteFailed("error_loading_for_printing");
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        // This runs on the main thread after doInBackground returns, only when cancel was
        // requested.
        this.writeResultCallback.onWriteCancelled();
    }

    /**
     * The input is closed first, then the output, even if copying throws. The IOException still
     * propagates to doInBackground, which reports failure.
     */
    private void autoCloseCopyStream(InputStream in, OutputStream out) throws IOException {
        try {
            copyStream(in, out);
        } finally {
            closeStream(in);
            closeStream(out);
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop ends on -1 at end of stream. For example, a 20000-byte file is written as 8192,
        // 8192 and 3616 bytes, then read returns -1.
        for (int bytesRead = in.read(buffer); bytesRead > 0; bytesRead = in.read(buffer)) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
    }

    /**
     * Close errors are printed and swallowed, so a failed close after a complete copy does not
     * turn into a write failure.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
