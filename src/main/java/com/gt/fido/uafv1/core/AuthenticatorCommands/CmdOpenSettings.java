/*
 * Plain data holder with one byte-array field and no behavior.
 */
package com.gt.fido.uafv1.core.AuthenticatorCommands;

public class CmdOpenSettings {
    public byte[] authenticator_index;  // 1 byte
}
