/*
 * Carries the data, module size and alignment of one QR code to the driver, fixed at construction.
 */
package jalvivia.api.command;

/**
 * A QR code; multiply is the module size in dots.
 */
public class CommandQRcode implements JalviviaCommand {

    private final String data;
    private final int multiply;
    private final String alignment;

    /**
     * multiply and alignment are stored as given, without range or name checks.
     */
    public CommandQRcode(String data, int multiply, String alignment) {
        this.data = data;
        this.multiply = multiply;
        this.alignment = alignment;
    }

    public String getData() {
        return data;
    }

    public int getMultiply() {
        return multiply;
    }

    public String getAlignment() {
        return alignment;
    }
}
