/*
 * Holds a challenge as text and as the bytes obtained by base64url-decoding it, along with a user
 * name, an expiry, a validity value and a type. setValue keeps the text and byte forms in step,
 * and the other setters return this so they can be chained.
 */
package com.gt.fido.uafv1.core;

public class ServerChallenge {

    private String challenge;
    private String userName;
    private long expire;
    private int valid;
    private String type;

    /**
     * This stays null after the no-argument constructor until setValue is called.
     */
    private byte[] bValue;

    public ServerChallenge() {
    }

    public ServerChallenge(String value) {
        setValue(value);
    }

    public String toString() {
        return challenge;
    }

    public String getValue() {
        return challenge;
    }

    public byte[] getBinValue() {
        return bValue;
    }

    public String getUserName() {
        return userName;
    }

    public long getExpire() {
        return expire;
    }

    public String getType() {
        return type;
    }

    /**
     * Both forms are set together here, so updating the challenge through any other path would
     * leave bValue out of step with challenge.
     */
    public ServerChallenge setValue(String value) {
        challenge = value;
        bValue = FidoUtil.base64decode_url(value);
        return this;
    }

    public ServerChallenge setUserName(String value) {
        userName = value;
        return this;
    }

    public ServerChallenge setExpire(long value) {
        expire = value;
        return this;
    }

    public ServerChallenge setValid(int value) {
        valid = value;
        return this;
    }

    public ServerChallenge setType(String value) {
        type = value;
        return this;
    }


    public ServerChallenge genNew(String origin, String userName) {
        return this;
    }

    public boolean isValid() {
        return false;
    }
}
