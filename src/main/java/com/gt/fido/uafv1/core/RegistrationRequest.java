/*
 * Models a registration request made of an operation header, a server challenge, a username and a
 * policy. It reads and writes these as a JSON object. parse(JSONObject) fills the fields in order
 * and validates each one, stopping at the first failure. getJSONObject serializes the result only
 * when all four fields are set. toString depends on getJSONObject and yields null when that
 * returns null.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationRequest {
	private final String JK_header = "header";
	private final String JK_challenge = "challenge";
	private final String JK_userName = "username";
	private final String JK_policy = "policy";

	private OperationHeader header;
	private ServerChallenge challenge;
	private String username;
	private Policy policy;

	public RegistrationRequest() {
	}

	/**
	 * The challenge text is wrapped in a ServerChallenge, whose setValue also keeps a
	 * base64url-decoded byte form alongside the text.
	 */
	public RegistrationRequest(OperationHeader header, String challenge, String username, Policy policy) {
		this.header = header;
		this.challenge = new ServerChallenge(challenge);
		this.username = username;
		this.policy = policy;
	}


    /**
     * Checks run in a fixed order: header, challenge, username, policy. Fields set before a
     * failing check keep their new values even though null is returned.
     */
    public RegistrationRequest parse(JSONObject obj) {

        try {
            JSONObject header_obj = obj.getJSONObject(JK_header);
            header = new OperationHeader().parse(header_obj);
            // The nested header must parse, and its op must be Operation.Reg; any other operation
            // is rejected.
            if (header == null)
                throw new FidoException("null header");
            else if (header.getOp() != Operation.Reg)
                throw new FidoException("header.op type not match: " + header.getOp());

            String sChallenge = obj.getString(JK_challenge);
            // The challenge length is counted in characters and must be 8 to 64. For example, a
            // 7-character value fails, while 8 and 64 both pass.
            if (sChallenge == null || sChallenge.isEmpty())
                throw new FidoException("null challenge");
            else if (sChallenge.length() < 8 || sChallenge.length() > 64)
                throw new FidoException("invalid challenge length: " + sChallenge.length());

            challenge = new ServerChallenge(sChallenge);
            username = obj.getString(JK_userName);
            // The literal text "null" counts as missing. The 128 limit is on the bytes from
            // getBytes(), which uses the platform default charset, so multi-byte characters use up
            // the limit faster than ASCII does.
            if (username == null || username.isEmpty() || username.equals("null"))
                throw new FidoException("null username");
            else if(username.getBytes().length > 128)
                throw new FidoException("username too long");

            JSONObject policy_obj = obj.getJSONObject(JK_policy);
            policy = new Policy().parse(policy_obj);
            if (policy == null)
                throw new FidoException("null policy");

            return this;

        } catch (Exception e) {
            // Every exception lands here, including the FidoException thrown by the checks above.
            // Each one is turned into a printed trace and a null return.
            e.printStackTrace();
        }
        return null;
    }

	public RegistrationRequest parse(String str) {
		try {
			JSONObject obj = new JSONObject(str);
			return parse(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getJSONObject() {
		// A default-constructed instance that was never parsed fails this check and yields null.
		if (header == null || challenge == null || username == null || policy == null)
			return null;

		try {
			JSONObject obj = new JSONObject();
			obj.put(JK_header, header.getJSONObject());
			obj.put(JK_challenge, challenge.toString());
			obj.put(JK_userName, username);
			obj.put(JK_policy, policy.getJSONObject());
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return null;
	}

    public String toString() {
        try {
            // When getJSONObject returns null, the resulting NullPointerException is caught, and
            // null is returned instead of text.
            return getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

	public OperationHeader getHeader() {
		return header;
	}

	public ServerChallenge getChallenge() {
		return challenge;
	}

	public String getUsername() {
		return username;
	}

	public Policy getPolicy() {
		return policy;
	}

}
