/*
 * Static helpers that turn streams and Uris into usable data: text, bitmaps or raw bytes from a
 * stream, and a path, display name, mime type or short extension label from a Uri. getFilePath
 * sorts a Uri by its authority, turns document Uris into a direct path or a MediaStore or
 * downloads query, and reads the DATA column through the resolver of App.getAppContext().
 * getFileExtension checks the Uri's suffix first and then asks getFileMimeType. Most failures are
 * reported through App toasts or errors and end in "" or null.
 */
package ru.a402d.utils;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import ru.a402d.paperang.App;
import ru.a402d.paperang.R;

public class File {


    /**
     * Reads line by line and ends each line with "\n", so "\r\n" becomes "\n" and an unterminated
     * last line gains one. Line breaks are not counted, so 1,024,000 characters of text pass while
     * one more shows the size error and returns "". An IOException returns the text read so far.
     * Closing the reader in finally also closes the stream.
     */
    public static String readTxtFile(InputStream inputStream) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        long chars_limit = 0;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream));
            String str;
            while ((str = in.readLine()) != null) {
                chars_limit+= str.length();
                if(chars_limit>1024000){
                    App.showError(Objects.requireNonNull(App.getAppContext()).getString(R.string.ErrorOverFileSize));
                    return "";
                }
                buf.append(str).append("\n");
            }
        } catch (IOException e) {
            App.showToast("error : "+ e.getMessage());
            e.printStackTrace();
            return buf.toString();
        }finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf.toString();
    }

    /**
     * BitmapFactory returns null when the data is not a decodable image; the stream is left open.
     */
    public static Bitmap readImage(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);

    }

    /**
     * Copies one byte at a time until read() returns -1; an empty stream gives a zero-length
     * array, and the stream is not closed here.
     */
    public static byte[]readBinary(InputStream inputStream){

        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = inputStream.read();
            while(b != -1) {
                bos.write( b );
                b = inputStream.read();
            }
            return bos.toByteArray();
        }catch (IOException e){
            // A read error reaches the caller, never an empty array or partial data.
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches both the current and the legacy docs storage authority; getFilePath answers these
     * with getDriveFileName.
     */
    private static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority()) || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }





    /**
     * Returns the DISPLAY_NAME of the first row, a file name rather than a path. A null cursor, an
     * empty result or a missing column throws inside the try, and the result stays "".
     */
    private static String getDriveFileName(Uri uri, Context context) {
        String fileNameIfGoogleDrive = "";
        try (Cursor cursor_drive = context.getContentResolver().query(uri, null, null, null, null)) {
            int nameIndex = Objects.requireNonNull(cursor_drive).getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor_drive.moveToFirst();

            fileNameIfGoogleDrive = cursor_drive.getString(nameIndex);

        } catch (Exception e) {
            e.getStackTrace();
        }
        return  fileNameIfGoogleDrive;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Maps a Uri to jpg, pdf, txt, htm, png or tmp. The lowercased Uri text is checked for a
     * suffix first, so ".../photo.PNG" gives "jpg". Otherwise the mime type decides, and an image
     * type gives "png", e.g. image/webp gives png.
     */
    public static String getFileExtension(Uri uri, String mimeType) {

        String filepath = uri.toString();
        filepath = filepath.toLowerCase();
        if (    filepath.endsWith(".jpg") ||
                filepath.endsWith(".jpeg") ||
                filepath.endsWith(".png") ||
                filepath.endsWith(".webp") ||
                filepath.endsWith(".gif") ||
                filepath.endsWith(".bmp")) {
            return "jpg";
        } else if (filepath.endsWith(".pdf")) {
            return "pdf";
        } else if (filepath.endsWith(".txt")) {
            return "txt";
        } else if (filepath.endsWith(".htm") || filepath.endsWith(".html")) {
            return "htm";
        }

        // Try to retrieve from mime type
        String mime = getFileMimeType(uri);
        // The provider's or suffix's mime type wins; the caller's argument is used only when
        // getFileMimeType returns null.
        if (mime != null) mimeType = mime;
        if (mimeType == null) return "tmp";

        if (mimeType.startsWith("image/")) {
            return "png";
        } else if (mimeType.equals("application/pdf")) {
            return "pdf";
        } else if (mimeType.equals("text/html")) {
            return "htm";
        } else if (mimeType.equals("text/plain")) {
            return "txt";
        }

        return "tmp";
    }

    /**
     * "/sdcard/a/b.txt" gives "b.txt"; null, a string with no '/', or one ending in '/' gives "".
     */
    public  static String  getFileName(String filePath) {
        if (filePath==null){
            return "";
        }

        int endIndex = filePath.lastIndexOf("/");
        if (endIndex != -1)  {
            return filePath.substring(endIndex+1);
        } else {
            return "";
        }
    }




    /**
     * Document Uris from external storage and "raw:" downloads become paths directly; other
     * download and media ids become a Uri plus selection for the content branch. file: Uris give
     * their path. Exceptions end in "".
     */
    public static String getFilePath(Uri uri) {
        if(uri == null) {
            Log.d("PERIBT", "Uri is null");
            return "";
        }
        Log.d("*PERI*BT*",uri.toString());

        Context context = App.getAppContext();
        try {
            if (isGoogleDriveUri(uri)) {
                return getDriveFileName(uri, context);
            }

            String selection = null;
            String[] selectionArgs = null;


            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    // A docId like "primary:Pictures/a.jpg" becomes <external
                    // storage>/Pictures/a.jpg; another volume's, like "1A2B-3C4D:a.jpg", becomes
                    // /storage/1A2B-3C4D/a.jpg.
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    String volume = "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().toString() : "/storage/" + split[0];
                    // A docId without ':' leaves split with one element, so split[1] throws and
                    // the outer catch returns "".
                    String fullPath = volume + "/" + split[1];
                    return fullPath;
                } else if (isDownloadsDocument(uri)) {
                    // A "raw:" id is the path itself; any other id must be numeric, otherwise
                    // Long.valueOf throws and the outer catch returns "".
                    final String id = DocumentsContract.getDocumentId(uri);
                    if (id.startsWith("raw:")) return id.substring(4);

                    uri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(id));
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    // "image:37" switches to the external images table and selects _id=37; an
                    // unknown type prefix keeps the document Uri with that selection.
                    if ("image".equals(type)) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    selection = "_id=?";
                    selectionArgs = new String[]{
                            split[1]
                    };
                }
            }


            if ("content".equalsIgnoreCase(uri.getScheme())) {

                String filePath = "";
                String[] projection = {
                        MediaStore.Files.FileColumns.DATA
                };
                // A null cursor or a provider without the DATA column throws and is caught below.
                // With no row, moveToFirst fails and the method falls through to the final return
                // "".
                try (Cursor cursor = Objects.requireNonNull(context).getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
                    int column_index = Objects.requireNonNull(cursor).getColumnIndexOrThrow(projection[0]);
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                        return filePath;
                    }
                } catch (SecurityException e) {
                    App.showError(e.getMessage());
                    return "";

                } catch (NullPointerException e) {
                    App.showToast("error : "+ e.getMessage());
                    Log.d("PERIBT", "Ignore Exception");
                    return "";
                } catch (Exception e) {
                    e.getStackTrace();
                    Log.d("PERIBT", "Ignore Exception");
                    return "";
                }

            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }



    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }


    /**
     * Returns _data of the first matching row, or null for a null or empty cursor; exceptions
     * propagate, and the cursor is closed in finally.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * From API 23 the permission is checked at runtime, and a denial shows an error and returns
     * false; earlier versions and an exception during the check yield true.
     */
    public static  boolean isFileReadPermissopnGranted(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Objects.requireNonNull(App.getAppContext()).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    App.showError("No read external storage permission");
                    return false;
                }
            }catch (Exception e){
                e.getStackTrace();
            }

        }

        return true;
    }

    public static String getFileMimeType(Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = Objects.requireNonNull(App.getAppContext()).getContentResolver().query(uri, null, null, null, null)) {
                int nameIndex = Objects.requireNonNull(cursor).getColumnIndex("mime_type");
                cursor.moveToFirst();
                return cursor.getString(nameIndex);
            }catch (Exception e){
                e.getStackTrace();
            }

        }
        String filepath = uri.toString();
        filepath = filepath.toLowerCase();
        if (    filepath.endsWith(".jpg") ||
                filepath.endsWith(".jpeg") ||
                filepath.endsWith(".png") ||
                filepath.endsWith(".webp") ||
                filepath.endsWith(".gif") ||
                filepath.endsWith(".bmp")) {
            return "image/*";
        } else if (filepath.endsWith(".pdf")) {
            return "application/pdf";
        } else if (filepath.endsWith(".txt")) {
            return "text/plain";
        } else if (filepath.endsWith(".htm") || filepath.endsWith(".html")) {
            return "text/html";
        }
        return null;
    }

}
