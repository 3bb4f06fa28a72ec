/*
 * Static helpers that read a stream as text or bytes, derive file names and extensions from
 * Android Uris, and stage print-job files in the app cache. cacheUri writes copies named with the
 * "spool_job_" prefix, and deleteTempFiles removes files only when their canonical name carries
 * that prefix or "jalvivia_temp_", so the two share one naming rule. getFilePath relies on
 * getFileExtension to complete a content Uri's display name. Most failures are printed and turned
 * into empty or partial results, but readBinary and cacheUri pass them to the caller.
 */
package jalvivia.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import jalvivia.api.JalviviaMediaTypes;
import jalvivia.api.JalviviaPrintJob;
import jalvivia.api.command.CommandParcelable;
import jalvivia.api.command.JalviviaCommand;
import jalvivia.sdk.R;

public class File {

    /**
     * Reads lines and rejoins them with "\n". The limit counts the characters of each line without
     * line breaks. Once the running total passes maxLength, only the localized size error is
     * returned, and the text already read is dropped. Example: maxLength 10 with lines "hello" and
     * "world!" gives totals of 5 and then 11, so the error comes back. A read error instead keeps
     * the text read so far and appends its message.
     */
    public static String readTxtFile(InputStream inputStream, int maxLength, Context ctx) {
        StringBuilder  text = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            long totalSize = 0;
            while ((line = reader.readLine()) != null) {
                totalSize += line.length();
                if (totalSize > maxLength) {
                    return ctx.getString(R.string.ErrorOverFileSize) + "\n\n";
                }
                text.append(line);
                text.append("\n");
            }
        } catch (Exception e) {
            if (e.getLocalizedMessage() != null) {
                text.append("\nERROR\n");
                text.append(e.getLocalizedMessage());
                text.append("\n");
            }
            e.printStackTrace();
        } finally {
            // The finally block also runs on the early size-error return, so the reader is closed
            // on every path once it was created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return text.toString();
    }

    public static byte[] readBinary(InputStream inputStream) {
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int nRead;
            while ((nRead = inputStream.read()) != -1) {
                byteBuffer.write(nRead);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            // A read failure reaches the caller, never null and never the bytes already read.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The lowercased Uri text is checked for a known suffix first, so "photo.PNG" and every listed
     * image suffix yield "jpg". Only otherwise is a MIME type consulted, first from
     * JalviviaMediaTypes and then the given mimetype. An image MIME type yields "png". With no
     * MIME type, or one that is not image, PDF or HTML, the result is "txt".
     */
    public static String getFileExtension(Uri uri, String mimetype, Context ctx) {
        String absPath = uri.toString().toLowerCase();
        if (absPath.endsWith(".jpg") || absPath.endsWith(".jpeg")
                || absPath.endsWith(".png")
                || absPath.endsWith(".webp")
                || absPath.endsWith(".gif")
                || absPath.endsWith(".bmp")
        ) {
            return "jpg";
        } else if (absPath.endsWith(".pdf")) {
            return "pdf";
        } else if (absPath.endsWith(".txt")) {
            return "txt";
        } else if (absPath.endsWith(".prn")) {
            return "prn";
        } else if (absPath.endsWith(".htm") || absPath.endsWith(".html")) {
            return "htm";
        } else {
            String finalMime = JalviviaMediaTypes.getFileMimeType(ctx, uri);

            if (finalMime == null) {
                finalMime = mimetype;
            }

            if (finalMime == null) {
                return "txt";
            }

            if (finalMime.startsWith("image/")) {
                return "png";
            } else if (finalMime.equals("application/pdf")) {
                return "pdf";
            } else if (finalMime.equals("text/html")) {
                return "htm";
            } else {
                return "txt";
            }
        }
    }

    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        int cut = uri.lastIndexOf("/");
        if (cut != -1) {
            uri = uri.substring(cut + 1);
        }

        return uri;
    }

    public static String getFilePath(Uri uri, Context ctx) {

        String result = "";

        if (uri == null) {
            return result;
        }

        try {
            // For content Uris the name is the DISPLAY_NAME column of the first row. A missing
            // cursor or column, no row or a null name all end in an empty string.
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                String[] proj = {OpenableColumns.DISPLAY_NAME};
                try (Cursor cursor = Objects.requireNonNull(ctx)
                            .getContentResolver()
                            .query(uri, proj, null, null, null)) {
                    int column_index =
                            Objects.requireNonNull(cursor).getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(column_index);
                        if (result == null) {
                            return "";
                        }
                        // Passing an empty mimetype means that, when no MIME type is found for the
                        // Uri, getFileExtension falls through to "txt", so a display name "report"
                        // becomes "report.txt".
                        String ext = getFileExtension(uri, "", ctx);
                        if (!result.endsWith(ext)) {
                            result += "." + ext;
                        }
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }

            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                // File Uris take the last path segment as the name, and a path without a slash
                // gives an empty string. Any other scheme leaves result empty.
                String path = uri.getPath();
                if (path == null) {
                    return "";
                }
                int cut = path.lastIndexOf("/");
                if (cut != -1) {
                    result = path.substring(cut + 1);
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Copies the content behind imgUri through an 8 KiB buffer into a new cache file prefixed
     * "spool_job_" and returns that file's Uri. The result is null when the resolver opens no
     * stream.
     */
    public static Uri cacheUri(Uri imgUri, Context ctx) throws IOException {

        ContentResolver contentReslver = ctx.getContentResolver();
        InputStream inputStream = contentReslver.openInputStream(imgUri);

        if (inputStream != null) {

            java.io.File tempFile = java.io.File.createTempFile("spool_job_", "", Objects.requireNonNull(ctx).getCacheDir());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));

            int readBuffer;
            byte[] buffer = new byte[8192];

            while ((readBuffer = bufferedInputStream.read(buffer)) >= 0) {
                bufferedOutputStream.write(buffer, 0, readBuffer);
            }

            bufferedInputStream.close();
            bufferedOutputStream.close();

            return Uri.fromFile(tempFile);
        } else {
            return null;
        }

    }

    /**
     * Only commands carrying a parcelable string are checked, and the raw string must contain one
     * of the two prefixes. The file is deleted only if its canonical name, after the Uri path is
     * resolved, starts with a prefix, so "/cache/spool_job_x/../other" is skipped. Each command
     * has its own try, so one failure does not stop the rest.
     */
    public static void deleteTempFiles(JalviviaPrintJob printJob) {
        for (JalviviaCommand command : printJob.getCommands()) {
            try {
                if (command instanceof CommandParcelable) {
                    CommandParcelable cmd = (CommandParcelable) command;
                    String fileName = cmd.getParcelable();
                    if (fileName.contains("spool_job_") || fileName.contains("jalvivia_temp_")) {
                        Uri fileUri = Uri.parse(fileName);
                        java.io.File tempFile = new java.io.File(Objects.requireNonNull(fileUri.getPath())).getCanonicalFile();
                        String tempName = tempFile.getName();
                        if (tempName.startsWith("spool_job_") || tempName.startsWith("jalvivia_temp_")) {
                            tempFile.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
