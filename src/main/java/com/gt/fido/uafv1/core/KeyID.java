/*
 * Wraps a key ID string and checks its form.
 */
package com.gt.fido.uafv1.core;

public class KeyID {
    private String keyID;
    public KeyID(String keyID){
        this.keyID=keyID;
    }

    public String toString() {
        return keyID;
    }

    public String getValue(){
        return keyID;
    }

    /**
     * Valid means 32 to 2048 characters from the base64url alphabet without padding; null, empty
     * and the literal text "null" fail first.
     */
    public boolean isValid(){
        if(keyID==null || keyID.isEmpty()||keyID.equals("null")) return false;

        // len check
        if (keyID.length()<32 || keyID.length()>2048) return false;

        // alphabet check
        if (!keyID.matches("[A-Za-z0-9_-]*")) return false;

        return true;
    }

    public boolean equals(KeyID kid){
        return this.keyID.equals(kid.toString());
    }
}
