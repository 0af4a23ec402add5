/*
 * Parses and builds the JSON form of an authentication request made of an operation header, a
 * server challenge, a policy and optional transactions. Parsing from text hands off to the
 * JSONObject overload, which checks each part in turn. Any failure prints the stack trace and
 * returns null instead of throwing. getJSONObject turns the held parts back into JSON, and
 * toString renders that object, giving null when a required part is missing.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationRequest  {
    private final String JK_header = "header";
    private final String JK_challenge = "challenge";
    private final String JK_transaction = "transaction";
    private final String JK_policy = "policy";

    private OperationHeader header;
    private ServerChallenge challenge;
    private Transaction [] transaction;
    private Policy policy;

    public AuthenticationRequest() {
    }

    public AuthenticationRequest(OperationHeader header, ServerChallenge challenge, Transaction[] transaction, Policy policy) {
        this.header = header;
        this.challenge = challenge;
        this.transaction = transaction;
        this.policy = policy;
    }
    /**
     * Fills this instance and returns it, or returns null on any failure. Fields assigned before a
     * failing check keep their new values, so a null result can leave the instance half-filled.
     */
    public AuthenticationRequest parse(JSONObject json) {
        try {
            JSONObject jHeader = json.getJSONObject(JK_header);
            header = new OperationHeader().parse(jHeader);
            if (header == null) {
                throw new FidoException("null header");
            }
            // Only a header whose op is Operation.Auth is accepted; any other op fails here.
            if (header.getOp() != Operation.Auth) {
                throw new FidoException("header.op type not match: " + header.getOp());
            }
            String challengeStr = json.getString(JK_challenge);
            if (challengeStr == null || challengeStr.isEmpty()) {
                throw new FidoException("null challenge");
            }
            // Both length bounds are inclusive: a 7-character challenge is rejected, while 8 and
            // 64 characters pass.
            if (challengeStr.length() < 8 || challengeStr.length() > 64) {
                throw new FidoException("invalid challenge length: " + challengeStr.length());
            }

            challenge = new ServerChallenge(challengeStr);

            JSONObject jPolicy = json.getJSONObject(JK_policy);
            policy = new Policy().parse(jPolicy);

            if (policy == null) {
                throw new FidoException("null policy");
            }

            // The transaction key is optional. An absent or empty array leaves the field as it
            // was, which is null on a fresh instance, so getJSONObject then omits the key.
            JSONArray jTrans = json.optJSONArray(JK_transaction);
            if (jTrans != null && jTrans.length() > 0) {
                transaction = new Transaction[jTrans.length()];
                for (int i = 0; i < jTrans.length(); i++){
                    transaction[i] = new Transaction().parse(jTrans.getJSONObject(i));
                }
            }

            return this;
        } catch (JSONException | FidoException e) {

            e.printStackTrace();
            return null;
        }
    }
    public AuthenticationRequest parse(String json) {
        try {
            JSONObject joJSON = new JSONObject(json);
            return parse(joJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns null unless header, challenge and policy are all set; transaction is written only
     * when non-null.
     */
    public JSONObject getJSONObject() {
        if (header == null
                || challenge == null
                || policy == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put(JK_header, header.getJSONObject());
            jo.put(JK_challenge, challenge.toString());
            jo.put(JK_policy, policy.getJSONObject());

            if (transaction != null) {
                JSONArray arr = new JSONArray();
                for (Transaction transactionItem : transaction) {
                    arr.put(transactionItem.getJSONObject());
                }

                jo.put(JK_transaction, arr);
            }
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public String toString() {
        // A null from getJSONObject raises the NullPointerException caught here, so a missing part
        // becomes a null string.
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
    public OperationHeader getHeader() {
        return header;
    }
    public ServerChallenge getChallenge() {
        return challenge;
    }
    public Transaction[] getTransaction() {
        return transaction;
    }
    public Policy getPolicy() {
        return policy;
    }
}
