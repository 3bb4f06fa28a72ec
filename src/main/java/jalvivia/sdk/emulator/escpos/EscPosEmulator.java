/*
 * Decodes a byte array of ESC/POS-style printer commands one command at a time, and holds the
 * print state those commands read and change: font, size multiples, justification, margins, line
 * height, barcode settings, tab stops and the caret. getCommand looks at the byte at input_pointer
 * and up to three bytes after it, reading each one only after a bounds check. It returns a
 * PrinterCommand, and the bracketed and ESC GS forms go through four private factories. A few
 * cases change state or flush lineDrawBuffer inside getCommand itself, and commands that are
 * recognised but not drawn come back as CommandDummy objects with a description. getCommand never
 * moves input_pointer, so between calls the pointer has to be advanced, or the same byte is
 * decoded again.
 */
package jalvivia.sdk.emulator.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Objects;

import uk.org.okapibarcode.backend.QrCode;

public class EscPosEmulator {
    /**
     * Control bytes matched in getCommand. All are below 0x80, so comparing them with a
     * sign-extended input byte gives the same result as comparing unsigned values.
     */
    static final byte NUL = (byte) 0x00; //0
    static final byte EOT = (byte) 0x04; //4
    static final byte HT = (byte) 0x09;  //9
    static final byte LF = (byte) 0x0a;  //10  0xa
    static final byte FF = (byte) 0x0c;  //12
    static final byte CR = (byte) 0x0d;  //13
    static final byte DLE = (byte) 0x10; //16
    static final byte CAN = (byte) 0x18; //24
    static final byte ESC = (byte) 0x1b; // 27
    static final byte FS = (byte) 0x1c;  // 28
    static final byte GS = (byte) 0x1d; // 29;
    static final int JUSTIFY_LEFT = 0;
    static final int JUSTIFY_CENTER = 1;
    static final int JUSTIFY_RIGHT = 2;
    static final int FONT_A = 0;
    static final int FONT_B = 1;
    /**
     * Values held by barcode_HRI, which starts at HRI_NONE.
     */
    public static final int HRI_NONE = 0;
    public static final int HRI_ABOVE = 1;
    public static final int HRI_BELOW = 2;
    public static final int HRI_BOTH = 3;
    /**
     * Opened by the constructor under a fixed name in the Context's cache directory, so every
     * emulator built with the same cache directory opens the same file.
     */
    public File file;
    public RandomAccessFile randomAccessFile;
    public Bitmap debug_image = null;
    public Bitmap graphics_image_buffer = null;
    /**
     * Index of the next undecoded byte of input. isEnd compares it with input_length.
     */
    public int input_pointer = 0;
    /**
     * Set to input.length by the constructor. getCommand checks every look-ahead against it.
     */
    public int input_length = 0;
    public String commandMessage = null;
    public boolean bold = false;
    public int widthMultiple = 1;
    public int heightMultiple = 1;
    public int justification = JUSTIFY_LEFT;
    public boolean underline = false;
    public boolean invert = false;
    public int font = FONT_A;
    public boolean upsideDown = false;
    public boolean inverseColor = false;
    public String codePageName = "Cp437";
    public boolean utfMode = false;
    public int max_dots = 384;
    public int margin_left = 0;
    public int margin_right = 0;
    /**
     * Computed only once, when the fields are initialised: 384 - 0 - 0 = 384. Changing max_dots or
     * a margin later leaves it unchanged, so the width constructor sets both fields itself.
     */
    public int print_width = max_dots - margin_left - margin_right;
    public int caret_x = 0;
    public int charRightSpace = 0;
    /**
     * The start value, which ESC 2 also restores inside getCommand.
     */
    public int lineHeight = 32;
    public int output_height = 0;
    public int barcode_height = 162;
    public int barcode_width = 3;
    public int barcode_font = 0;
    public int barcode_HRI = HRI_NONE;
    /**
     * Android ARGB colour ints.
     */
    public int colorPaper = Color.WHITE;
    public int colorBurn = Color.BLACK;
    /**
     * Built in the constructor with this emulator. LF, FF, CAN, ESC K, ESC L and ESC e call its
     * flush_img inside getCommand.
     */
    public LineDrawBuffer lineDrawBuffer;
    QrCode qrCode = new QrCode();
    int qrCode_multi = 3;
    /**
     * Thirty-two stops spaced 96 dots apart, from 96 up to 3072 (32 × 96), followed by a 0 entry,
     * for 33 entries in all.
     */
    int[] tabPos = {96, 192, 288, 384, 480, 576, 672, 768, 864, 960, 1056, 1152, 1248, 1344, 1440, 1536, 1632, 1728, 1824, 1920, 2016, 2112, 2208, 2304, 2400, 2496, 2592, 2688, 2784, 2880, 2976, 3072, 0};
    public ArrayList<Integer> cut_pos = new ArrayList<>();
    Context context;
    byte[] input;

    /**
     * Needs a non-null Context, because Objects.requireNonNull throws NullPointerException
     * otherwise. The RandomAccessFile open throws FileNotFoundException when the file cannot be
     * opened or created. Field initialisers have already run here, so max_dots and print_width are
     * both 384.
     */
    public EscPosEmulator(byte[] input, Context context) throws FileNotFoundException {
        this.context = context;
        this.input = input;
        input_length = input.length;

        // The buffer receives the emulator before file and randomAccessFile are assigned, so both
        // are still null at this point.
        lineDrawBuffer = new LineDrawBuffer(this);
        file = new File(Objects.requireNonNull(getContext()).getCacheDir(), "emulator.out");
        // Mode "rw" creates emulator.out when it is absent. An existing file is opened as it
        // stands, without being emptied.
        randomAccessFile = new RandomAccessFile(file, "rw");

    }

    /**
     * As above, with the code page and the line width in dots (max_dots and print_width) given.
     */
    public EscPosEmulator(Context context, byte[] input, String codePage, int width) throws FileNotFoundException {
        // Delegates with the arguments in the other order, then overrides the defaults. The
        // margins stay 0, so a width of 576 gives max_dots and print_width of 576.
        this(input, context);
        codePageName = codePage;
        max_dots = width;
        print_width = width;
    }

    /**
     * True once input_pointer reaches or passes input_length, so an empty input is at its end from
     * the start.
     */
    public boolean isEnd() {

        return input_pointer >= input_length;

    }

    /**
     * Reads input[input_pointer] without a bounds check, so call it only while isEnd is false. The
     * lead byte picks a prefix family and the next byte picks the command. For example, the bytes
     * 1B 61 01 give code ESC and subCode 0x61, so CommandSelectJustification is returned with
     * input_pointer still on the 1B.
     */
    public PrinterCommand getCommand() {

        // Java bytes are signed, so a byte such as 0xC8 becomes -56 here. It then matches no case
        // and ends at the final CommandCharOutput.
        int code = input[input_pointer];
        // Past the last byte the sub-code reads as NUL. A trailing ESC then matches no ESC case
        // and becomes CommandCharOutput, a trailing DLE gets the default dummy, and a trailing FS
        // or GS gets the unknown-command dummies.
        int subCode = (input_pointer + 1) < input_length ? input[input_pointer + 1] : NUL;
        switch (code) {
            case DLE:
                switch (subCode) {
                    case EOT:
                        return new CommandDummy(3, "[-]DLE EOT n - Transmit real-time status.");
                    case (byte) 0x05: // ENQ
                        return new CommandDummy(3, "[-]DLE ENQ n - Send real-time request to printer");
                    case (byte) 0x14: // DC4
                        return new CommandDummy(5, "[-]DLE DC4 fn - Realtime function");
                    default:
                        return new CommandDummy(1, "[-] Set real-time command mode");

                }

            case NUL:
                return new FixNUL();

            case EOT:
                return new CommandDummy(3, "[-] Transmit status");
            // The flush happens at decode time, before the command is returned, so decoding the
            // same position twice flushes twice.
            case LF:
                lineDrawBuffer.flush_img();
                return new CommandDummy(1);
            // Only moves the caret back to the start of the line; unlike LF, it does not flush.
            case CR:
                caret_x = 0;
                return new CommandDummy(1);

            case FF:
                // -  очистить буфер отрисовки
                lineDrawBuffer.flush_img();
                return new CommandDummy(1, "[-] Form feed");

            case CAN:
                // -очистить буфер отрисовки
                lineDrawBuffer.flush_img();
                return new CommandDummy(1, "[-] Cancel the print data in page mode");
            case HT:
                // horizontal tab
                return new CommandTab();
            case ESC:

                switch (subCode) {
                    case FF: // ESC FF
                        return new CommandDummy(2, "[-] Print data in Page mode");
                    // ESC SO and ESC DC4 set widthMultiple directly, to 2 and 1. ESC ! and GS ! go
                    // through their own command objects instead.
                    case 0x0e: // ESC SO
                        widthMultiple = 2;
                        return new CommandDummy(2, "ESC S0 - Select double width [POS58]");
                    case 0x14: // ESC DC4
                        widthMultiple = 1;
                        return new CommandDummy(2, "ESC DC4 - Disable double width [POS58]");
                    case GS: // ESC GS
                        return ESC_GS_Factory();
                    case 0x1e: // ESC RS
                        // The third byte must be A or a. Any other value, or an ESC RS with
                        // nothing after it, breaks out of this switch and reaches the
                        // CommandCharOutput that follows it.
                        if (input_pointer + 2 < input_length && input[input_pointer + 2] == 0x41) {
                            return new CommandDummy(4, "[-]ESC RS A n - Set print area");
                        }
                        if (input_pointer + 2 < input_length && input[input_pointer + 2] == 0x61) {
                            return new CommandDummy(4, "[-]ESC RS a n - Set ABS");
                        }
                        break;
                    case 0x20: // ESC' '
                        return new CommandSetCharRightSpace();
                    case 0x24: // ESC $
                        return new CommandAbsolutePosition();
                    case 0x25: // ESC % //   Select/cancel user-defined character set
                        return new CommandDummy(3, "[-] Select/cancel UDF charset");
                    case 0x26: // ESC & ---   Define user-defined characters
                        return new CommandDefineUDC();
                    case 0x28: // ESC (
                        return ESC_Bracket_Factory();
                    case 0x2d: // ESC - Underline
                        return new CommandUnderline();
                    case 0x30: // ESC 0
                        return new CommandDummy(2, "[-]ESC 0 - Specify line spacing to 3mm");
                    case 0x32: // ESC 2
                        lineHeight = 32;
                        return new CommandDummy(2, "ESC 2 - Select default line spacing");
                    case 0x33: // ESC 3
                        return new CommandLineHeight();
                    // ESC 4 and ESC 5 set inverseColor directly, while ESC B and GS B go through
                    // CommandInverseColor.
                    case 0x34: // ESC 4 Star Inverse color ON
                        inverseColor = true;
                        return new CommandDummy(2, "ESC 4 - Star Inverse color ON");
                    case 0x35: // ESC 5 Star Inverse color OFF
                        inverseColor = false;
                        return new CommandDummy(2, "ESC 5 - Star Inverse color OFF");
                    case 0x39:
                        return new CommandUTFpt210();
                    case 0x3d: // ESC =
                        return new CommandDummy(3, "[-]ESC = n - Select device");
                    case 0x3f: // ESC?
                        return new CommandDummy(3, "[-]ESC ? n - Cancel user-defined characters");
                    case 0x21:  // ESC !
                        return new CommandSelectPrintMode();

                    case 0x61:
                        return new CommandSelectJustification();
                    case 0x3C: // ESC <   // return home
                        return new CommandReturnHome();
                    case 0x2A:
                        // ESC * m nL nH [data]
                        return new CommandBitImageMode();

                    case 0x40:
                        // [+] init
                        return new CommandInit();
                    case 0x42: // ESC B
                        return new CommandInverseColor();
                    case 0x44:
                        // n1 .. nk NUL
                        return new CommandTabStop();
                    case 0x45: //ESC E// Select bold mode
                    case 0x47: //ESC G//Select bold mode
                        return new CommandBold();
                    case 0x4b: // ESC K
                        // Reverse print Feed
                        lineDrawBuffer.flush_img();
                        return new CommandDummy(3, "[-]ESC K n - Reverse feed");
                    case 0x4a:
                    case 0x49:
                        return new CommandMoveDown();
                    case 0x4C: // ESC L
                        lineDrawBuffer.flush_img();
                        return new CommandDummy(2, "[-]ESC L - Select page mode");
                    case 0x4d: //  ESC M// Select character font
                        return new CommandSelectCharacterFont();
                    case 0x52: // Esc R
                        //  Select an international character set
                        return new CommandDummy(3, "[-]Specify an international char");
                    case 0x53: // ESC S
                        return new CommandDummy(2, "[-]Select standard mode");
                    case 0x54: //Esc T
                        return new CommandDummy(3, "[-]Select print direction in Page mode");
                    case 0x55: //Esc U
                        return new CommandDummy(3, "[-]Turn unidirectional print mode on/off");
                    case 0x56: //Esc V
                        return new CommandDummy(3, "[-]Turn 90° clockwise rotation mode on/off");
                    case 0x57: //Esc W
                        return new CommandDummy(3, "[-]Set print area in Page mode");
                    case 0x58: //ESC X
                        return new CommandDummy(2, "[!]EscX - ESC/P graphics  ");
                    case 0x5C: //  Esc \
                        return new CommandDummy(4, "[-]Set relative print position X");
                    case 0x63: // ESC c
                        return new CommandSensors();
                    case 0x69: // ESC i
                    // Both cut forms decode to the same fixed CommandPrinterCut arguments.
                    case 0x6D: // ESC m
                        return new CommandPrinterCut(2, false, 1, 0);
                    case 0x65: // ESC e
                        lineDrawBuffer.flush_img();
                        return new CommandDummy(3, "[-]Feed reverse");
                    case 0x64: // ESC d
                        // Feed n lines
                        return new CommandFeedLines();

                    case 0x70: // Esc p
                        //  n - device no;  t1 - time ON; t2 - time OFF;
                        return new CommandOpenCashDriver();
                    case 0x72: // Esc r
                        return new CommandDummy(3, "[-]ESC r n - Select print color");
                    case 0x74: // Esc t
                        return new CommandSelectCodepage(false);
                    case 0x75: // Esc u
                        return new CommandDummy(3, "[-]ESC u n - Transmits the peripheral device status. Obsolete");

                    case 0x76: // Esc v
                        return new CommandDummy(2, "[-]ESC v - Transmit paper sensor status. Obsolete");
                    case 0x7b: // Esc {
                        return new CommandUpside();
                }
                // Any ESC sub-code not listed above, and any ESC RS of the wrong form, is handed
                // to CommandCharOutput. The FS and GS families instead return an unknown-command
                // dummy.
                return new CommandCharOutput();

            case FS:
                switch (subCode) {
                    case 0x21: // !
                        return new CommandDummy(3, "[-]FS ! n - Select print mode for Kanji");
                    case 0x26: //&
                        return new CommandDummy(2, "[-]FS & - Select Kanji");
                    case 0x28: //  (
                        return FS_Bracket_Factory();
                    case 0x32: //  2
                        return new CommandDummy(2, "[-!-]FS 2 - Define user-defined Kanji characters.");
                    case 0x3f:
                        // n1 n2[d1...dk]
                        return new CommandDummy(2, "[-]FS ? n n - Cancel user-defined Kanji characters");
                    case 0x43: // C
                        return new CommandUTFcitizen();
                    case 0x67:
                        return new CommandDummy(2, "[-!-]FS g - NV RAM. Obsolete");
                    case 0x53: //  FS S - Set Kanji character spacing
                        return new CommandDummy(4, "[-]FS S - Set Kanji character spacing");
                    case 0x2D: //  -  FS - n - Turn underline mode on/off for Kanji
                        return new CommandDummy(3, "[-]FS - n - Turn underline mode on/off for Kanji");
                    case 0x2E: //  -  FS . - Cancel Kanji
                        return new CommandDummy(2, "[-]FS . - Cancel Kanji");
                    case 0x71: //  -!- FS q - Define NV bit image. Obsolete
                        return new CommandDummy(2, "[-!-]FS q - Define NV bit image. Obsolete");
                    case 0x57: // W -  FS W n - Turn quadruple-size mode on/off for Kanji
                        return new CommandDummy(3, "[-]FS W n - Turn quadruple-size mode on/off for Kanji");
                    case 0x70: //  FS p -  p n m - Print NV bit image. Obsolete
                        return new CommandDummy(4, "[-]FS p - Print NV bit image. Obsolete");
                }
                // Every unmatched FS sub-code, including a lone FS at the end of input, gives this
                // dummy.
                return new CommandDummy(2, "[!] Unknown FS command");
            case GS:
                switch (subCode) {
                    case (byte) 0x21: //!
                        return new CommandSelectCharacterSize();
                    case (byte) 0x24: //$
                        return new CommandDummy(4, "[-]GS $ - Set absolute vertical print position in Page mode");
                    case (byte) 0x28: //(
                        return GS_Bracket_Factory();
                    case (byte) 0x2a: //*
                        return new CommandDummy(2, "[-!-]GS * - Define downloaded bit image. Obsolete");
                    case (byte) 0x2f: // /
                        return new CommandDummy(2, "[-]GS / - Print downloaded bit image. Obsolete");
                    case (byte) 0x38: //8
                        // GS 8 is accepted only as GS 8 L. Any other third byte, or none, breaks
                        // out to the unknown-GS dummy below, and GS v without a following 0x30
                        // does the same.
                        if (input_pointer + 2 < input_length && this.input[input_pointer + 2] == (byte) 0x4C) {
                            return new CommandSetGraphicsLongData();
                        }
                        break;
                    case (byte) 0x3a: // :
                        return new CommandDummy(3, "[-!-]GS : n - Start/end macro definition");
                    case (byte) 0x44: // D
                        return new CommandDummy(2, "[-!-]GS D - BMP & RAM");
                    case (byte) 0x42:
                        return new CommandInverseColor();
                    case (byte) 0x43: // C
                        return new CommandDummy(2, "[-!-]GS C - counter function");
                    case (byte) 0x48: // H
                        return new CommandBarcodeHRI();
                    case (byte) 0x49: // I// Transmit printer ID ---
                        // GS I
                        return new CommandDummy(3, "[-]GS I - Transmit printer ID");
                    case (byte) 0x50: // P // -- Sets horizontal and vertical movement units
                        return new CommandDummy(4, "[-!-]GS P - Set horizontal and vertical motion units");
                    case (byte) 0x6b: // k // -- Print barcode
                        return new CommandBarcode();
                    case (byte) 0x54: // T
                        return new CommandDummy(3, "[-]GS T n - Set print position to the beginning of print line");
                    case (byte) 0x51: // --- Print variable size Bitmap ---
                        return new CommandDummy(4, "[-!-]GS Q <fn.0 ?> - Print variable vertical size bit image");
                    case (byte) 0x4c: // GS L --- Left Margin
                        return new CommandLeftMargin();
                    case (byte) 0x56: // V
                        return new CommandGs_V_cut();
                    case (byte) 0x76: // v
                        if (input_pointer + 2 < input_length && this.input[input_pointer + 2] == 0x30) {
                            return new CommandGsV0();
                        }
                        break;
                    case (byte) 0x57: // -- Printing Width
                        return new CommandPrintWidth();
                    case 0x5c: //   \
                        return new CommandDummy(4, "[-]GS \\ Set relative vertical print position in Page mode ");

                    case 0x5e:
                        return new CommandDummy(5, "[-] Execute macro");
                    case 0x72:
                        return new CommandDummy(3, "[-]GS r n - Transmit status");
                    case 0x77:
                        return new CommandBarcodeWidth();
                    case 0x68:
                        return new CommandBarcodeHeight();
                    case 0x66:
                        return new CommandBarcodeFont();
                    case (byte) 0x67:
                        return new CommandDummy(6, "[-]GS g - maintenance counter");
                    case 0x63:
                        return new CommandDummy(2, "[-]GS c - print counter");
                    case 0x62:
                        return new CommandDummy(3, "[-]GS b - smoothing mode");
                    case 0x61:
                        return new CommandDummy(3, "[-]GS a - Enable/disable ASB");
                    case 0x7a:
                        return new CommandDummy(5, "[-]GS z - Set online recovery wait time");

                }
                return new CommandDummy(2, "[!] Unknown GS command");

        }

        // Every lead byte without a case of its own goes to CommandCharOutput, including printable
        // text and bytes of 0x80 and above.
        return new CommandCharOutput();
    }

    /**
     * The bracket factories use the third byte to choose the function. A missing third byte reads
     * as NUL and ends in the not-recognised dummy. Most forms become a BytesMultiPrinterCommand
     * built with the emulator and a description.
     */
    private PrinterCommand ESC_Bracket_Factory() {
        byte c = input_pointer + 2 < input_length ? input[input_pointer + 2] : NUL;
        switch (c) {
            case 0x41:  // A
                return new BytesMultiPrinterCommand(this, "[-]Esc(A Control beeper tones");
            case 0x59:  // Y
                return new BytesMultiPrinterCommand(this, "[-]Esc(Y - Specify batch print");
        }
        return new CommandDummy(2, "[!] ESC ( - Not recognize");
    }


    /**
     * GS ( L gets CommandSetGraphicsData. GS ( k is passed to Printer2DCodesCommands.getCommand
     * with the emulator, which still has input_pointer on the GS.
     */
    private PrinterCommand GS_Bracket_Factory() {
        byte c = input_pointer + 2 < input_length ? input[input_pointer + 2] : NUL;
        switch (c) {
            case 0x41: //   A n1 n2 n3 n4 // -Відпрацьовує тести принтера
                return new BytesMultiPrinterCommand(this, "[-] Execute test print");
            case 0x43:  // C
                return new BytesMultiPrinterCommand(this, "[-] Edit NV user memory");
            case 0x44: // D pL pH fn m
                return new BytesMultiPrinterCommand(this, "[-] Enable/disable real-time command");
            case 0x45: // E pL pH  [d1... dk]
                return new BytesMultiPrinterCommand(this, "[-] Set user setup commands");
            case 0x48:  // H
                return new BytesMultiPrinterCommand(this, "[-] Request transmission of response or status");
            case 0x51: // Q
                return new BytesMultiPrinterCommand(this, "[-] Commands for drawing graphics");
            case 0x4C: // L
                return new CommandSetGraphicsData();
            case 0x4b: // K
                return new BytesMultiPrinterCommand(this, "[-] Select print control method(s)");
            case 0x4e: // N
                return new BytesMultiPrinterCommand(this, "[-] Select character effects");
            case 0x4d: // M
                return new BytesMultiPrinterCommand(this, "[-] Customize printer control value(s)");
            case 0x50:
                return new BytesMultiPrinterCommand(this, "[-] Page mode control");
            case 0x6b: // k
                return Printer2DCodesCommands.getCommand(this);
            case 0x4a: // J
                return new BytesMultiPrinterCommand(this, "[-] GS ( J - undocumented, what do they do?");
        }
        return new CommandDummy(2, "[!] GS ( - Not recognize");
    }

    /**
     * FS ( C is the only form here with a handler of its own, CommandUTFepson.
     */
    private PrinterCommand FS_Bracket_Factory() {
        byte c = input_pointer + 2 < input_length ? input[input_pointer + 2] : NUL;
        switch (c) {
            case (byte) 0x41:
                return new BytesMultiPrinterCommand(this, "[-] Select Kanji character style(s)");
            case (byte) 0x43:
                return new CommandUTFepson();
            case (byte) 0x45:
                return new BytesMultiPrinterCommand(this, "[-] Group of commands for receipt enhancement control");
            case (byte) 0x65:
                return new BytesMultiPrinterCommand(this, "[-] Enable/disable ASB");
            case (byte) 0x4c:
                return new BytesMultiPrinterCommand(this, "[-] Select label and black mark control function(s)");
        }
        return new CommandDummy(2, "[!] FS ( - Not recognize");
    }


    /**
     * c is an int here, unlike the byte used by the bracket factories, but every constant is below
     * 0x80, so matching works the same way. ESC GS ) also needs a fourth byte U, checked against
     * input_length. Without it, and for any unlisted third byte, a bare CommandDummy(1) comes
     * back.
     */
    private PrinterCommand ESC_GS_Factory() {
        int c = input_pointer + 2 < input_length ? input[input_pointer + 2] : NUL;

        switch (c) {

            case 0x74:
                // ESC GS t
                return new CommandSelectCodepage(true);
            case 0x53:
                // ESC GS S
                return new CommandEscGsS();
            case 0x29:
                if (input_pointer + 3 < input_length && input[input_pointer + 3] == 0x55) {
                    // ESC GS ) U
                    return new CommandUTFstar();
                }
                return new CommandDummy(1); // Пропуск ESC GS )
            case 0x34:
                // ESC GS 4
                return new CommandDummy(4, "[-] Select red/black substitute function");
        }
        return new CommandDummy(1);
    }


    /**
     * Non-null after construction, since the constructor requires it. setContext can replace it
     * later, but the cache file stays the one opened with the first Context.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
