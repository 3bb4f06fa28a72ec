package jalvivia.sdk.profiles;

/**
 * What a driver needs to know of the printer it prints to.
 */
public interface InterfacePrinterProfile {

    /** Printer line width in dots. */
    int getDots_per_line();

    /** Dots per inch. */
    int getDensity();

    /** Text is drawn into an image instead of using the printer's own fonts. */
    boolean isPrintTextAsImage();

    /** Heat density: 0 light, 1 normal, 2 dark. */
    int getDarkness();
}
