package uk.org.okapibarcode;

import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.DataBarExpanded;
import uk.org.okapibarcode.backend.DataBarLimited;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;

/**
 * Stand-in for okapibarcode's Android-side factory (not served on Maven Central): makes a symbol
 * of the okapibarcode jar from a symbology number. The numbers are the ones the ESC/POS emulator
 * uses (3 ITF, 8 Code 39, 13 EAN, 18 Codabar, 20 Code 128, 25 Code 93, 29 GS1 DataBar
 * omnidirectional, 30 DataBar Limited, 31 DataBar Expanded, 34 UPC-A, 37 UPC-E); any other gives
 * null. The symbol carries no human-readable text: the callers print HRI themselves.
 */
public final class SymbolFactory {

    private SymbolFactory() {
    }

    public static Symbol getSymbol(int symbology) {
        Symbol symbol;
        switch (symbology) {
            case 3:
                symbol = new Code2Of5(Code2Of5.ToFMode.INTERLEAVED);
                break;
            case 8:
                symbol = new Code3Of9();
                break;
            case 13:
                symbol = new Ean();
                break;
            case 18:
                symbol = new Codabar();
                break;
            case 20:
                symbol = new Code128();
                break;
            case 25:
                symbol = new Code93();
                break;
            case 29:
                symbol = new DataBar14(DataBar14.Mode.LINEAR);
                break;
            case 30:
                symbol = new DataBarLimited();
                break;
            case 31:
                symbol = new DataBarExpanded();
                break;
            case 34:
                symbol = new Upc(Upc.Mode.UPCA);
                break;
            case 37:
                symbol = new Upc(Upc.Mode.UPCE);
                break;
            default:
                return null;
        }
        symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
        return symbol;
    }
}
