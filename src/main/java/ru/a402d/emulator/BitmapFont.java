/*
 * Supplies the ARGB pixels of one character glyph by cutting a cell out of horizontal strip
 * bitmaps decoded from drawable resources. Two pairs of strips, regular and bold, are cached in
 * static fields: an ASCII pair for codes below 128 and a code-page pair for codes 128 and up. The
 * cache is keyed by the printer's font index and code page name, which are recorded in fontSize
 * and fontCp at the end of each call. A change in either recycles and reloads the affected strips.
 * Font 0 uses 12x32 cells and any other font index uses 9x22 cells.
 */
package ru.a402d.emulator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Objects;

public class BitmapFont {

    private static Bitmap bitmap;      // font for requires cp
    private static Bitmap bitmap_b;    // Bold font for requires cp
    private static Bitmap bitmap_ascii; // ASCII font
    private static Bitmap bitmap_ascii_bold; // ASCII bold font

    private static String fontCp = "unknown";
    /**
     * Starts at -1, so the first call with any non-negative font index takes the reload paths for
     * both strip pairs.
     */
    private static int fontSize = -1;

    /**
     * Returns a new row-major array of font_w * font_h pixels with row stride font_w. Whenever
     * strips must be loaded, printer.getContext() must be non-null, or Objects.requireNonNull
     * throws.
     */
    static int[] getPixels(int code, Printer printer) {
        int GGlyph_w, GGlyph_h;
        int CASCIIGlyph_w, CASCIIGlyph_h;
        // Only 0 selects font A; every other value is treated as font B, both here and in the
        // resource choices below.
        if (printer.font == 0) { // Font A
            GGlyph_w = 12;
            GGlyph_h = 32;
            CASCIIGlyph_w = 12;
            CASCIIGlyph_h = 32;
        } else { // Font B
            GGlyph_w = 9;
            GGlyph_h = 22;
            CASCIIGlyph_w = 9;
            CASCIIGlyph_h = 22;
        }

        // This must run before fontSize is updated near the end, because this comparison is what
        // detects a font switch for the ASCII strips.
        if ((printer.font != fontSize)) {
            // Recycling frees the old bitmap's pixel memory before its replacement is decoded. The
            // field is nulled so the recycled bitmap is never touched again.
            if (bitmap_ascii != null) {
                bitmap_ascii.recycle();
                bitmap_ascii = null;
            }
            if (bitmap_ascii_bold != null) {
                bitmap_ascii_bold.recycle();
                bitmap_ascii_bold = null;
            }
            if (printer.font == 0) { // A
                bitmap_ascii = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), R.drawable.ascii_ar);
                bitmap_ascii_bold = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), R.drawable.ascii_ab);
            } else {
                bitmap_ascii = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), R.drawable.ascii_br);
                bitmap_ascii_bold = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), R.drawable.ascii_bb);
            }
        }

        int res = -1;
        int res_b = -1;
        // Reloads when nothing is cached yet, when the code page changed, or when the font
        // changed. The font check also relies on fontSize still holding the previous call's value.
        if ((bitmap == null) || !printer.codePageName.equals(fontCp) || (printer.font != fontSize)) {
            switch (printer.codePageName) {
                case "cp1251":
                    if (printer.font == 0) { // A
                        res = R.drawable.cp1251_ar;
                        res_b = R.drawable.cp1251_ab;
                    } else {
                        res = R.drawable.cp1251_br;
                        res_b = R.drawable.cp1251_bb;
                    }
                    break;
                case "cp866":
                    if (printer.font == 0) {
                        res = R.drawable.cp866_ar;
                        res_b = R.drawable.cp866_ab;
                    } else {
                        res = R.drawable.cp866_br;
                        res_b = R.drawable.cp866_bb;
                    }
                    break;
                case "cp852":
                    if (printer.font == 0) {
                        res = R.drawable.cp852_ar;
                        res_b = R.drawable.cp852_ab;
                    } else {
                        res = R.drawable.cp852_br;
                        res_b = R.drawable.cp852_bb;
                    }
                    break;
                case "cp865":
                    if (printer.font == 0) {
                        res = R.drawable.cp865_ar;
                        res_b = R.drawable.cp865_ab;
                    } else {
                        res = R.drawable.cp865_br;
                        res_b = R.drawable.cp865_bb;
                    }
                    break;
                case "cp737":
                    if (printer.font == 0) {
                        res = R.drawable.cp737_ar;
                        res_b = R.drawable.cp737_ab;
                    } else {
                        res = R.drawable.cp737_br;
                        res_b = R.drawable.cp737_bb;
                    }
                    break;
                case "cp850":
                    if (printer.font == 0) {
                        res = R.drawable.cp850_ar;
                        res_b = R.drawable.cp850_ab;
                    } else {
                        res = R.drawable.cp850_br;
                        res_b = R.drawable.cp850_bb;
                    }
                    break;
                case "cp860":
                    if (printer.font == 0) {
                        res = R.drawable.cp860_ar;
                        res_b = R.drawable.cp860_ab;
                    } else {
                        res = R.drawable.cp860_br;
                        res_b = R.drawable.cp860_bb;
                    }
                    break;
                case "cp863":
                    if (printer.font == 0) {
                        res = R.drawable.cp863_ar;
                        res_b = R.drawable.cp863_ab;
                    } else {
                        res = R.drawable.cp863_br;
                        res_b = R.drawable.cp863_bb;
                    }
                    break;
                case "cp775":
                    if (printer.font == 0) {
                        res = R.drawable.cp775_ar;
                        res_b = R.drawable.cp775_ab;
                    } else {
                        res = R.drawable.cp775_br;
                        res_b = R.drawable.cp775_bb;
                    }
                    break;
                case "cp1257":
                    if (printer.font == 0) {
                        res = R.drawable.cp1257_ar;
                        res_b = R.drawable.cp1257_ab;
                    } else {
                        res = R.drawable.cp1257_br;
                        res_b = R.drawable.cp1257_bb;
                    }
                    break;
                case "cp858":
                    if (printer.font == 0) {
                        res = R.drawable.cp858_ar;
                        res_b = R.drawable.cp858_ab;
                    } else {
                        res = R.drawable.cp858_br;
                        res_b = R.drawable.cp858_bb;
                    }
                    break;
                case "cp1253":
                    if (printer.font == 0) {
                        res = R.drawable.cp1253_ar;
                        res_b = R.drawable.cp1253_ab;
                    } else {
                        res = R.drawable.cp1253_br;
                        res_b = R.drawable.cp1253_bb;
                    }
                    break;
                case "cp1252":
                    if (printer.font == 0) {
                        res = R.drawable.cp1252_ar;
                        res_b = R.drawable.cp1252_ab;
                    } else {
                        res = R.drawable.cp1252_br;
                        res_b = R.drawable.cp1252_bb;
                    }
                    break;
                // Any code page name not listed above selects the CP437 strips.
                default: // CP437
                    if (printer.font == 0) {
                        res = R.drawable.cp437_ar;
                        res_b = R.drawable.cp437_ab;
                    } else {
                        res = R.drawable.cp437_br;
                        res_b = R.drawable.cp437_bb;
                    }
                    break;
            }


            // Both old code-page strips are released only here, after the new resource ids have
            // been chosen.
            if (bitmap != null) { //unload prev font
                bitmap.recycle();
                bitmap = null;
            }
            if (bitmap_b != null) {
                bitmap_b.recycle();
                bitmap_b = null;
            }
            bitmap = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), res);
            bitmap_b = BitmapFactory.decodeResource(Objects.requireNonNull(printer.getContext()).getResources(), res_b);
        }

        // Recorded after loading, so the next call compares against the font and code page whose
        // strips are now cached.
        fontCp = printer.codePageName;
        fontSize = printer.font;

        int font_w, font_h;
        // Both size pairs hold the same values for a given font, so this yields 12x32 for font A
        // and 9x22 for font B.
        if (printer.font == 0) {
            font_w = GGlyph_w;
            font_h = GGlyph_h;

        } else {
            font_w = CASCIIGlyph_w;
            font_h = CASCIIGlyph_h;
        }

        // Example sizes: font A needs 12 * 32 = 384 ints, and font B needs 9 * 22 = 198.
        int buffer[] = new int[font_w * font_h];
        // Glyph x positions: code 65 in font B starts at 65 * 9 = 585 in the ASCII strip. Code 192
        // in font A starts at (192 - 128) * 12 = 768 in the code-page strip. Every glyph is read
        // from row 0 at full cell height.
        if (code < 128) {
            // printer.bold chooses between the regular and bold strip of the same pair, and the
            // cell geometry is the same for both.
            if (printer.bold) {
                bitmap_ascii_bold.getPixels(buffer, 0, font_w, code * font_w, 0, font_w, font_h);
            } else
                bitmap_ascii.getPixels(buffer, 0, font_w, code * font_w, 0, font_w, font_h);
        } else {
            if (printer.bold)
                bitmap_b.getPixels(buffer, 0, font_w, (code - 128) * font_w, 0, font_w, font_h);
            else
                bitmap.getPixels(buffer, 0, font_w, (code - 128) * font_w, 0, font_w, font_h);
        }
        return buffer;
    }

}
