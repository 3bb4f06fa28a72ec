package jalvivia.sdk.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jalvivia.api.JalviviaPrintJob;
import jalvivia.api.command.CommandParcelable;
import jalvivia.api.command.JalviviaCommand;

public class JalviviaHelper {
    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static byte[] getBytes(String data) {
        return getBytesWithCp(data, "UTF-8");
    }

    public static byte[] getBytesWithCp(String data, String cp) {

        List<byte[]> l = new ArrayList<>();

        for (String s : data.split(";")) {
            s = s.trim();
            if ("ESC".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001b'});
            } else if ("SCH".equalsIgnoreCase(s) || "SOH".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0001'});
            } else if ("STX".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0002'});
            } else if ("ETX".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0003'});
            } else if ("EOT".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0004'});
            } else if ("ENQ".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0005'});
            } else if ("ACK".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0006'});
            } else if ("BEL".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0007'});
            } else if ("BS".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0008'});
            } else if ("HT".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0009'});
            } else if ("LF".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\n'});
            } else if ("VT".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u000B'});
            } else if ("CR".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\r'});
            } else if ("SO".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u000E'});
            } else if ("SI".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u000F'});
            } else if ("DLE".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0010'});
            } else if ("DC1".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0011'});
            } else if ("DC2".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0012'});
            } else if ("DC3".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0013'});
            } else if ("DC4".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0014'});
            } else if ("NAK".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0015'});
            } else if ("SYN".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0016'});
            } else if ("ETB".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0017'});
            } else if ("CAN".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0018'});
            } else if ("EM".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u0019'});
            } else if ("SUB".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001A'});
            } else if ("FS".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001C'});
            } else if ("GS".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001D'});
            } else if ("RS".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001E'});
            } else if ("US".equalsIgnoreCase(s)) {
                l.add(new byte[]{'\u001F'});
            } else if (s.length() == 2 && pregMatch("|^[0-9A-Fa-f]{2}$|", s)) {
                char charval1 = s.charAt(0);
                byte val1 = (byte) Character.digit(charval1, 16);
                charval1 = s.charAt(1);
                byte val2 = (byte) Character.digit(charval1, 16);
                byte byteval = (byte) ((val1 << 4) + val2);
                l.add(new byte[]{byteval});
            } else {
                try {
                    l.add(s.getBytes(cp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        int len = 0;

        for (byte[] t : l) {
            len += t.length;
        }

        byte[] fullCommand = new byte[len];
        int i = 0;

        for (byte[] t : l) {
            for (byte b : t) {
                fullCommand[i++] = b;
            }
        }

        return fullCommand;
    }

    private static boolean pregMatch(String pattern, String subject) {
        Matcher matcher = Pattern.compile(pattern).matcher(subject);
        return matcher.matches();
    }

    public static String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 2];
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytesToHexFormatted(byte[] bytes, int len) {
        char[] hexChars = new char[len * 3];
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static String bytesToHexWithAscii(byte[] bytes, int len) {
        char[] hexChars = new char[12 * 3 + 2];
        Arrays.fill(hexChars, ' ');
        hexChars[24] = '|'; // separator before the ascii part

        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_ARRAY[v >>> 4];
            hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];

            if (v > 31 && v < 127) {
                hexChars[j + 25] = (char) bytes[j];
            } else if (v == 27) {
                hexChars[j + 25] = (char) 0x2190;
            } else if (v == 28) {
                hexChars[j + 25] = (char) 0x221f;
            } else if (v == 29) {
                hexChars[j + 25] = (char) 0x2194;
            } else {
                hexChars[j + 25] = '.';
            }
        }

        return new String(hexChars);
    }

    // copies each file of the job into the cache and points its command at the copy
    public static JalviviaPrintJob prepareJob(JalviviaPrintJob job, Context ctx) throws IOException {
        ArrayList<JalviviaCommand> cmds = job.getCommands();

        Uri fileUri;

        for (JalviviaCommand command : cmds) {
            if (command instanceof CommandParcelable) {
                CommandParcelable cmdPrm = (CommandParcelable) command;

                fileUri = File.cacheUri(Uri.parse(cmdPrm.getParcelable()), ctx);

                if (fileUri == null) {
                    return null;
                }
                cmdPrm.setParcelable(fileUri.toString());
            }
        }

        job.setCommands(cmds);

        return job;
    }
}
