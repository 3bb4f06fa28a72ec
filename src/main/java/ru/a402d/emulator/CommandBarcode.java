/*
 * Renders the barcode print command into a bitmap on the printer's line buffer. It reads a type
 * byte at offset 2: types below 0x41 carry data ending at a zero byte, and others carry a length
 * byte followed by that many data bytes. The type picks an Okapi symbol and may rewrite the
 * payload and the human-readable text (HRI) for check digits or CODE39 asterisks. The symbol is
 * sized from the printer's barcode width and height and drawn with HRI text placed by barcode_HRI.
 * It is then added at column 0 and flushed at once. get_length relies on payload_length set during
 * apply.
 */
package ru.a402d.emulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;

import uk.org.okapibarcode.SymbolFactory;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.BitmapRenderer;

class CommandBarcode extends BytesMultiPrinterCommand {

    /**
     * Data passed to the symbol encoder; some type cases below shorten it.
     */
    private String payload = null;
    /**
     * Text drawn as HRI. It starts equal to payload and may gain a recomputed check digit or
     * CODE39 asterisks.
     */
    private String hri = null;
    /**
     * Count of raw data bytes in the input, used by get_length; it excludes the terminating zero.
     */
    private int payload_length = 0;

    private boolean isNullTerminated = false;

    @Override
    public void apply(Printer printer) {
        super.apply(printer);
        setParamPos(2);
        int type = readByte(printer) & 0xFF;

        // Types 0x00-0x06 use the zero-terminated form and 0x41 and above use the length-prefixed
        // form. Both forms share the case labels below.
        if (type < 0x41)
            isNullTerminated = true;

        if (isNullTerminated) {
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                byte b = readByte(printer);
                // The loop relies on readByte returning successive bytes. The zero terminator ends
                // it and is not counted.
                if (b == 0) { // If end of data NULL
                    break;
                }
                try {
                    // Each byte is decoded alone in the printer's code page. An unsupported code
                    // page name yields a space, but the byte is still counted, so the command
                    // length stays right.
                    stringBuilder.append(new String(new byte[]{b}, printer.codePageName));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    stringBuilder.append(" ");
                }

                payload_length += 1;
            }

            payload = stringBuilder.toString();
        } else {
            // A single unsigned length byte, so at most 255 data bytes.
            payload_length = readByte(printer) & 0xFF;
            try {
                payload = new String(readBytes(printer, payload_length), printer.codePageName);
            } catch (Exception e) {
                // On a bad encoding or a read failure, nothing is drawn and the command stops
                // here.
                printer.commandMessage = "Code val. Error: " + e.getMessage();
                return;
            }
        }
        hri = payload;
        // now payload_length is length and payload is string already
        Symbol barcode = null;
        String type_n;

        switch (type) {
            case (0x41):
            case (0x0): {
                barcode = SymbolFactory.getSymbol(34);
                type_n = "UPC-A";
                // A full 12-digit UPC-A value has its last digit dropped, and the check digit is
                // recomputed with Ean.calcDigit for the HRI. The printed text therefore carries
                // the computed digit rather than the one sent. Other lengths pass through
                // unchanged.
                if (payload_length == 12) {
                    payload = payload.substring(0, 11);
                    hri = payload + Ean.calcDigit(payload);
                }
            }
            break;
            case (0x42):
            case (0x1): {
                barcode = SymbolFactory.getSymbol(37);
                type_n = "UPC-E";
            }
            break;
            case (0x43):
            case (0x2): {
                barcode = SymbolFactory.getSymbol(13);
                ((Ean) barcode).setMode(Ean.Mode.EAN13);
                type_n = "JAN13";
                // Same handling for a 13-digit JAN13: 12 digits go to the encoder and the HRI gets
                // the computed check digit.
                if (payload_length == 13) {
                    payload = payload.substring(0, 12);
                    hri = payload + Ean.calcDigit(payload);
                }
            }
            break;
            case (0x44):
            case (0x3): {
                barcode = SymbolFactory.getSymbol(13);
                ((Ean) barcode).setMode(Ean.Mode.EAN8);
                type_n = "JAN8";
                // Same handling for an 8-digit JAN8, keeping 7 digits.
                if (payload_length == 8) {
                    payload = payload.substring(0, 7);
                    hri = payload + Ean.calcDigit(payload);
                }
            }
            break;
            case (0x45):
            case (0x4): {
                barcode = SymbolFactory.getSymbol(8);
                type_n = "CODE39";
                int payloadLen = payload.length();
                // CODE39 data wrapped in asterisks is unwrapped, e.g. "*ABC*" becomes "ABC",
                // because the HRI always adds them back as "*ABC*". A lone "*" fails the length
                // check and is kept.
                if (payloadLen > 1 && payload.charAt(0) == '*' && payload.charAt(payloadLen - 1) == '*') {
                    payload = payload.substring(1, payloadLen - 1);
                }
                hri = "*" + payload + "*";
            }
            break;
            case (0x46):
            case (0x5): {
                barcode = SymbolFactory.getSymbol(3);
                type_n = "ITF";
            }
            break;
            case (0x47):
            case (0x6): {
                barcode = SymbolFactory.getSymbol(18);
                type_n = "CODABAR";
            }
            break;
            case (0x48): {
                barcode = SymbolFactory.getSymbol(25);
                type_n = "CODE93";
            }
            break;
            case (0x49): {
                barcode = SymbolFactory.getSymbol(20);
                type_n = "CODE128";
            }
            break;
            case (0x4a): {
                barcode = SymbolFactory.getSymbol(20);
                type_n = "GS1-128";
            }
            break;
            case (0x4b): {
                barcode = SymbolFactory.getSymbol(29);
                type_n = "GS1 DataBar Omnidirectional";
            }
            break;
            case (0x4c): {
                barcode = SymbolFactory.getSymbol(29);
                type_n = "GS1 DataBar Truncated";
            }
            break;
            case (0x4d): {
                barcode = SymbolFactory.getSymbol(30);
                type_n = "GS1 DataBar Limited";
            }
            break;
            case (0x4e): {
                barcode = SymbolFactory.getSymbol(31);
                type_n = "GS1 DataBar Expanded";
            }
            break;
            // Unlisted types leave barcode null, which leads to the unknown-mode message at the
            // end.
            default: {
                type_n = "unknown";
            }
        }


        if (barcode != null) {
            printer.commandMessage = "BarCode" + (isNullTerminated ? "N" : "") + " " + type_n + ": " + payload;

            // barcode_width and barcode_height are the values stored by CommandBarcodeWidth and
            // CommandBarcodeHeight.
            barcode.setModuleWidth(printer.barcode_width);
            barcode.setBarHeight(printer.barcode_height);
            barcode.setContent(payload);
            int barcodeWidth = barcode.getWidth();

            // A barcode wider than the print width is not drawn at all; only a warning is appended
            // to the command message.
            if (barcodeWidth > printer.print_width) {
                printer.commandMessage += "[!]Barcode to wide";
                return;
            }
            int barcodeHeight = barcode.getHeight();
            // One HRI text line is 34 pixels high for barcode font 0 and 24 for any other font.
            int hri_height = printer.barcode_font == 0 ? 34 : 24;


            /*  draw HRI */
            int imgWidth = barcodeWidth;
            // Example with barcode font 0, a 50-character HRI and a print width of 576: the text
            // is 600 pixels, and 600 / 576 = 1, so hri_height becomes 34 * 2 = 68. The image width
            // is clamped to 576, then raised to barcodeWidth if that is larger.
            if (printer.barcode_HRI > 0) {
                //For every PAGE of printer calculates heigth for HRI
                imgWidth = hri.length() * (printer.barcode_font == 0 ? 12 : 9);
                hri_height *= (imgWidth / printer.print_width) + 1;
                //Use printer Page width for image prepare
                imgWidth = imgWidth > printer.print_width ? printer.print_width : imgWidth;
                //Only after that check of barcode
                imgWidth = imgWidth < barcodeWidth ? barcodeWidth : imgWidth;
            }
            // HRI setup
            int hri_top_offset = 0;
            // Position 1 puts the text above the bars, 2 below and 3 both. The extra height is
            // added to the bitmap, and hri_top_offset shifts the bars down when text goes above.
            switch (printer.barcode_HRI) {
                case 0:
                    break;
                case 1:
                    hri_top_offset = hri_height;
                    barcodeHeight += hri_height;
                    break;
                case 2:
                    barcodeHeight += hri_height;
                    break;
                case 3:
                    barcodeHeight += hri_height * 2;
                    hri_top_offset = hri_height;
                    break;
                default:
                    break;
            }

            Bitmap bufImage = Bitmap.createBitmap(imgWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
            Canvas graphicsBarcode = new Canvas(bufImage);

            BitmapRenderer bitmapRenderer = new BitmapRenderer(graphicsBarcode, hri_top_offset, 1.0, Color.WHITE, Color.BLACK);
            bitmapRenderer.render(barcode);
            TextRender hri_stamp = new TextRender(graphicsBarcode, printer.font, printer.codePageName, printer);

            // Bit 0 of barcode_HRI draws the text at y = 1, and bit 1 draws it hri_height + 1
            // pixels above the bottom, so value 3 draws both.
            if ((printer.barcode_HRI & 1) == 1) {
                hri_stamp.render(hri, 1);
            }
            if ((printer.barcode_HRI & 2) == 2) {
                hri_stamp.render(hri, barcodeHeight - hri_height - 1);
            }

            // The item is placed at column 0 whatever caret_x is, and flushing right away puts the
            // barcode on its own line.
            LineDrawBufferItem bitmapItem = new LineDrawBufferItem(0, barcodeWidth, barcodeHeight, bufImage);
            printer.lineDrawBuffer.add(bitmapItem);
            printer.lineDrawBuffer.flush_img();

        } else {
            printer.commandMessage = "[!]BarCode unknown mode";
        }
    }

    @Override
    public int get_length() {
        // Both forms give the same total: GS k m, then either the data and a zero byte or a length
        // byte and the data. For example, 12 data bytes make 16 bytes.
        return payload_length + 4; // GS k mode index
    }
}
