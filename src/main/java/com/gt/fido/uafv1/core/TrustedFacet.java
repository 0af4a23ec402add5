/*
 * Holds one trusted-facets entry: a Version and the list of facet ids allowed under it, read from
 * and written to JSON under the keys "version" and "ids". simpleAssert checks an id against that
 * list by exact string match.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedFacet {

	public TrustedFacet() {}
	public TrustedFacet(Version version, ArrayList<String> ids) {
		this.version = version;
		this.ids = ids;
	}

	private Version version;
	private final String JK_version = "version";
	public Version getVersion() {
		return version;
	}

	private ArrayList<String> ids;
	private final String JK_ids = "ids";
	public ArrayList<String> getIds() {
		return ids;
	}

	public TrustedFacet parse(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			return parse(jobj);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;	}
	/**
	 * The version object is required and must parse, and the ids array is required too; empty
	 * strings in it are dropped. Any failure returns null, but fields assigned before the failure
	 * keep their new values.
	 */
	public TrustedFacet parse(JSONObject jobj) {
		try {
			JSONObject job = jobj.getJSONObject(JK_version);
			version = (new Version()).parse(job);
			if (version == null)
				throw new FidoException("invalid version");

			JSONArray jar = jobj.getJSONArray(JK_ids);
			if (jar != null) {
				ids = new ArrayList<String>();
				for (int i=0; i<jar.length(); i++) {
					String s = jar.getString(i);
					if (s != null && !s.isEmpty()) ids.add(s);
				}
			}
			return this;

		} catch (JSONException | FidoException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both fields must be set; otherwise the error is printed and null is returned.
	 */
	public JSONObject getJSONObject() {
		try {
			JSONObject jobj = new JSONObject();

			if (version == null)
				throw new FidoException("null field: version");
			jobj.put(JK_version, version.getJSONObject());

			if (ids == null)
				throw new FidoException("null field: ids");
			JSONArray ja = new JSONArray();
			for (String s : ids) {
				ja.put(s);
			}
			jobj.put(JK_ids, ja);

			return jobj;

		} catch (JSONException | FidoException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		try {
			// A null from getJSONObject throws here, and the catch turns it into a null result.
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	// simple trusted facets assert
	public boolean simpleAssert(String appid) {
		// Compares appid with each id using case-sensitive equals. ids must be set first, by parse
		// or by the constructor.
		for (String s : ids) {
			if (s.equals(appid))
				return true;
		}
		return false;
	}
}
