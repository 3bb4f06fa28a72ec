/*
 * Base for emulated printer commands. Each subclass reads its parameters from the emulator's input
 * array at input_pointer plus a private offset. The read helpers advance that offset, and
 * setParamPos jumps it to a fixed position. Parameters decode as single bytes, copied byte ranges,
 * ASCII-or-raw digits, on/off flags and little-endian 16-bit values.
 */
package jalvivia.sdk.emulator.escpos;

import java.util.Arrays;

public abstract class PrinterCommand {

   static final boolean ON = true;
   static final boolean OFF = false;

   /**
    * Offset past input_pointer of the next parameter byte; it starts at 0 for a new instance.
    */
   private int paramPos;

   PrinterCommand() {
        paramPos = 0;
   }

   public abstract void apply(EscPosEmulator printer);

   public int get_length() {return 1;}

   /**
    * Raw 0/1 and ASCII '0'/'1' are both accepted; any other byte throws.
    */
   boolean paramOnOff(byte param_byte) throws Exception {
        switch (param_byte) {
            case 0:
            case '0':
                return OFF;
            case 1:
            case '1':
                return ON;
            default:
                throw new Exception("ON/OFF param error");
        }
    }

   byte readByte(EscPosEmulator printer) {
        byte result;

        result = printer.input[printer.input_pointer + paramPos];
        paramPos = paramPos + 1;

        return result;
    }

   /**
    * The end is checked against input_length before anything moves, so a short stream throws and
    * leaves paramPos unchanged. For example, pointer 10, offset 8 and len 4 copy bytes 18 to 21.
    */
   byte[] readBytes(EscPosEmulator printer,  int len) throws Exception {
        int from = printer.input_pointer+paramPos;
        int to = from+len;
        if (to > printer.input_length) {
            throw new Exception("out of input stream");
        }
        paramPos += len;
        return Arrays.copyOfRange(printer.input, from, to );
   }

   /**
    * Bytes from '0' up are treated as ASCII digits, so '2' (50) gives 2 and '0' (48) gives 0. Raw
    * values below '0' stay unchanged.
    */
   int readByteNormParam(EscPosEmulator printer) {
        int i;

        i = readByte(printer) & 0xFF;
        if (i >= '0') {
            i = i - '0';
        }
        return i;
    }

    int read16(EscPosEmulator printer) {
        int lo;
        int hi;

        lo = printer.input[printer.input_pointer + paramPos] & 0xFF;
        hi = printer.input[printer.input_pointer + paramPos + 1] & 0xFF;
        paramPos += 2;

        // Little-endian: low byte first, so the bytes 0x10 0x01 give 0x0110 = 272.
        return (hi << 8) + lo;
    }

    void setParamPos(int newParamPos) {
        this.paramPos = newParamPos;
    }


}
