/*
 * Sets epe.inverseColor from the low bit of the parameter byte, and widens the command to four
 * bytes for one specific byte sequence.
 */
package jalvivia.sdk.emulator.escpos;

class CommandInverseColor extends BytesMultiPrinterCommand {
    @Override
    public void apply(EscPosEmulator epe) {
        set_length(3);
        setParamPos(2);
        // Only bit 0 counts: 1 or 3 turn inversion on, while 0 or 2 turn it off.
        epe.inverseColor = (readByte(epe) & 1) == 1;
        epe.commandMessage = "GS B - Set inverse color " + (epe.inverseColor ? "ON" : "OFF");
        if (epe.input.length > epe.input_pointer + 3 && epe.input[epe.input_pointer] == 27 && epe.input[epe.input_pointer + 1] == 66 && epe.input[epe.input_pointer + 2] == 4 && epe.input[epe.input_pointer + 3] == 1) {

            set_length(4);

            epe.commandMessage = "[-] POS-58 undocumented";
        }
    }
}
