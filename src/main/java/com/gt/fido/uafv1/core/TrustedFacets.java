/*
 * Loads, parses and writes the trustedFacets JSON document, a list of TrustedFacet entries, each
 * tied to a version. loadTrustedFromServer_bg fetches the document over HTTP and runs parse, and
 * getVer10Facet then picks the entry for version 1.0. Empty or invalid input makes each step print
 * the error and return null.
 */
package com.gt.fido.uafv1.core;

import android.content.Context;

import com.gt.common.MyHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedFacets {
	private ArrayList<TrustedFacet> trustedFacets;

	private final String JK_trustedFacets = "trustedFacets";

	public TrustedFacets() {
	}


	//*** MUST be called in background thread ***
	public static TrustedFacets loadTrustedFromServer_bg(Context context, String trustedFacetURL) {
		try {
			StringBuilder sb = new StringBuilder();
			MyHttpClient mhr = new MyHttpClient(context);
			// Only HTTP 200 is accepted, and the body is collected in sb. Any other status, a
			// parse failure, or an exception from the client returns null.
			int code = mhr.doGet(trustedFacetURL, null, null, sb);
			if (code != 200)
				throw new FidoException("Can not load trustedFacets from server: " + code);

			TrustedFacets facets = (new TrustedFacets()).parse(sb.toString());
			if (facets == null)
				throw new FidoException("Inavalid format of TrustedFacets");

			return facets;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public TrustedFacets parse(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			return parse(jobj);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public TrustedFacets parse(JSONObject json) {
		try {
			// Entries that TrustedFacet.parse rejects are skipped, so one bad entry does not drop
			// the rest. An array element that is not an object fails the whole parse, and so does
			// having no valid entries.
			JSONArray jar = json.getJSONArray(JK_trustedFacets);
			if (jar != null) {
				trustedFacets = new ArrayList<TrustedFacet>();
				for (int i=0; i<jar.length(); i++) {
					JSONObject jobj = jar.getJSONObject(i);
					TrustedFacet tf = (new TrustedFacet()).parse(jobj);
					if (tf != null)
						trustedFacets.add(tf);
				}
			}
			if (trustedFacets == null || trustedFacets.size() == 0)
				throw new FidoException("Null or Empty trustedFacets");

			return this;

		} catch (JSONException | FidoException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getJSONObject() {
		try {
			// Refuses to write an empty list, just as parse rejects one.
			if (trustedFacets == null || trustedFacets.size() == 0)
				throw new FidoException("Null or Empty trustedFacets");

			JSONArray jar = new JSONArray();
			for (TrustedFacet tf : trustedFacets) {
				jar.put(tf.getJSONObject());
			}
			JSONObject jobj = new JSONObject();
			jobj.put(JK_trustedFacets, jar);

			return jobj;


		} catch (JSONException | FidoException e) {
			e.printStackTrace();
		}
		return null;
	}

	public TrustedFacet getVer10Facet() {
		// Returns the first entry whose version equals 1.0 under Version.equals. Returns null if
		// none matches or if no list has been parsed yet.
		Version ver10 = new Version(1, 0);
		try {
			for (TrustedFacet tf : trustedFacets) {
				if (tf.getVersion().equals(ver10))
					return tf;
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		try {
			// A null from getJSONObject throws here and becomes a null result.
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

}
