/*
 * STAND-IN (host part, registered in src/test/resources/robolectric.properties): the WebView
 * renderer, which Robolectric lacks (its ShadowWebView, extended here, only records loads). A page
 * that is loaded is read (file, content or web address, or the HTML given) and its text, as
 * Html.fromHtml styles it, is laid out plainly at the view's width. That layout gives the page its
 * content height (and the view its size) and is what the view draws, so a capture of the view has
 * the page's text.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @RealObject
    private WebView view;
    private CharSequence page = "";
    private StaticLayout layout;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        try (InputStream in = url.startsWith("content:")
                ? view.getContext().getContentResolver().openInputStream(Uri.parse(url))
                : new URL(url).openStream()) {
            setPage(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            setPage(url);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        setPage(data);
    }

    private void setPage(String html) {
        page = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        layout = null;
        // A ViewGroup skips its own drawing until told otherwise, as the real renderer does.
        view.setWillNotDraw(false);
        view.requestLayout();
    }

    /** Laid out at the view's width, or the screen's before the view has one. */
    private StaticLayout layout() {
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        if (layout == null || layout.getWidth() != width) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(16 * view.getResources().getDisplayMetrics().density);
            layout = StaticLayout.Builder.obtain(page, 0, page.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        }
        return layout;
    }

    /** In CSS pixels, as WebView gives it. */
    @Implementation
    protected int getContentHeight() {
        return (int) (layout().getHeight() / view.getResources().getDisplayMetrics().density);
    }

    /** Fills what its parent gives it, or is as high as the page where it may choose. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.getDefaultSize(view.getResources().getDisplayMetrics().widthPixels, widthSpec);
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, View.getDefaultSize(layout().getHeight(), heightSpec)));
    }

    /** The renderer takes the frame it is given, as View does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        return (boolean) MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
                .findSpecial(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), WebView.class)
                .invoke(view, left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        layout().draw(canvas);
    }
}
