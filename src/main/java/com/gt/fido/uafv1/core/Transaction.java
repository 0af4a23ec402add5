/*
 * Reads and writes a transaction's content as JSON: a content type, the content string and, for
 * PNG content, display characteristics. Failures print the error and return null.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.core.metadata.DisplayPNGCharacteristicsDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
	public String contentType; // "text/plain" or "image/png"
	private final String JK_contentType = "contentType";
	public String content;
	private final String JK_content = "content";
	public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	private final String JK_tcDisplayPNGCharacteristics = "tcDisplayPNGCharacteristics";

	public Transaction() {
	}
	public Transaction(String contentType, String content, DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.contentType = contentType;
		this.content = content;
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public Transaction parse(JSONObject jobj) {
		try {
			contentType = jobj.getString(JK_contentType);
			// Only these two types are accepted. Any other is thrown as a JSONException, which
			// lands in the same catch, so parse returns null.
			if (!contentType.equals("text/plain") && !contentType.equals("image/png"))
				throw new JSONException("unknow contentType: " + contentType);
			content = jobj.getString(JK_content);
			// The characteristics object is required for image/png, and a missing one fails the
			// parse. For text/plain it is not read, so the field keeps any earlier value.
			if (contentType.equals("image/png")) {
				JSONObject jdpc = jobj.getJSONObject(JK_tcDisplayPNGCharacteristics);
				tcDisplayPNGCharacteristics = (new DisplayPNGCharacteristicsDescriptor()).parse(jdpc);
			}
			return this;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getJSONObject() {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put(JK_contentType, contentType);
			jobj.put(JK_content, content);
			// The characteristics are written whenever they are set, whatever the contentType.
			if (tcDisplayPNGCharacteristics != null)
				jobj.put(JK_tcDisplayPNGCharacteristics, tcDisplayPNGCharacteristics.getJSONObject());
			return jobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
