/*
 * Response data holder; the constructor creates the username and keyhandle list empty, so callers
 * can add pairs without a null check.
 */
package com.gt.fido.uafv1.core.AuthenticatorCommands;

import java.util.ArrayList;

public class RespSign {
    public int    status_code;                  // 4 bytes
    public byte[] authenticator_assertion;      // prefixed by 4 byte length
    public ArrayList<USERNAME_AND_KEYHANDLE> username_and_keyhandle;

    public static class USERNAME_AND_KEYHANDLE{
        public byte[] username;
        public byte[] keyhandle;
    }

    public RespSign(){
        username_and_keyhandle = new ArrayList<>();
    }
}
