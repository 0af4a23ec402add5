package com.gt.fido.uafv1.core.metadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a PNG palette (plte): the r, g and b values of a colour, each 0 to 255.
 */
public class RGBPaletteEntry {
	private int r;
	private int g;
	private int b;

	private final String JK_r = "r";
	private final String JK_g = "g";
	private final String JK_b = "b";

	public RGBPaletteEntry(){

	}

	public RGBPaletteEntry parse(JSONObject obin){
		// A null object gives null, not an entry of zeros.
		if (obin == null) return null;
		// A missing or non-numeric key reads as 0; values are not checked against 0 to 255.
		r = obin.optInt(JK_r);
		g = obin.optInt(JK_g);
		b = obin.optInt(JK_b);
		return this;
	}

	public JSONObject getJSONObject(){
		try {
			JSONObject ob = new JSONObject();
			ob.put(JK_r, r);
			ob.put(JK_g, g);
			ob.put(JK_b, b);
			return ob;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
