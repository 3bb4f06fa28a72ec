/*
 * Builds a preview bitmap of an image at a paper width in pixels, read either from a content Uri
 * or from a BitmapDrawable. The setters for scale, alignment, inversion, rotation and the two
 * output colours change fields that call() reads, so they must be applied before the task runs.
 * call() rotates the image, scales it, places it on the paper width, and then either returns it
 * undithered or dithers it through GraphLibrary and repaints each dot in the burn or paper colour.
 */
package jalvivia.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Callable;

public class PreviewImageTask implements Callable<Bitmap>  {

    private final int mode;
    private final int ditherMode;
    private final int needWidth;
    /**
     * Held weakly: once the context is gone, a Uri source can't be opened and call() returns null.
     */
    private final WeakReference<Context> contextRef;
    private Parcelable bmpParcelable;
    private Drawable drawable;

    /**
     * Width in sixteenths of the paper width, so 16 keeps the full width and 8 gives half.
     */
    private int scale = 16;
    private String align="left";
    private boolean inverseColor=false;
    private boolean imgRotate =false;
    private int colorBurn = 0xff000000;
    private int colorPaper = 0xffffffff;

    public PreviewImageTask(Context ctx, Parcelable bmpParcelable, int paperWidth, int ditherMode){

        this.needWidth = paperWidth;
        this.mode=1;
        this.ditherMode=ditherMode;
        this.bmpParcelable=bmpParcelable;
        this.contextRef= new WeakReference< Context>(ctx);
    }
    public PreviewImageTask(Context ctx, Drawable drawable, int paperWidth, int ditherMode){

        this.needWidth = paperWidth;
        this.mode=2;
        this.ditherMode=ditherMode;
        this.drawable=drawable;
        this.contextRef= new WeakReference< Context>(ctx);
    }

    @Override
    public  Bitmap call() {
        // Example: a paper width of 384 and scale 8 give 192. The resize below keeps the aspect
        // ratio, so a 400x300 source becomes 192x144.
        int newWidth =  needWidth * this.getScale() /16;

        Bitmap bmp= null;
        if (this.mode==1) {
            try (InputStream inputStream =  Objects.requireNonNull(Objects.requireNonNull(contextRef.get()).getContentResolver().openInputStream((Uri) bmpParcelable))) {
                bmp = BitmapFactory.decodeStream(inputStream);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        // The cast is outside the try, so a drawable that is not a BitmapDrawable throws
        // ClassCastException to the caller.
        if (this.mode==2) bmp=((BitmapDrawable) drawable).getBitmap();
        if (bmp == null){
            return null;
        }

        Bitmap.Config img_config = bmp.getConfig();

        try {
            if (imgRotate) bmp = GraphLibrary.rotateBitmap(bmp);


            Bitmap resizedBitmap;

            resizedBitmap = GraphLibrary.resizeImage(bmp, newWidth, (bmp.getHeight() * newWidth) / bmp.getWidth());
            bmp = resizedBitmap;
            int  greyHeight = bmp.getHeight();
            // A narrower image is copied onto a canvas of full paper width, filled black when
            // inverted and white otherwise. With widths 384 and 192, right alignment starts at x
            // 192, center at 96, and any other value at 0.
            if(this.getScale()<16) {
                int[] dots = new int[newWidth * greyHeight];
                bmp.getPixels(dots,0,bmp.getWidth(),0,0,bmp.getWidth(),bmp.getHeight());
                bmp = Bitmap.createBitmap(needWidth, greyHeight, img_config);
                bmp.eraseColor(this.inverseColor?0xff000000 : 0xffffffff);
                int left=0;
                if("right".equals(this.getAlign())) {
                    left=needWidth-newWidth;
                }
                if("center".equals(this.getAlign())) {
                    left=(needWidth-newWidth)/2;
                }
                bmp.setPixels(dots, 0, newWidth, left, 0, newWidth, greyHeight);
            }

            int[] pixels = new int[needWidth * (1 + greyHeight) + 1];
            // mode 8 returns the scaled image without dithering
            if (ditherMode == 8) {
                bmp.setDensity(200);
                return bmp;

            }
            if (ditherMode == 0) {
                bmp = GraphLibrary.toGrayscale(bmp);
            }

            // dithering gets the pixels along with the paper width and height and returns one byte
            // per dot, which is read row by row below. A zero byte becomes the paper colour and
            // any other byte the burn colour, swapped when inverted.
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            byte[] monoBM = GraphLibrary.dithering(pixels, greyHeight, needWidth, ditherMode, contextRef.get());
            bmp.recycle();

            int i = 0;
            for (int y = 0; y < greyHeight; ++y) {
                for (int x = 0; x < needWidth; ++x) {
                    if (monoBM[i++] == (byte) 0){
                        pixels[y * needWidth + x] = this.inverseColor?this.colorBurn : this.colorPaper;
                    } else pixels[y * needWidth + x] = this.inverseColor?this.colorPaper : this.colorBurn;
                }
            }

            resizedBitmap = Bitmap.createBitmap(needWidth, greyHeight, Bitmap.Config.ARGB_8888);

            resizedBitmap.setPixels(pixels, 0, needWidth, 0, 0, needWidth, greyHeight);
            // Density 200 is also set on the undithered result, so both successful return paths
            // carry the same density.
            resizedBitmap.setDensity(200);
            return resizedBitmap;
        }catch (OutOfMemoryError| Exception e){
            e.printStackTrace();
            return null;
        }

    }

    public void inverseColor(){
        this.inverseColor=true;
    }
    public void imgRotate(){
        this.imgRotate =true;
    }
    public void setColorBurn(int color){
        this.colorBurn=color;
    }
    public void setColorPaper(int color){
        this.colorPaper=color;
    }
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getAlign() {
        return align;
    }
    public void  setAlign(String align) {
       this.align=align;
    }
}
