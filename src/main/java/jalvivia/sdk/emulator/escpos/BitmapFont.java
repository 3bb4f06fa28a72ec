/*
 * Supplies glyph pixels for the emulator's text output by cutting one character cell out of a wide
 * strip bitmap decoded from app resources. All state is static and shared by every caller: the
 * cached font flag, the cached code page name, and four decoded strips, a regular and a bold strip
 * for codes below 128 and a regular and a bold strip for the upper half of the selected code page.
 * getPixels reloads only what its keys say is stale, records the keys, then copies the requested
 * cell into a fresh array. The lower strips depend only on the font flag; the upper strips depend
 * on both the flag and the printer's codePageName.
 */
package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Objects;

import jalvivia.sdk.R;

class BitmapFont {

    /**
     * Cache key for bitmap and bitmap_b, compared with tpe.codePageName on every call.
     */
    private static String fontCp = "unknown";
    /**
     * Cache key for all four strips; it starts at -1 so that a first call with flag 0 or 1 differs
     * from it and loads the lower strips.
     */
    private static int fontSize=-1;

    /**
     * Upper-half strips, read for symbols 128 and above at x = (symbol - 128) * cell width.
     */
    private static Bitmap bitmap=null;
    private static Bitmap bitmap_b=null;

    /**
     * Lower-half strips, read for symbols below 128; the code page never affects them.
     */
    private static Bitmap bitmap_ascii_bold=null;
    private static Bitmap bitmap_ascii=null;

    /**
     * Получить рисунок символа
     * @param symbol      символ
     * @param tpe         принтер
     * @param fontSize  шрифт (флаг)
     * @return int[], на выходе BITMAP
     */
    static int[] getPixels(int symbol, EscPosEmulator tpe, int fontSize) {

        // When the font flag changes, the lower strips are replaced. recycle() frees the native
        // pixel memory at once, and the field is nulled so a recycled bitmap is never read.
        if (fontSize != BitmapFont.fontSize) {
            // удалить все битмапы
            // определить шрифт

            if (BitmapFont.bitmap_ascii != null) {
                BitmapFont.bitmap_ascii.recycle();
                BitmapFont.bitmap_ascii = null;
            }

            if (BitmapFont.bitmap_ascii_bold != null) {
                BitmapFont.bitmap_ascii_bold.recycle();
                BitmapFont.bitmap_ascii_bold = null;
            }

            // Flag 0 selects the ascii_ar/ascii_ab pair and any other value selects
            // ascii_br/ascii_bb. The same 0 versus non-zero split also drives the code page table
            // and the cell size below.
            if (fontSize == 0) {
                // requireNonNull turns a missing context into an immediate NullPointerException
                // instead of a failure inside getResources.
                BitmapFont.bitmap_ascii = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), R.drawable.ascii_ar);
                BitmapFont.bitmap_ascii_bold = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), R.drawable.ascii_ab);
            } else {
                BitmapFont.bitmap_ascii = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), R.drawable.ascii_br);
                BitmapFont.bitmap_ascii_bold = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), R.drawable.ascii_bb);
            }
        }

        // Upper strips reload on first use, on a code page change, or on a flag change. A flag
        // change therefore reloads all four bitmaps in a single call.
        if( BitmapFont.bitmap == null || !tpe.codePageName.equals(fontCp) || fontSize != BitmapFont.fontSize) {
            int bitmapRes;
            int bitmapBoldRes;

            // Any name not listed falls to the default cp437 resources, so every path assigns both
            // resource ids before they are decoded.
            switch (tpe.codePageName) {
                // 850
                case "cp850": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp850_ab;
                        bitmapRes = R.drawable.cp850_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp850_bb;
                        bitmapRes = R.drawable.cp850_br;
                    }
                    break;
                }
                // 852
                case "cp852": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp852_ab;
                        bitmapRes = R.drawable.cp852_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp852_bb;
                        bitmapRes = R.drawable.cp852_br;
                    }
                    break;
                }
                // 858
                case "cp858": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp858_ab;
                        bitmapRes = R.drawable.cp858_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp858_bb;
                        bitmapRes = R.drawable.cp858_br;
                    }
                    break;
                }
                // 860
                case "cp860": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp860_ab;
                        bitmapRes = R.drawable.cp860_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp860_bb;
                        bitmapRes = R.drawable.cp860_br;
                    }
                    break;
                }
                // 863
                case "cp863": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp863_ab;
                        bitmapRes = R.drawable.cp863_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp863_bb;
                        bitmapRes = R.drawable.cp863_br;
                    }
                    break;
                }
                // 865
                case "cp865": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp865_ab;
                        bitmapRes = R.drawable.cp865_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp865_bb;
                        bitmapRes = R.drawable.cp865_br;
                    }
                    break;
                }
                // 775
                case "cp775": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp775_ab;
                        bitmapRes = R.drawable.cp775_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp775_bb;
                        bitmapRes = R.drawable.cp775_br;
                    }
                    break;
                }
                // 1251
                case "cp1251": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp1251_ab;
                        bitmapRes = R.drawable.cp1251_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp1251_bb;
                        bitmapRes = R.drawable.cp1251_br;
                    }
                    break;
                }
                // 1257
                case "cp1257": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp1257_ab;
                        bitmapRes = R.drawable.cp1257_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp1257_bb;
                        bitmapRes = R.drawable.cp1257_br;
                    }
                    break;
                }
                // 1252
                case "cp1252": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp1252_ab;
                        bitmapRes = R.drawable.cp1252_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp1252_bb;
                        bitmapRes = R.drawable.cp1252_br;
                    }
                    break;
                }
                // 1253
                case "cp1253": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp1253_ab;
                        bitmapRes = R.drawable.cp1253_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp1253_bb;
                        bitmapRes = R.drawable.cp1253_br;
                    }
                    break;
                }
                // 737
                case "cp737": {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp737_ab;
                        bitmapRes = R.drawable.cp737_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp737_bb;
                        bitmapRes = R.drawable.cp737_br;
                    }
                    break;
                }
                // 866
                case  "cp866":{
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp866_ab;
                        bitmapRes = R.drawable.cp866_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp866_bb;
                        bitmapRes = R.drawable.cp866_br;
                    }
                    break;
                }
                // 437
                default: {
                    if (fontSize == 0) {
                        bitmapBoldRes = R.drawable.cp437_ab;
                        bitmapRes = R.drawable.cp437_ar;
                    } else {
                        bitmapBoldRes = R.drawable.cp437_bb;
                        bitmapRes = R.drawable.cp437_br;
                    }
                    break;
                }
            }

            // Old strips are recycled before the new ones are decoded, so only one pair of upper
            // strips is held at a time.
            if (BitmapFont.bitmap != null) {
                BitmapFont.bitmap.recycle();
                BitmapFont.bitmap = null;
            }


            if (BitmapFont.bitmap_b != null) {
                BitmapFont.bitmap_b.recycle();
                BitmapFont.bitmap_b = null;
            }
            BitmapFont.bitmap = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), bitmapRes );
            BitmapFont.bitmap_b = BitmapFactory.decodeResource(Objects.requireNonNull(tpe.getContext()).getResources(), bitmapBoldRes);
        }
        // Both keys are stored after loading, so the next call with the same code page and flag
        // skips all decoding.
        fontCp = tpe.codePageName;
        BitmapFont.fontSize = fontSize;

        // Cell size in pixels is 12 wide by 32 high for flag 0 and 9 by 22 otherwise. The strips
        // lay the cells side by side in one row, so cell n starts at x = n * width, y = 0.
        int maxChi = 12;
        int maxCha = 32;
        if(fontSize != 0){
            // font B
            maxChi = 9;
            maxCha = 22;
        }

        // Row-major with a stride equal to the cell width: 384 entries for 12x32 and 198 for 9x22.
        int[] pixels = new int[maxChi * maxCha];

        // Example with flag 0: symbol 65 copies x 780..791 of the lower strip, and symbol 200
        // copies x (200-128)*12 = 864..875 of the upper strip.
        if (symbol < 128 ) {
            // Bold is read from the printer state at call time rather than from the cache, so
            // toggling it needs no reload.
            if(tpe.bold){
                // Bitmap.getPixels throws IllegalArgumentException if the cell's x range falls
                // outside the strip, for example a symbol past the strip's last cell or a negative
                // symbol.
                BitmapFont.bitmap_ascii_bold.getPixels(pixels, 0, maxChi, symbol * maxChi, 0, maxChi, maxCha);
            } else {
                BitmapFont.bitmap_ascii.getPixels(pixels, 0, maxChi, symbol * maxChi, 0, maxChi, maxCha);
            }

        }else {

            if(tpe.bold){
                BitmapFont.bitmap_b.getPixels(pixels, 0, maxChi, (symbol-128) * maxChi, 0, maxChi, maxCha);
            } else {
                BitmapFont.bitmap.getPixels(pixels, 0, maxChi, (symbol-128) * maxChi, 0, maxChi, maxCha);
            }

        }

        // A new array is allocated on each call and belongs to the caller.
        return pixels;

    }

}
