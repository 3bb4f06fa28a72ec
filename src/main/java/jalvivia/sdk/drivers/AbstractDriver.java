/*
 * Turns print content (images, text, barcodes, QR codes, character rules and left/right justified
 * lines) into either dithered monochrome bit data or calls to the driver's text output, sized to
 * the line width and density of the printer profile. Every picture goes through printImage, which
 * rotates, scales, pads to the full line width, optionally converts to grayscale, dithers and
 * hands the bytes to graphics. Text is sent as text unless the profile asks for text as image or
 * the font is 4; in those cases drawText lays it out with a monospace StaticLayout and prints it
 * as an image. The profile must be set before printing. The context, the error flag and message,
 * and the optional job task that receives progress, errors and cancellation are state shared by
 * all methods.
 */
package jalvivia.sdk.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.util.Locale;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.api.attributes.AttributesString;
import jalvivia.api.command.CommandBarcode;
import jalvivia.api.command.CommandDrawLine;
import jalvivia.api.command.CommandLeftRightText;
import jalvivia.api.command.CommandQRcode;
import jalvivia.sdk.emulator.escpos.EscPosEmulator;
import jalvivia.sdk.profiles.InterfacePrinterProfile;
import jalvivia.sdk.utils.GraphLibrary;

import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.output.BitmapRenderer;

/**
 * Subclasses supply graphics, which receives the dithered bytes of every image produced here.
 */
public abstract class AbstractDriver  implements PosDriverInterface {

    /**
     * Null until setInterfacePrinterProfile is called; every printing method reads dots per line
     * or density from it.
     */
    InterfacePrinterProfile interfacePrinterProfile;
    private boolean errorPresent = false;
    private String errMsg = null;
    /**
     * When null, progress and error reports are dropped and isCancelled returns false.
     */
    protected PosDriverInterface.TaskForTransport jobTask = null;

    @Override
    public void printImage(Bitmap bitmap, AttributesImage attributesImage) {

        int scale = attributesImage.getScale();
        // Integer arithmetic, e.g. 384 dots per line and scale 8 give 384*8/16 = 192 dots.
        int MAX_WIDTH = (getPrinterProfile().getDots_per_line() * scale) / (8 * 2);// max print width

        int dots_per_line = getPrinterProfile().getDots_per_line();

        // A null bitmap returns before any work: nothing is printed and no error is set.
        if (bitmap == null)
            return;

        // The original config is kept so the padded full-width bitmap built below uses the same
        // pixel format.
        Bitmap.Config conf = bitmap.getConfig();

        try {
            if (attributesImage.isRotateImage())
                bitmap = GraphLibrary.rotateBitmap(bitmap);

            // The height is scaled by the same ratio, so a 400x200 image with MAX_WIDTH 192
            // becomes 192x96; narrower images keep their size unless doScale is set.
            if (attributesImage.isDoScale() || bitmap.getWidth() > MAX_WIDTH)
                bitmap = GraphLibrary.resizeImage(bitmap, MAX_WIDTH, MAX_WIDTH
                        * bitmap.getHeight() / bitmap.getWidth());

            int padding_unit = 0;
            int bmp_h = bitmap.getHeight();
            int bmp_w = bitmap.getWidth();

            // Runs whenever the scale is below 16 or scaling is off.
            if ((attributesImage.getScale() < 16) || !attributesImage.isDoScale()) {
                // place the image on a full-width line, positioned by its alignment
                int new_width = bmp_w;

                // With 384 dots and a 192-dot image, "right" pads 192 and "center" pads 96; any
                // other alignment leaves 0, which is left aligned.
                if ("right".equals(attributesImage.getAlignment()))
                    padding_unit += dots_per_line - new_width;
                else if ("center".equals(attributesImage.getAlignment()))
                    padding_unit += (dots_per_line - new_width) / 2;

                int[] pixels = new int[bmp_h * bmp_w];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                        bmp_w, bmp_h);
                // The replacement bitmap spans the whole line, and the source pixels are copied in
                // at the padding offset.
                bitmap = Bitmap.createBitmap(dots_per_line, bmp_h, conf);
                // background is black for inverted printing, white otherwise
                bitmap.eraseColor(attributesImage.isInverseColor() ? Color.BLACK : Color.WHITE);

                bitmap.setPixels(pixels, 0, bmp_w, padding_unit, 0,
                        bmp_w, bmp_h);

            }

            int new_height = bitmap.getHeight();


            int[] pixels = new int[(new_height + 1) * dots_per_line + 1];
            Bitmap bmpMonochrome = bitmap;
            // Only filters 0 and 8 get a grayscale pass; other filter values hand the colour
            // pixels straight to dithering.
            if ((attributesImage.getGraphicFilter() == 0) || (attributesImage.getGraphicFilter() == 8))
                bmpMonochrome = GraphLibrary.toGrayscale(bmpMonochrome);

            bmpMonochrome.getPixels(pixels, 0, bmpMonochrome.getWidth(), 0, 0,
                    bmpMonochrome.getWidth(), bmpMonochrome.getHeight());

            // The pixels are dithered as a dots_per_line-wide image of new_height rows with the
            // chosen filter and the shared context.
            byte[] Bitimage = GraphLibrary.dithering(pixels, new_height, dots_per_line, attributesImage.getGraphicFilter(), context);
            // bmpMonochrome may be the same object as bitmap, so neither may be used after this
            // recycle.
            bmpMonochrome.recycle();

            // инверсия цвета
            if (attributesImage.isInverseColor()) 
            {
		        // A value of 1 becomes 0 and any other value becomes 1, so after inversion the
		        // array holds only 0 and 1.
		        for (int n = 0; n < Bitimage.length; n++) {
                    if (Bitimage[n] == 1) {
						Bitimage[n] = 0;
					} else {
						Bitimage[n] = 1;
					}
		        }
	        }

            graphics(Bitimage, dots_per_line, new_height);
        } catch (OutOfMemoryError e) {
            setErrorMessage("error : " + e.getLocalizedMessage());
            if (jobTask != null)
                jobTask.deviceError("error : " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            setErrorMessage("error : " + e.getLocalizedMessage());
            if (jobTask != null)
                jobTask.deviceProgress("error : " + e.getLocalizedMessage());
        }

    }

    @Override
    public void text_as_image(String t, AttributesString attr) {


        // Alignment and size come from attr inside drawText, so the image attributes are left at
        // their defaults.
        AttributesImage attrImage = new AttributesImage(0);

        // A lone or doubled newline sends raw 0x0A bytes rather than a rendered blank bitmap; any
        // other string, even one containing newlines, is drawn.
        if("\n".equals(t)){
            bytes(new byte[]{(byte)0x0A});
        }else if("\n\n".equals(t)){
            bytes(new byte[]{(byte)0x0A, (byte)0x0A});
        }else{
            try{
                Bitmap bitmap = drawText( t, attr, getPrinterProfile());
                printImage(bitmap, attrImage);
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
                setErrorMessage("out of memory");
            }
        }
    }

    /**
     * Returns the width in dots of one character. For fonts 0, 2 and 3 printed as text, it uses a
     * fixed base: at density 203, font 0 gives 12 dots (24 with double width), and at density 406,
     * font 2 gives 18.
     */
    private int calcWidth(String t, AttributesString attr, InterfacePrinterProfile printerProfile) {


        if(!printerProfile.isPrintTextAsImage() && attr.getPrinterFont() != 4) {
            switch (attr.getPrinterFont()) {
                case 2:
                    return (attr.isDoubleWidth() ? 2 : 1) * 9 * printerProfile.getDensity() / 203;
                case 3:
                    return (attr.isDoubleWidth() ? 2 : 1) * 8 * printerProfile.getDensity() / 203;
                case 0:
                default:
                    return (attr.isDoubleWidth() ? 2 : 1) * 12 * printerProfile.getDensity() / 203;
            }
        }

        // text is printed as image: measure the first character with the drawing paint
        int fontSize;
        switch (attr.getPrinterFont()) {
            case 2:
                fontSize = 19 * printerProfile.getDensity() / 203;
                break;
            case 3:
                fontSize = 17 * printerProfile.getDensity() / 203;
                break;
            case 4:
                fontSize = attr.getTruetypeFontSize() * printerProfile.getDensity() / 203;
                break;
            case 0:
            default:
                fontSize = 21 * printerProfile.getDensity() / 203;
        }

        Typeface tm = Typeface.MONOSPACE;
        TextPaint paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(false);
        paint.setSubpixelText(false);
        paint.setDither(false);
        paint.setTypeface(Typeface.create(tm, attr.isBold() ? Typeface.BOLD : Typeface.NORMAL));

        if (attr.isUnderline()) {
            paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        float[] widths = new float[1];
        // Measures only the first character; the font is monospace, so an empty t is measured as
        // a space.
        paint.getTextWidths(t.isEmpty() ? " " : t, 0, 1, widths);
        // Rounded up, so a fractional glyph width counts as a whole dot.
        int charWidth = (int) Math.ceil(widths[0]);
        return attr.isDoubleWidth() ? charWidth * 2 : charWidth;
    }


    /**
     * A width of 0 makes _drawText use the profile's full line width.
     */
    public static Bitmap drawText(String text, AttributesString attr, InterfacePrinterProfile printerProfile) {
        return _drawText(text, attr, printerProfile, 0);
    }

    /**
     * Lays out text within width dots (or the whole line if width is 0 or less), wrapping as
     * StaticLayout does, and returns a white bitmap with black text; e.g. font 0 at density 203
     * gives size 21.
     */
    static private Bitmap _drawText(String text, AttributesString attr, InterfacePrinterProfile printerProfile, int width) {


        int fontSize;
        switch (attr.getPrinterFont()) {
            case 2:
                fontSize = 19 * printerProfile.getDensity() / 203;
                break;
            case 3:
                fontSize = 17 * printerProfile.getDensity() / 203;
                break;
            case 4:
                fontSize = attr.getTruetypeFontSize() * printerProfile.getDensity() / 203;
                break;
            case 0:
            default:
                fontSize = 21 * printerProfile.getDensity() / 203;

        }

        // init paint settings
        TextPaint paint3 = new TextPaint();
        paint3.setStyle(Paint.Style.FILL);
        paint3.setColor(Color.BLACK);
        paint3.setTextSize(fontSize);
        paint3.setAntiAlias(false);
        paint3.setSubpixelText(false);
        paint3.setDither(false);

        Typeface tm = Typeface.MONOSPACE;
        paint3.setTypeface(Typeface.create(tm, attr.isBold() ? Typeface.BOLD : Typeface.NORMAL));

        if (attr.isUnderline()) {
            paint3.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        Layout.Alignment textAlignment;

        // Switching on a String needs a non-null alignment; any value other than "center" or
        // "right" aligns left.
        switch (attr.getAlignment()) {
            case "center":
                textAlignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case "right":
                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case "left":
            default:
                textAlignment = Layout.Alignment.ALIGN_NORMAL;

        }


        StaticLayout mTextLayout = null;
        if(width <=0)
            width = printerProfile.getDots_per_line();

        // Double width halves the layout width and then stretches the bitmap back, e.g. 384
        // becomes 192 for layout and 384 after scaling.
        if(attr.isDoubleWidth())
            width = width / 2 ;

        // Both branches build the same layout; the older constructor is given line spacing
        // multiplier 1 and no extra spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(text, 0, text.length(),
                                                paint3, width)
                            .setAlignment(textAlignment);

            mTextLayout = builder.build();

        } else {
            mTextLayout = new StaticLayout(text, paint3, width,
                                                                            textAlignment, 1.0f, 0.0f, false);
        }


        // init canvas
        Bitmap mBitmap = Bitmap.createBitmap(width, mTextLayout.getHeight(),
                Bitmap.Config.RGB_565);
        // The bitmap is filled white before drawing, so the layout's black glyphs end up on a
        // white background.
        Canvas mCanvas = new Canvas(mBitmap);
        mBitmap.eraseColor(Color.WHITE);
        // draw it

        mCanvas.translate(0, 0);
        mTextLayout.draw(mCanvas);

        // stretch for double width / double height
        if (attr.isDoubleWidth() || attr.isDoubleHeight()) {
            // Filtering is off, so stretching duplicates pixels instead of blending them into
            // gray.
            mBitmap = Bitmap.createScaledBitmap(
                    mBitmap,
                    (mBitmap.getWidth() * (attr.isDoubleWidth() ? 2 : 1)),
                    (mBitmap.getHeight() * (attr.isDoubleHeight() ? 2 : 1)),
                    false);
        }


        return mBitmap;
    }

    @Override
    public final void barcode(CommandBarcode command) {

        // If barcodeDraw failed it returns null, so nothing is printed but its error message stays
        // set.
        Bitmap barcode = barcodeDraw(command);
        if(barcode!=null){
            AttributesImage attr = new AttributesImage(0);
            // With doScale off, printImage only shrinks the barcode when it is wider than its
            // maximum width.
            attr.setAlignment(command.getAlignment()).setDoScale(false);
            printImage(barcode, attr);
        }
    }

    @Override
    public final void qrcode(CommandQRcode command) {

        QrCode qr = new QrCode();
        qr.setContent(command.getData());

        // The multiplier is the module scale; the symbol is enlarged by it in both directions.
        int mp = command.getMultiply();
        int w = qr.getWidth() * mp;

        // reduce the module size until the code fits the line
        while (w > getPrinterProfile().getDots_per_line()){
            mp--;
            w = qr.getWidth() * mp;
        }

        // If even multiplier 1 does not fit, or the requested multiplier was below 1, the loop
        // ends at 0 or below and nothing is printed, with no error set.
        if(mp<1)
            return;

        Bitmap bitmap = Bitmap.createBitmap(w, qr.getHeight() * mp, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);

        new BitmapRenderer(canvas, 0, mp, Color.WHITE, Color.BLACK).render(qr);

        if(bitmap!=null){
            AttributesImage attr = new AttributesImage(0);
            attr.setAlignment(command.getAlignment()).setDoScale(false);
            printImage(bitmap, attr);
        }
    }

    @Override
    public final void drawCharLine(CommandDrawLine command) {


        InterfacePrinterProfile printerProfile = getPrinterProfile();
        AttributesString attr = command.getAttributesString();

        // Draws a rule by repeating one character across the line: font 0 at density 203 gives w =
        // 12, so 384 dots hold 32 characters.
        String line = Character.toString(command.getCh());

        int w = calcWidth(line, attr, printerProfile);
        int count = printerProfile.getDots_per_line() / w ;

        line = repeatText(line, count);

        // Uses the same choice as leftRight: image if the profile asks for text as image or the
        // font is 4, otherwise text ending in a newline.
        if(printerProfile.isPrintTextAsImage() || attr.getPrinterFont() == 4){
            AttributesImage attrImage = new AttributesImage(0).setAlignment("center");
            Bitmap bitmap = drawText( line, attr, printerProfile);
            printImage(bitmap, attrImage);
        }else{
            text(line+"\n", attr);
        }
    }

    /**
     * Builds count copies by formatting zero with zero padding and replacing each '0', e.g. count
     * 3 gives "000" and then "---"; a count below 1 gives "".
     */
    private String repeatText(String ch, int count){
        if(count<1)
            return "";
        String format = "%0"+ count + "d";
        return String.format(Locale.ROOT, format, 0).replace("0", ch);
    }

    @Override
    public final void leftRight(CommandLeftRightText command) {

        // Puts the left text at the line start and the right text at the line end, filling the gap
        // with spaces.
        AttributesImage attrImage = new AttributesImage(0).setAlignment("center");

        Bitmap bitmap = null;
        InterfacePrinterProfile printerProfile = getPrinterProfile();

        // left block
        String leftIndent = repeatText(" ", command.getLeftIndent());
        String left = command.getLeftText();
        AttributesString leftAttr = command.getLeftAttr().build().setAlignment("left");

        int leftCwidth = calcWidth(left, leftAttr, printerProfile);
        // Example with 12-dot characters: left "Total" with indent 2 takes 12*7 = 84 dots, and
        // right "9.99" with no indent takes 48.
        int leftPixelWidth = leftCwidth * (command.getLeftIndent() + left.length());

        // right block
        String rightIndent = repeatText(" ", command.getRightIndent());
        String right = command.getRightText();
        AttributesString rightAttr = command.getRightAttr().build().setAlignment("right");

        int rightCwidth = calcWidth(right, command.getRightAttr(), printerProfile);
        int rightPixelWidth = rightCwidth * (command.getRightIndent() + right.length());

        // full block
        String spaces = "";
        String rightSpaces = "";
        int dots_per_line = printerProfile.getDots_per_line();
        // check text is overflow
        if (leftPixelWidth + rightPixelWidth > dots_per_line) {
            if(printerProfile.isPrintTextAsImage() || leftAttr.getPrinterFont() == 4 || rightAttr.getPrinterFont() == 4 ) {
                bitmap = drawText( leftIndent + left , leftAttr, printerProfile);
                printImage(bitmap, attrImage);
                bitmap = drawText( right+rightIndent , rightAttr, printerProfile);
                printImage(bitmap, attrImage);
            }else{
                text(leftIndent + left + "\n", leftAttr);
                text(right + rightIndent + "\n", rightAttr);
            }
            return ;
        }

        // calc space in pixel
        int spaceWidth = dots_per_line - leftPixelWidth - rightPixelWidth;

        // calc space width in characters
        if(leftCwidth <= rightCwidth)
            spaces = repeatText(" ", spaceWidth / leftCwidth); // for smallest font
        else
            rightSpaces = repeatText(" ", spaceWidth / rightCwidth); // for smallest font

        // justify text
        if(printerProfile.isPrintTextAsImage() || leftAttr.getPrinterFont() == 4 || rightAttr.getPrinterFont() == 4 ) {

            // if left and right have different font
            Bitmap lB = _drawText( leftIndent + left , leftAttr, printerProfile, leftPixelWidth);
            Bitmap rB = _drawText( right + rightIndent, rightAttr, printerProfile, rightPixelWidth);

            int new_height = Math.max(lB.getHeight(), rB.getHeight());

            Bitmap combo = Bitmap.createBitmap(dots_per_line, new_height, Bitmap.Config.RGB_565);

            combo.eraseColor(Color.WHITE);

            Canvas comboCanvas = new Canvas(combo);
            // Each block is offset by its height difference, so both sit on a common bottom edge;
            // the right block is placed flush with the right edge.
            int padding = new_height-lB.getHeight(); // Our decided padding
            comboCanvas.drawBitmap(lB, 0, padding ,null);

            int paddingR = new_height-rB.getHeight(); // Our decided padding
            comboCanvas.drawBitmap(rB, dots_per_line-rB.getWidth(), paddingR ,null);

            bitmap = combo;
            printImage(bitmap, attrImage);
            return ;
        }

        // The computed spaces already position the right text, so it is realigned left and the two
        // calls share one output line, which ends with the newline of the second.
        rightAttr.setAlignment("left");
        text(leftIndent + left + spaces, leftAttr);
        text(rightSpaces + right + rightIndent + "\n", rightAttr);
    }



    // support function
    public final Bitmap barcodeDraw(CommandBarcode command) {

        // Draws the barcode with an ESC/POS emulator configured from the command, and returns null
        // if any step throws.
        Bitmap bitmap = null;
        EscPosEmulator emulator = null;

        try {
            // The emulator gets a one-byte buffer, the cp437 charset and the profile's line width;
            // its barcode fields below set the font, size and text placement.
            emulator = new EscPosEmulator(getContext(), new byte[]{0},
                    "cp437",
                    getPrinterProfile().getDots_per_line());

            emulator.barcode_font = command.getFont();
            emulator.barcode_height = command.getHeight();
            emulator.barcode_width = command.getWidth();
            // A null HRI value throws here; the catch below records the error and the method
            // returns null.
            switch (command.getHri()) {
                case "above":
                    emulator.barcode_HRI = 1; // 0 не печатать, 1 сверху 2 снизу, 3 сверху и снизу
                    break;
                case "below":
                    emulator.barcode_HRI = 2; // 0 не печатать, 1 сверху 2 снизу, 3 сверху и снизу
                    break;
                case "both":
                    emulator.barcode_HRI = 3; // 0 не печатать, 1 сверху 2 снизу, 3 сверху и снизу
                    break;
                case "none":
                default:
                    emulator.barcode_HRI = 0;
            }
            emulator.commandMessage = null;

            String stringData = command.getData();
            int dataSize = stringData.length();

            bitmap = jalvivia.sdk.emulator.escpos.CommandBarcode.drawCode(emulator, command.getType(), stringData, dataSize);

        } catch (Exception e) {
            setErrorMessage(e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // The emulator's file is closed whether or not drawing succeeded; a failure to close
            // is only printed.
            if(emulator!=null)
                try {
                    emulator.randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        return bitmap;
    }


    @Override
    public InterfacePrinterProfile getPrinterProfile() {
        return interfacePrinterProfile;
    }

    public void setInterfacePrinterProfile(InterfacePrinterProfile interfacePrinterProfile){
        this.interfacePrinterProfile = interfacePrinterProfile;
    }



    /**
     * Used for dithering in printImage and for the emulator in barcodeDraw; null until setContext
     * is called.
     */
    private Context context;
    @Override
    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean isError() {
        return this.errorPresent;
    }

    /**
     * Clears both the flag and the message that setErrorMessage sets together.
     */
    @Override
    public void resetError() {
        this.errorPresent = false;
        this.errMsg = null;
    }

    @Override
    public final String getErrorMessage() {
        return this.errMsg;
    }

    /**
     * Marks an error along with the message; transportError sets only the flag, so isError can be
     * true while the message is null.
     */
    public final void setErrorMessage(String msg){
        this.errorPresent = true;
        this.errMsg = msg;
    }

    @Override
    public final boolean isCancelled() {
        if (jobTask == null)
            return false;

        return jobTask.isCancelled();
    }

    /**
     * Attaches the job that receives progress, errors and cancellation; passing null detaches it.
     */
    @Override
    public final void interactiveTask(PosDriverInterface.TaskForTransport job) {
        this.jobTask = job;
    }


    @Override
    public final void transportMessage(String msg) {
        if (this.jobTask != null)
            this.jobTask.deviceProgress(msg);
    }

    @Override
    public final void transportError(String error) {
        this.errorPresent = true;
        if (this.jobTask != null)
            this.jobTask.deviceError(error);

    }

    /**
     * Does nothing, and being final it does nothing in any subclass either.
     */
    @Override
    public final void clearBuf() {
    }

    /**
     * Receives one value per dot, width dots per row and height rows; anything it throws is caught
     * and recorded by printImage.
     */
    protected abstract void graphics(byte[] bitmapData, int width, int height) throws Exception;


}
