package com.gt.fido.uafv1.core.AuthenticatorCommands;

/**
 * Register result. The keyhandle is opaque to the client.
 */
public class RespRegister {
    public int    status_code;                  // 4 bytes
    public byte[] keyhandle;                    // prefixed by 4 byte length
    public byte[] authenticator_assertion;  // prefixed by 4 byte length
}
