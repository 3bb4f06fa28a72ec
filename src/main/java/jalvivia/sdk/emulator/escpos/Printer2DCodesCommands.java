/*
 * Chooses the command object for a GS(k two-dimensional code from the type byte five positions
 * past the input pointer. Unknown types get a generic multi-byte command whose message names the
 * type.
 */
package jalvivia.sdk.emulator.escpos;

public class Printer2DCodesCommands {
    static PrinterCommand getCommand(EscPosEmulator printer) {
        // Masking with 0xff reads the byte as 0 to 255, so byte 0x80 gives 128, not -128.
        int codeType = printer.input[printer.input_pointer + 5] & 0xff;
        switch (codeType) {
            case 0x30: // Pdf417

                return new Printer2DPdf417Commands();
            case 0x31:
                // QR code
                return new Printer2DQrCommands();
            case 0x32: // MaxiCode

                return new Printer2DMaxiCodeCommands();
            case 0x33: // GS 1 DataBar

                return new Printer2DGS1DatabarCommands();
            case 0x34: // Symbology

                return new Printer2DSymbologyCommands();
            case 0x35: // Aztec

                return new Printer2DAztecCommands();
            case 0x36: // Data matrix

                return new Printer2DDataMatrixCommands();
        }
        return new BytesMultiPrinterCommand(printer, "GS(k unknown[" + codeType + "] 2D code types");
    }
}
