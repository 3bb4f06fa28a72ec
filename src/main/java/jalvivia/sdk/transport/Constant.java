/*
 * Groups the string keys for printer drivers, the COM_* names, the numeric protocol codes and the
 * numeric AIDL codes, plus two lookup helpers. getProtocolName turns a protocol code into a
 * readable label. getAidlDriversList returns labels whose list positions match the AIDL_* codes.
 */
package jalvivia.sdk.transport;

import java.util.ArrayList;

public class Constant {


    public static final String DRIVER_ESC_GENERAL = "esc_general";
    public static final String DRIVER_GSv0 = "esc_gs_v_0";
    public static final String DRIVER_CPCL = "cpcl_general";
    public static final String DRIVER_TSPL = "tspl_general";
    public static final String DRIVER_ZPL = "zpl_general";
    public static final String DRIVER_EPL = "epl_general";

    public static final String DRIVER_CAT_PRINTER = "cat_printer";
    public static final String DRIVER_PERIPAGE = "peripage";
    public static final String DRIVER_PAPERANG = "paperang";
    public static final String DRIVER_RAW_TRANSFER = "raw_transfer";

    /**
     * These string keys are separate from the integer AIDL_* codes further down; the two sets
     * share no values.
     */
    public static final String DRIVER_AIDL_WOYOU_IPOS = "DRIVER_AIDL_WOYOU_IPOS";
    public static final String DRIVER_AIDL_WOYOU_JIUIV5 = "DRIVER_AIDL_WOYOU_JIUIV5";
    public static final String DRIVER_AIDL_COM_IPOS = "DRIVER_AIDL_COM_IPOS";
    public static final String DRIVER_AIDL_ATOL10 = "DRIVER_AIDL_ATOL10";



    public static final String COM_Prolific = "Prolific";
    public static final String COM_Ftdi = "Ftdi";
    public static final String COM_CdcAcm = "CdcAcm";
    public static final String COM_Ch34 = "Ch34";
    public static final String COM_Cp21 = "Cp21";

    public static final int PROTOCOL_NOTSET = 0;
    public static final int PROTOCOL_BT = 1;
    public static final int PROTOCOL_LAN = 2;
    public static final int PROTOCOL_USB = 3;
    public static final int PROTOCOL_AIDL = 4; // Встроенные принтеры (POS терминалы)
    public static final int PROTOCOL_PRN = 5;
    public static final int PROTOCOL_BLE = 6;
    public static final int PROTOCOL_IMAGE = 7;
    public static final int PROTOCOL_COM = 8;


    /**
     * Возвращает полное название протокола
     *
     * @param protocol код протокола
     */
    public static String getProtocolName(int protocol){
        String name;
        // PROTOCOL_NOTSET, PROTOCOL_IMAGE and any unlisted value fall through to "Unknown", so
        // getProtocolName(7) returns "Unknown".
        switch (protocol){
            case PROTOCOL_BLE: name="Bluetooth Low Energy"; break;
            case PROTOCOL_BT: name="Bluetooth"; break;
            case PROTOCOL_USB: name="USB cable"; break;
            case PROTOCOL_COM: name="COM over USB"; break;
            case PROTOCOL_LAN: name="Network"; break;
            case PROTOCOL_AIDL: name="Integrated printer"; break;
            case PROTOCOL_PRN: name="Virtual printer"; break;
            default: name="Unknown";

        }
        return name;
    }

    /**
     * Codes 0 to 3 also serve as indexes into getAidlDriversList; for example, index 2 holds the
     * label for AIDL_WOYOU_JIUIV5.
     */
    public static final int AIDL_COM_IPOS = 0;
    public static final int AIDL_WOYOU_IPOS = 1;
    public static final int AIDL_WOYOU_JIUIV5 = 2;
    public static final int AIDL_ATOL10 = 3;

    public static ArrayList<String> getAidlDriversList(){
        // Builds a new list on every call, so a caller can change its copy without affecting later
        // calls.
        ArrayList<String> res = new ArrayList<>();
        res.add("com.iposprinter");
        res.add("woyou.iposprinter");
        res.add("woyou..jiuiv5");
        res.add("ru.atol v10");
        return res;
    }






}
