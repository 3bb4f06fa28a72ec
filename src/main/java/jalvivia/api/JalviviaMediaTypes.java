package jalvivia.api;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.Locale;

/**
 * Tells what a Uri holds: the provider's MIME type for content Uris, else the file suffix.
 */
public class JalviviaMediaTypes {

    /**
     * Null when neither the provider nor the suffix tells.
     */
    public static String getFileMimeType(Context ctx, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String mime = ctx.getContentResolver().getType(uri);
            if (mime != null) return mime;
        }
        String path = uri.toString().toLowerCase(Locale.ROOT);
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".bmp")) return "image/bmp";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".txt")) return "text/plain";
        if (path.endsWith(".htm") || path.endsWith(".html")) return "text/html";
        if (path.endsWith(".prn")) return "application/octet-stream";
        return null;
    }

    /**
     * The fallback MIME type is used when the Uri tells nothing; raw printer data is known by its
     * ".prn" suffix only.
     */
    public static Constant.JALVIVIA_CONTENT_TYPE detectContentType(Context ctx, Uri uri, String fallbackMime) {
        if (uri.toString().toLowerCase(Locale.ROOT).endsWith(".prn")) return Constant.JALVIVIA_CONTENT_TYPE.prn;
        String mime = getFileMimeType(ctx, uri);
        if (mime == null) mime = fallbackMime;
        if (mime == null) return Constant.JALVIVIA_CONTENT_TYPE.unknown;
        if (mime.startsWith("image/")) return Constant.JALVIVIA_CONTENT_TYPE.image;
        if (mime.equals("application/pdf")) return Constant.JALVIVIA_CONTENT_TYPE.pdf;
        if (mime.equals("text/html")) return Constant.JALVIVIA_CONTENT_TYPE.html;
        if (mime.startsWith("text/")) return Constant.JALVIVIA_CONTENT_TYPE.txt;
        return Constant.JALVIVIA_CONTENT_TYPE.unknown;
    }
}
