package jalvivia.sdk.emulator.escpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.output.BitmapRenderer;

/**
 * Handles the GS ( k sub-functions for QR symbols. Settings accumulate in printer.qrCode and
 * printer.qrCode_multi until function 81 prints the symbol and resets them.
 */
class Printer2DQrCommands extends BytesMultiPrinterCommand {

    Printer2DQrCommands() {
    }

    @Override
    public void apply(EscPosEmulator printer) {
        super.apply(printer);
//       Select the model of a QR Code.
//      ASCII GS ( k pL pH cn 65 n1 n2
//      n1=49 -- MODEL 1:      QR Code model 1 (Reserved for compatibility with existing printers.)
//      n1=50 -- MODEL 2:      QR Code model 2 (Recommend)
//      n1=51 -- Micro QR Code:      Micro QR Code
//      n2=0

//      Set the size of module.
//      ASCII GS ( k pL pH cn 67 n
//      1 ≤ n ≤ 16

//      Select the error correction level.
//      ASCII GS ( k pL pH cn 69 n
//      Micro QR Code
//      Model 1          Model 2
//      n = 48           n = 48           Level L (7 %)
//      n = 49           n = 49           Level M (15 %)
//      n = 50           n = 50           Level Q (25 %)
//      n = 51           n = 51           Level H (30 %) ( * Model 2 only)


//      Store the symbol data in the symbol storage area.
//      ASCII GS ( k pL pH cn 80 m d1...dk
//      m = 48

        setParamPos(3); // pL pH follow GS ( k
        int param_len = read16(printer);
        // Byte layout: GS ( k pL pH cn fn, then the arguments. Offset 7 is the first byte after
        // fn.
        readByte(printer); // cn
        int fn = readByte(printer) & 0xff;
        // These are applied on every call, so a fresh QrCode created by function 81 gets them
        // again on the next command.
        printer.qrCode.setHumanReadableLocation(HumanReadableLocation.NONE);
        printer.qrCode.setQuietZoneHorizontal(0);

        switch (fn) {
            // model
            case 65:
                // Model selection only reports a message and changes no state.
                printer.commandMessage = "[*]GS(k QrCode:fn=165 - Not Emulated. Always model 2";
                return;
            // error correction level
            case 69:
                setParamPos(7);
                switch (readByte(printer) & 0xff) {
                    case 48:
                        printer.qrCode.setPreferredEccLevel(QrCode.EccLevel.L);
                        printer.commandMessage = "GS(k QrCode:fn=169 - EccLevel.L";
                        break;
                    case 49:
                        printer.qrCode.setPreferredEccLevel(QrCode.EccLevel.M);
                        printer.commandMessage = "GS(k QrCode:fn=169 - EccLevel.M";
                        break;
                    case 50:
                        printer.qrCode.setPreferredEccLevel(QrCode.EccLevel.Q);
                        printer.commandMessage = "GS(k QrCode:fn=169 - EccLevel.Q";
                        break;
                    case 51:
                        printer.qrCode.setPreferredEccLevel(QrCode.EccLevel.H);
                        printer.commandMessage = "GS(k QrCode:fn=169 - EccLevel.HQ";
                        break;
                    default:
                        printer.commandMessage = "GS(k QrCode:fn=169 - wrong EccLevel";
                        break;

                }
                break;
            // module size
            case 67:
                setParamPos(7);
                int sz = readByte(printer)&0xff;
                // The byte is 0..255 after masking and is clamped to 1..16. For example, 0 becomes
                // 1 and 40 becomes 16.
                if (sz<1) sz = 1;
                if (sz >16) sz = 16;

                printer.commandMessage = "GS(k QrCode:fn=167 - Set the size of module [1-16]:" + sz;
                printer.qrCode_multi = sz;
                break;
            // Set QR data
            case 80:
                printer.commandMessage = "GS(k QrCode:fn=180-Set data";
                try {
                    // Offset 7 holds m, so the data starts at offset 8.
                    setParamPos(8);
                    // pL/pH count cn, fn and m plus the data, so k = param_len - 3. For example,
                    // pL=11, pH=0 gives 8 data bytes.
                    byte[] bytes = readBytes(printer,param_len-3);
                    String text = new String( bytes, printer.codePageName);
                    printer.qrCode.setContent(text);
                    printer.commandMessage = printer.commandMessage + ":" + text;
                } catch (Exception ex) {
                    // If the data is short or the code page is unknown, the message is marked and
                    // the previous content is kept.
                    printer.commandMessage = "[!]"+printer.commandMessage + ".Error: "+ex.getMessage();
                    ex.printStackTrace();
                }
                break;
            // Print QR
            case 81:
                int rs = printer.qrCode_multi;
                // The size in pixels is the size in modules times the multiplier. For example, 25
                // modules times 3 gives 75.
                int w = printer.qrCode.getWidth()*rs;
                int h = printer.qrCode.getHeight()*rs;
                printer.commandMessage = "GS(k QrCode:fn=181-Print "+w + " x " + h +" : "+ printer.qrCode.getContent();

                // A symbol that is too wide is refused without resetting, so the content and
                // settings stay for a later print.
                if (w > printer.print_width) {
                    printer.commandMessage = "[!]"+printer.commandMessage+" Error: too width";
                    return;
                }

                Bitmap qrBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas qrcanvas = new Canvas(qrBitmap);
                BitmapRenderer renderer = new BitmapRenderer(qrcanvas, 0, rs, Color.WHITE, Color.BLACK);
                renderer.render(printer.qrCode);

                LineDrawBufferItem qr_item = new LineDrawBufferItem(0, w, h, qrBitmap);
                printer.lineDrawBuffer.add(qr_item);
                printer.lineDrawBuffer.flush_img();
                // After printing, the content and ECC level are discarded and the module size
                // returns to 3.
                printer.qrCode = new QrCode();
                printer.qrCode_multi = 3;
                break;
            case 82:
                printer.commandMessage = "[-]GS(k QrCode:fn=182-Transmit the size information of the symbol data";
                break; // emulator not yet implemented
            default:
                printer.commandMessage = "[!]GS(k QrCode: unknown function " + fn;

        }

    }

}
