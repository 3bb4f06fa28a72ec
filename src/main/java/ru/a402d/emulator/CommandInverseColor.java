/*
 * Sets inverse printing from bit 0 of the byte at offset 2 and consumes three bytes.
 */
package ru.a402d.emulator;

class CommandInverseColor extends BytesMultiPrinterCommand {
    @Override
    public void apply(Printer printer) {
        printer.commandMessage = "Set inverse color";
        set_length(3);
        setParamPos(2);
        boolean new_invert = (readByte(printer) & 0x01) == 0x01;
        printer.inverseColor = new_invert;
        // If the command bytes are exactly 1B 42 04 01, the length grows to 4 so the trailing 0x01
        // is consumed, and the command is reported as undocumented.
        if ((printer.input[printer.input_pointer] == 0x1B) && (printer.input[printer.input_pointer + 1] == 0x42)) {
            if ((printer.input[printer.input_pointer + 2] == 0x04) && (printer.input[printer.input_pointer + 3] == 0x01)) {
                set_length(4);
                printer.commandMessage = "[-] POS-58 undocumented";
            }
        }
    }
}
