package com.gt.fido.uafv1.core.AuthenticatorCommands;

/**
 * Register command fields, with their encoded sizes.
 */
public class CmdRegister {
    public byte   authenticator_index;      // 1 byte
    public short  attestation_type;         // 2 bytes
    public byte[] appid;                    // prefixed by 4 byte length
    public byte[] keyhandle_access_token;   // prefixed by 4 byte length
    public byte[] userverify_token;         // prefixed by 4 byte length
    /**
     * The byte array must include the trailing zero byte.
     */
    public byte[] username;                 // prefixed by 4 byte length, NULL TERMINATED!
    public byte[] final_challenge;          // prefixed by 4 byte length
}
