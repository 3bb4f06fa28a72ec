/*
 * Base for printer commands that always occupy exactly two input bytes.
 */
package jalvivia.sdk.emulator.escpos;

abstract class Bytes2PrinterCommand extends PrinterCommand {

    @Override
    public int get_length() {
        return 2;
    }

}
