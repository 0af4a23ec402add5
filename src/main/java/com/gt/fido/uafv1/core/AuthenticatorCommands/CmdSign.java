package com.gt.fido.uafv1.core.AuthenticatorCommands;

import java.util.ArrayList;

/**
 * Sign command fields. Each key handle in the list is length-prefixed on its own.
 */
public class CmdSign {
    public byte authenticator_index;        // 1 byte
    public byte[] appid;                    // prefixed by 4 byte length
    public ArrayList<byte[]> keyhandles;    // list of prefixed by 4 byte length
    /**
     * UTF-8 JSON content shown for transaction confirmation.
     */
    public byte[] transaction_content;      // prefixed by 4 byte length. JSON
    public byte[] userverify_token;         // prefixed by 4 byte length
    public byte[] final_challenge;          // prefixed by 4 byte length
    public byte[] keyhandle_access_token;   // prefixed by 4 byte length
}
