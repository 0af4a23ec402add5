/*
 * Static helpers for debug output: a local-time timestamp string, a hex dump of a byte array, and
 * converters between hex text and bytes, where the colon-separated output of bytesToHex parses
 * back through hexToBytes.
 */
package com.gt.blecard.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Util {

    public static String getTimeStamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(Calendar.getInstance().getTime());
    }

    public static String showBytes(byte[] data) {
        return showBytes(null, 0, data);
    }

    public static String showBytes(String prepend, int addr, byte[] data) {
        if(data == null) {
            return "(null)";
        }
        if(prepend == null) {
            prepend = "";
        }
        int length = data.length;
        // The prefix comes first and is followed by a newline, because index 0 always starts a new
        // row.
        StringBuilder sb = new StringBuilder(prepend);
        for (int i = 0; i < length; i++) {
            // Rows hold 16 bytes and a "- " splits each row after 8, so 20 bytes print as 8, dash,
            // 8, then a row of 4. A nonzero addr only turns on the offset column, and that column
            // shows the byte index, never addr itself.
            if ((i % 16) == 0) {
                sb.append("\n");
                if (addr != 0)
                    sb.append(String.format("%04x: ", i));
            } else if ((i % 8) == 0) {
                sb.append("- ");
            }
            sb.append(String.format("%02x ", data[i]));
        }
        sb.append("\n");
        return sb.toString();
    }

    public static byte[] hexToBytes(String str) {
        if(str == null) {
            return new byte[0];
        }
        // Colons, hyphens and whitespace are stripped and an odd length gets a leading zero, so
        // "A:BC" becomes "0ABC" and yields {0x0A, 0xBC}.
        String hexstr = str.replaceAll("[:\\-\\s]", "");
        if(hexstr.length() %2 != 0 ) {
            hexstr = "0" + hexstr;
        }
        int startIndex = 0;
        int length = hexstr.length();
        byte[] b = new byte[(length - startIndex) / 2];
        for (int i = startIndex; i < length; i+=2) {
            b[(i - startIndex) / 2] = (byte) ((Character.digit(hexstr.charAt(i), 16) << 4) + Character.digit(hexstr.charAt(i + 1), 16));
        }
        return b;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        // Each byte becomes two uppercase digits, so {0x0A, 0xBC} gives "0A:BC".
        StringBuilder buffer = new StringBuilder();
        for (int j = 0; j < data.length; j++) {
            if (j > 0)
                buffer.append(":");  // 16进制 数据分隔符
            buffer.append(String.format("%02X", data[j]));
        }
        return buffer.toString();
    }

}
