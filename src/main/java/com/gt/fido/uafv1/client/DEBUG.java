/*
 * Global mutable switches that other classes read at run time, for the facet check, the conformity
 * check, ASM handling and logging. Also holds a tracer that logs UAF and ASM messages to logcat
 * and can append them to a text file, plus hex-dump and newline helpers. The flags are plain
 * static non-final fields, so changing one changes every later check in the process.
 */
package com.gt.fido.uafv1.client;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DEBUG {
    public static boolean DEBUG = true;
    public static boolean DEREGISTER_ASM_CHECK = false;
    @Deprecated
    public static boolean ENABLE_SHOW_TITLE = false;

    public static boolean ENABLE_FACETID_CHECK = true;
    public static boolean ENABLE_CONFORMITY_CHECK = true;

    @Deprecated
    public static final boolean RELEASE_TO_OTHER = true;
    public static boolean OUTPUT_CONFORMANCE_TEXT = false;
    /**
     * writeln only appends to this file and never truncates it, so it grows from run to run.
     */
    public static final String FILE_PATH = "/sdcard/fido_conform.txt";

    /**
     * These prefixes are passed as the header to writeln, labelling each traced message by kind;
     * the same string also serves as the logcat tag.
     */
    public static final String REG_REQ = "RegReq:";
    public static final String REG_RESP = "RegResp:";
    public static final String AUTH_REQ = "AuthReq:";
    public static final String AUTH_RESP = "AuthResp:";

    public static final String DEREG_REQ = "DeregReq:";

    public static final String ASM_REGREQ = "AsmRegReq:";
    public static final String ASM_REGRESP = "AsmRegResp:";
    public static final String ASM_AUTHREQ = "AsmAuthReq:";
    public static final String ASM_AUTHRESP = "AsmAuthResp:";
    public static final String ASM_DEREGREQ = "AsmDeregReq:";

    public static final String ASM_GETREGSREQ = "AsmGetRegsReq:";
    public static final String ASM_GETREGSRESP = "AsmGetRegsResp:";

    public static final String ASM_OPENSETTINGSREQ = "AsmOpenSettingsReq:";
    public static final String ASM_OPENSETTINGSRESP = "AsmOpenSettingsResp:";

    public static final String ASM_GETINFOREQ = "AsmGetInfoReq:";
    public static final String ASM_GETINFORESP = "AsmGetInfoResp:";

    /**
     * Null messages are dropped. With OUTPUT_CONFORMANCE_TEXT on, each entry is a timestamp line,
     * then the header immediately followed by the message with every backslash removed, then a
     * blank line. For example, {"u":"a\/b"} is written as {"u":"a/b"}.
     */
    public static void writeln(String header, String msg) {
        if (msg == null) return;
        String cond = null;
        if (OUTPUT_CONFORMANCE_TEXT) {
            try {
                cond = msg.replace("\\", "");
                // Opens the file in append mode; try-with-resources closes and flushes the writer
                // even if a write fails.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(FILE_PATH, true))) {
                    String dt = getTimeStamp();
                    out.write(dt + "\n");
                    out.write(header+cond+"\n\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Logcat receives the original, unstripped message, tagged with the header.
        if (DEBUG) {
            if (cond == null) cond =msg.replace("\\", "");
            Log.d(header, msg);
        }
    }

    /**
     * Uses the device's default time zone at second precision, with the US locale so the digits
     * stay ASCII.
     */
    public static String getTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }

    static public String showBytes(byte[] buf) {
        return showBytes(null, 0, buf);
    }

    /**
     * Prints 16 bytes per line, each as two lowercase hex digits and a space, with "- " between
     * the 8th and 9th byte; negative bytes print as two digits, for example ff. Type 1 prefixes
     * each line with its line number and type 2 with its byte offset; any other type adds no
     * prefix. For 20 bytes, type 2 gives lines starting "0000: " and "0010: ", while type 1 gives
     * "0000: " and "0001: ".
     */
    static public String showBytes(String prompt, int type, byte[] buf) {
        // A null buffer returns "(null)\n" without the prompt.
        if (buf == null) return "(null)\n";

        StringBuilder sb = new StringBuilder((prompt != null) ? prompt : "");
        int len = buf.length;
        for (int i = 0; i < len; i ++) {
            // This also fires at index 0, so the dump always starts on a new line after the
            // prompt.
            if (i%16==0) {
                sb.append("\n");
                if (type == 1 ) {
                    sb.append(String.format("%04x: ", i/16));
                } else if (type == 2) {
                    sb.append(String.format("%04x: ", i));
                }
            } else if (i%8==0) {
                sb.append("- ");
            }
            sb.append(String.format("%02x ", buf[i]));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Loops because one replace pass leaves pairs behind: "\n\n\n" becomes "\n\n" on the first
     * pass and "\n" on the second. A null argument throws.
     */
    public static String removeExtraNewLine(String s) {
        while (s.contains("\n\n")) {
            s = s.replace("\n\n", "\n");
        }
        return s;
    }
}
