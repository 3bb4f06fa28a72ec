/*
 * Holds the look of one text: alignment, font choice, and the bold, underline, double width and
 * double height flags. Setters return this for chaining, and build gives an independent copy, so
 * one base set can be copied and then varied per line.
 */
package jalvivia.api.attributes;

/**
 * How a text is printed. Printer fonts 0, 2 and 3 are the printer's own; font 4 is a TrueType
 * font of getTruetypeFontSize().
 */
public class AttributesString {

    private String alignment = "left";
    /**
     * The font number is stored as given; nothing here limits it to 0, 2, 3 or 4.
     */
    private int printerFont = 0;
    /**
     * Only this field initializer sets the size, so every instance and every copy from build
     * reports 24.
     */
    private int truetypeFontSize = 24;
    private boolean bold = false;
    private boolean underline = false;
    private boolean doubleWidth = false;
    private boolean doubleHeight = false;

    /**
     * A copy, so that changing it leaves these attributes as they are.
     */
    public AttributesString build() {
        // All fields are primitives or immutable Strings, so copying them field by field leaves
        // the copy sharing nothing that can change.
        AttributesString copy = new AttributesString();
        copy.alignment = alignment;
        copy.printerFont = printerFont;
        copy.truetypeFontSize = truetypeFontSize;
        copy.bold = bold;
        copy.underline = underline;
        copy.doubleWidth = doubleWidth;
        copy.doubleHeight = doubleHeight;
        return copy;
    }

    /** "left", "center" or "right". */
    public String getAlignment() {
        return alignment;
    }

    /**
     * The string is kept as given, unchecked.
     */
    public AttributesString setAlignment(String alignment) {
        this.alignment = alignment;
        return this;
    }

    public int getPrinterFont() {
        return printerFont;
    }

    public AttributesString setPrinterFont(int printerFont) {
        this.printerFont = printerFont;
        return this;
    }

    public int getTruetypeFontSize() {
        return truetypeFontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public AttributesString setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public boolean isUnderline() {
        return underline;
    }

    public AttributesString setUnderline(boolean underline) {
        this.underline = underline;
        return this;
    }

    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    public AttributesString setDoubleWidth(boolean doubleWidth) {
        this.doubleWidth = doubleWidth;
        return this;
    }

    public boolean isDoubleHeight() {
        return doubleHeight;
    }

    public AttributesString setDoubleHeight(boolean doubleHeight) {
        this.doubleHeight = doubleHeight;
        return this;
    }
}
