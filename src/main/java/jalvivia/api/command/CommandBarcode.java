/*
 * Carries one barcode request unchanged from the caller to the driver. All seven values are final
 * and set once in the constructor, so a command never changes after it is built.
 */
package jalvivia.api.command;

/**
 * A 1D barcode. type is one of the names jalvivia.sdk.emulator.escpos.CommandBarcode.drawCode
 * knows ("code128", "ean13", ...); hri is "none", "above", "below" or "both".
 */
public class CommandBarcode implements JalviviaCommand {

    private final String type;
    private final String data;
    private final int width;
    private final int height;
    private final int font;
    private final String hri;
    private final String alignment;

    /**
     * Nothing is checked here: type, data, hri and alignment may be null or unknown names, and
     * width, height and font may be any int.
     */
    public CommandBarcode(String type, String data, int width, int height, int font, String hri, String alignment) {
        this.type = type;
        this.data = data;
        this.width = width;
        this.height = height;
        this.font = font;
        this.hri = hri;
        this.alignment = alignment;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFont() {
        return font;
    }

    public String getHri() {
        return hri;
    }

    public String getAlignment() {
        return alignment;
    }
}
