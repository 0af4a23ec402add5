/*
 * Plain data holder carrying only a four-byte integer status code.
 */
package com.gt.fido.uafv1.core.AuthenticatorCommands;

public class RespOpenSettings {
    public int status_code;   // 4 bytes
}
