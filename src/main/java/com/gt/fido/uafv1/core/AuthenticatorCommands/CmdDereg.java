package com.gt.fido.uafv1.core.AuthenticatorCommands;

/**
 * Deregistration command fields. The length prefixes are added when the command is serialized.
 */
public class CmdDereg {
    public byte authenticator_index;
    public byte[] appid;        // prefixed by 4 byte length
    public byte[] keyid;        // prefixed by 4 byte length
    public byte[] keyhandle;    // prefixed by 4 byte length

    /**
     * Must match the token used for the register or sign command of the same key.
     */
    public byte[] keyhandle_access_token;   // from CMD_Register or CMD_Sign
}
