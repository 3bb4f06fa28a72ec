/*
 * Holds the options for printing one image. Setters return this so calls can be chained, as in new
 * AttributesImage(1).setAlignment("center").setInverseColor(true).
 */
package jalvivia.api.attributes;

/**
 * How an image is printed. By default it is scaled to the full line (scale 16 of 16).
 */
public class AttributesImage {

    /**
     * Filter number chosen for the image; 0 unless the constructor or the setter sets it.
     */
    private int graphicFilter = 0;
    /**
     * No setter exists, so getScale always returns 16.
     */
    private int scale = 16;
    private boolean doScale = true;
    /**
     * No setter exists, so this stays false.
     */
    private boolean rotateImage = false;
    private boolean inverseColor = false;
    /**
     * The alignment string is stored as given, without checking that it is one of the three names.
     */
    private String alignment = "left";

    public AttributesImage() {
    }

    public AttributesImage(int graphicFilter) {
        this.graphicFilter = graphicFilter;
    }

    public int getGraphicFilter() {
        return graphicFilter;
    }

    public AttributesImage setGraphicFilter(int graphicFilter) {
        this.graphicFilter = graphicFilter;
        return this;
    }

    public int getScale() {
        return scale;
    }

    public boolean isDoScale() {
        return doScale;
    }

    public AttributesImage setDoScale(boolean doScale) {
        this.doScale = doScale;
        return this;
    }

    public boolean isRotateImage() {
        return rotateImage;
    }

    public boolean isInverseColor() {
        return inverseColor;
    }

    public AttributesImage setInverseColor(boolean inverseColor) {
        this.inverseColor = inverseColor;
        return this;
    }

    /** "left", "center" or "right". */
    public String getAlignment() {
        return alignment;
    }

    public AttributesImage setAlignment(String alignment) {
        this.alignment = alignment;
        return this;
    }
}
