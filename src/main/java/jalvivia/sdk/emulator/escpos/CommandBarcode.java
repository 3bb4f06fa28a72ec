/*
 * Decodes a barcode print command, renders the barcode into a bitmap with the okapibarcode
 * library, and queues that bitmap on the emulator's line draw buffer. apply reads the type byte at
 * parameter position 2, then reads the data either up to a zero byte or after a one-byte count. It
 * maps the type to a symbology key, sets the status message and calls drawCode. drawCode builds
 * the symbol from the emulator's barcode width, height, font and HRI values (set by the GS w, h, f
 * and H commands), narrows the modules to fit print_width, and adds bands above and/or below for
 * text drawn with TextRender.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import uk.org.okapibarcode.SymbolFactory;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.BitmapRenderer;

public class CommandBarcode extends BytesMultiPrinterCommand {

    private int payload_length=0;
    private String payload=null;
    private boolean isNullTerminated=false;

    /**
     * Two command bytes, the type byte and either the count byte or the zero terminator, plus the
     * data, give payload_length + 4 in both forms. This is valid only after apply has parsed the
     * data; before that it gives 4.
     */
    @Override
    public int get_length() {

        return payload_length+4;
    }

    @Override
    public void apply(EscPosEmulator tpe) {
        super.apply(tpe);

        setParamPos(2);
        String bc="unknown"; int bt = readByte(tpe)&0xff;
        // Type bytes below 0x41 use the zero-terminated form; 0x41 and above carry a count byte
        // before the data.
        if( bt<0x41)isNullTerminated=true;
        if(isNullTerminated){
            StringBuilder toko = new StringBuilder();
            byte t;
            while ((t=readByte(tpe))!=0){
                try {
                    // Each byte is decoded on its own with the printer's code page. If the code
                    // page name is unsupported, each byte becomes a space while the count still
                    // advances.
                    toko.append(new String(new byte[]{t}, tpe.codePageName));
                } catch (UnsupportedEncodingException e) {
                    toko.append(" ");
                }
                payload_length++;
            }
            payload =toko.toString();
        }else{
            payload_length=readByte(tpe)&0xff;
            try {
                // A failed read or decode leaves an error in commandMessage and returns before
                // anything is drawn.
                payload =new String(readBytes(tpe, payload_length), tpe.codePageName);
            } catch (Exception e) {
                tpe.commandMessage="Code val. Error: " + e.getLocalizedMessage();
                return;
            }
        }

        String codeZXing = null;

        // Zero-terminated codes 0..6 and counted codes 0x41..0x47 map to the same symbologies,
        // while 0x48..0x4E exist only in counted form. Any other byte leaves codeZXing null.
        switch (bt){
            case 0:
            case 0x41:
                bc="UPC-A";
                codeZXing="upc_a";
                break;
            case 1:
            case 0x42:
                bc="UPC-E";
                codeZXing="upc_e";
                break;
            case 2:
            case 0x43:
                bc="EAN13";
                codeZXing="ean13";
                break;
            case 3:
            case 0x44:
                bc="EAN8";
                codeZXing="ean8";
                break;
            case 4:
            case 0x45:
                bc="CODE39";
                codeZXing="code39";
                break;
            case 5:
            case 0x46:
                bc="ITF";
                codeZXing="itf";
                break;
            case 6:
            case 0x47:
                bc="CODABAR";
                codeZXing="codabar";
                break;
            case 0x48:
                bc="CODE93";
                codeZXing="code93";
                break;
            case 0x49:
                bc="CODE128";

                codeZXing="code128";
                break;
            case 0x4A:
                bc="GS1-128";
                codeZXing="gs1_128";
                break;
            case 0x4B:
                bc="GS1 DataBar Omnidirectional";
                codeZXing="databar_omni";
                break;
                case 0x4C:
                bc="GS1 DataBar Truncated";
                codeZXing="databar_trunc";
                break;
            case 0x4D:
                bc="GS1 DataBar Limited";
                codeZXing="databar_limit";
                break;
            case 0x4E:
                bc="GS1 DataBar Expanded";
                codeZXing="databar_expand";
                break;
        }

        if(codeZXing==null){
            tpe.commandMessage="[!]BarCode unknown mode";
            return;
        }

        // Example: type 0x43 with data 4006381333931 gives "BarCode EAN13: 4006381333931"; the N
        // appears only for the zero-terminated form.
        tpe.commandMessage= "BarCode"+(isNullTerminated?"N":"")+" " + bc + ": "+payload;

        Bitmap bitmapImg =
                drawCode(tpe, codeZXing, payload, payload_length);

        if( bitmapImg ==null) return;
        // The image is added at horizontal position 0 with the bitmap's own width and height, and
        // flush_img is called right after.
        LineDrawBufferItem lineDrawBufferItem = new LineDrawBufferItem(0,  bitmapImg.getWidth(),  bitmapImg.getHeight() , bitmapImg); // печатаем в 0
        tpe.lineDrawBuffer.add(lineDrawBufferItem);
        tpe.lineDrawBuffer.flush_img();

    }

    /**
     * Returns null, with a note appended to commandMessage, for an unknown type or a barcode still
     * wider than print_width. Otherwise it returns a bitmap whose height includes the text bands.
     * payload_length must match code_str's length for the trimming below to cut correctly.
     */
    public static Bitmap drawCode(EscPosEmulator escPosEmulator, String type, String code_str, int payload_length){
        // Appending with += to a null String would put the text "null" in front of the note.
        if(escPosEmulator.commandMessage ==null) escPosEmulator.commandMessage ="";

        Symbol myCode = null;
        // content without start/stop or check characters
        String content = code_str;

        switch (type){
            case "code39":
                myCode = SymbolFactory.getSymbol(8);
                // Surrounding '*' start/stop characters are stripped, e.g. *ABC* becomes ABC; a
                // single '*' is kept as is.
                if (payload_length > 1 && code_str.charAt(0) == '*' && code_str.charAt(payload_length - 1) == '*') {
                    content = code_str.substring(1, payload_length - 1);
                }
                break;
            case "code93":
                myCode = SymbolFactory.getSymbol(25);
                break;
            case "itf":
                myCode = SymbolFactory.getSymbol(3);
                break;
            case "ean8":
            case "jan8":
                myCode =  SymbolFactory.getSymbol(13);
                Objects.requireNonNull(myCode);
                ((Ean) myCode).setMode(Ean.Mode.EAN8);
                // A full-length value that includes its check digit is cut to the data digits,
                // since content must exclude the check character: 8 digits keep the first 7.
                // Shorter input passes unchanged.
                if (payload_length == 8) {
                    content = code_str.substring(0, 7);
                }
                break;
            case "ean13":
            case "jan13":
                myCode =  SymbolFactory.getSymbol(13);
                Objects.requireNonNull(myCode);
                ((Ean) myCode).setMode(Ean.Mode.EAN13);
                if (payload_length == 13) {
                    content = code_str.substring(0, 12);
                }
                break;
            case "upc_a":
                myCode = SymbolFactory.getSymbol(34);
                if (payload_length == 12) {
                    content = code_str.substring(0, 11);
                }
                break;
            case "upc_e":
                myCode = SymbolFactory.getSymbol(37);
                if (payload_length == 8) {
                    content = code_str.substring(0, 7);
                }
                break;
            case "gs1_128":
            case "code128":
                myCode = SymbolFactory.getSymbol(20);
                break;
            case "codabar":
                myCode = SymbolFactory.getSymbol(18);
                break;
            case "databar_limit":
                myCode = SymbolFactory.getSymbol(30);
                break;
            case "databar_omni":
            case "databar_trunc":
                myCode = SymbolFactory.getSymbol(29);
                break;
            case "databar_expand":
                myCode = SymbolFactory.getSymbol(31);
                break;
            default:
                break;
        }
        if(myCode == null ) {
            escPosEmulator.commandMessage += "[!]Unknown barcode type";
            return null;
        }


        myCode.setModuleWidth(escPosEmulator.barcode_width);
        myCode.setBarHeight(escPosEmulator.barcode_height);
        myCode.setContent(content);
        String barcodePrintableText = myCode.getHumanReadableText();

        int barWidth = myCode.getWidth();

        // 4 per inch 90 char 12px
        // 6 per inch 130 char 9 px
        int fontWidth = (escPosEmulator.barcode_font==0)?12:9;


        // The module width drops one step at a time, never below 2, until the symbol fits
        // print_width. The lowered value is written back to the emulator and stays in effect for
        // later barcodes.
        while(escPosEmulator.barcode_width>2 && barWidth> escPosEmulator.print_width){
            escPosEmulator.barcode_width--;
            myCode.setModuleWidth(escPosEmulator.barcode_width);
            myCode.setContent(content);
            barWidth =  myCode.getWidth();
        }

        if(barWidth>escPosEmulator.print_width){
            escPosEmulator.commandMessage += "[!]Barcode to wide";
            return null;
        }

        // Vertical position where the bars start; it moves down one band when text goes above
        // them.
        int offset = 0;
        int barcodeHeight = myCode.getHeight();

        // Text band height per row: 34 px for font 0 and 24 px otherwise, matching the 12 px and 9
        // px character widths.
        int fontHeight=34; // font A
        if(escPosEmulator.barcode_font !=0 ) fontHeight =24;  // font B


        // Example: 13 characters in font 0 take 156 px. With print_width 576 the row count is 0,
        // giving one 34 px band. Text wider than the bars widens the bitmap, but never past
        // print_width.
        if(escPosEmulator.barcode_HRI>0) {
            int len = barcodePrintableText.length()* fontWidth;
            int row = len/escPosEmulator.print_width;
            fontHeight=fontHeight*(row+1);
            if(len>escPosEmulator.print_width)
                len=escPosEmulator.print_width;

            if(len>barWidth) barWidth=len;
        }

        // Each placement adds one band per text position; when text goes above, offset pushes the
        // bars down by one band.
        switch (escPosEmulator.barcode_HRI) {
            case EscPosEmulator.HRI_ABOVE:
                barcodeHeight += fontHeight;
                offset = fontHeight;
                break;
            case EscPosEmulator.HRI_BELOW:
                barcodeHeight += fontHeight;
                break;
            case EscPosEmulator.HRI_BOTH:
                barcodeHeight += (fontHeight*2);
                offset = fontHeight;
                break;
        }

        Bitmap bmpBarcode =
                Bitmap.createBitmap(barWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
        // Filled with paper color first, since a new ARGB_8888 bitmap starts fully transparent.
        bmpBarcode.eraseColor(escPosEmulator.colorPaper);
        Canvas canBarcode = new Canvas(bmpBarcode);
        BitmapRenderer bcr = new BitmapRenderer(canBarcode, offset, 1.0, escPosEmulator.colorPaper, escPosEmulator.colorBurn);
        bcr.render(myCode);


        TextRender textRender = new TextRender(canBarcode, escPosEmulator.barcode_font, escPosEmulator.codePageName, escPosEmulator);

        // Type average number of characters
        // Font A 12 px per character
        // Font B 9 px per character

        if((escPosEmulator.barcode_HRI&1)==1) {
            // Bit 0 of barcode_HRI draws the text at y 1, inside the top band.
            textRender.render(barcodePrintableText, 1);
        }

        if((escPosEmulator.barcode_HRI&2)==2) {
            // Bit 1 draws the text fontHeight + 1 above the bottom edge, inside the lower band;
            // e.g. a height of 196 with a 34 px band draws at y 161.
            textRender.render(barcodePrintableText, barcodeHeight - fontHeight - 1);
        }

        return bmpBarcode;
    }
}
