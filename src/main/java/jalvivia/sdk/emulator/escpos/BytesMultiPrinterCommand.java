/*
 * Base for commands whose total byte count comes from the stream: get_length reads a length with
 * read16 at parameter position 3 (4 for the star form) and adds the fixed bytes. A positive value
 * given to set_length overrides that read. apply records the emulator and posts the stored
 * message, if one was given.
 */
package jalvivia.sdk.emulator.escpos;

class BytesMultiPrinterCommand extends PrinterCommand {
    private final String mes;
    EscPosEmulator escPosEmulator;
    private int length=-1;
    private boolean isStar=false;

    BytesMultiPrinterCommand(){
        mes=null;
        escPosEmulator=null;
    }

    BytesMultiPrinterCommand(EscPosEmulator tpe, String str){
        mes=str;
        escPosEmulator=tpe;
    }

    BytesMultiPrinterCommand(EscPosEmulator tpe, String str, boolean isStar){
        mes=str;
        escPosEmulator=tpe;
        this.isStar=isStar;
    }

    @Override
    public int get_length() {
        // A positive set_length value wins, so nothing is read from the stream.
        if(length>0){
            return length;
        }

        // With no emulator there is no stream to read, so 3 is reported.
        if (escPosEmulator==null) {
            return 3;
        }

        int skip=3;
        if(isStar){
            skip++;
        }
        setParamPos(skip );

        int len=read16(escPosEmulator);
        // Example: if read16 gives 10, the result is 15, or 16 for the star form.
        if(isStar){
            return len+6;
        }
        return len+5;

    }
    void set_length(int len){
        this.length=len;
    }

    @Override
    public void apply(EscPosEmulator tpe) {
        escPosEmulator =tpe;
        if (mes !=null) {
            tpe.commandMessage = mes;
        }
    }
}
