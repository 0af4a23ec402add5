/*
 * Holds a key identifier, which stays null until a caller assigns it.
 */
package com.gt.rpclientsdk;

public class FidoReturn {
    public String keyId=null;
}
