/*
 * Holds a display's PNG characteristics and converts them between a JSON object and fields: two
 * long dimensions, five byte-sized header values and an optional palette of RGBPaletteEntry
 * objects. parse fills this instance and returns it, getJSONObject builds a new object from the
 * fields, and toString renders that object.
 */
package com.gt.fido.uafv1.core.metadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPNGCharacteristicsDescriptor {
	private long width;
	private long height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	private RGBPaletteEntry plte[];
	
	private final String JK_width = "width";
	private final String JK_height = "height";
	private final String JK_bitDepth = "bitDepth";
	private final String JK_colorType = "colorType";
	private final String JK_compression = "compression";
	private final String JK_filter = "filter";
	private final String JK_interlace = "interlace";
	private final String JK_plte = "plte";
	
	public DisplayPNGCharacteristicsDescriptor(){
		
	}
	
	/**
	 * Every key is optional: absent or non-numeric values become 0, so only a null argument
	 * returns null.
	 */
	public DisplayPNGCharacteristicsDescriptor parse(JSONObject obin){
		if (obin == null) return null;
		width = obin.optLong(JK_width);
		height = obin.optLong(JK_height);
		// Values are cast to byte, so 200 is stored as -56 and is written back as -56 by
		// getJSONObject.
		bitDepth = (byte) obin.optInt(JK_bitDepth);
		colorType = (byte) obin.optInt(JK_colorType);
		compression = (byte) obin.optInt(JK_compression);
		filter = (byte) obin.optInt(JK_filter);
		interlace = (byte) obin.optInt(JK_interlace);
		JSONArray arr = obin.optJSONArray(JK_plte);
		// An absent or empty plte array leaves plte as it was, which is null on a fresh instance,
		// and getJSONObject then omits the key.
		if (arr != null && arr.length() > 0){
			plte = new RGBPaletteEntry[arr.length()];
			for (int i=0; i<arr.length(); ++i)
				plte[i] = new RGBPaletteEntry().parse(arr.optJSONObject(i));
		}
		return this;
	}
	
	/**
	 * Only malformed JSON text makes this return null.
	 */
	public DisplayPNGCharacteristicsDescriptor parse(String ain){
		try {
			return parse(new JSONObject(ain));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONObject getJSONObject(){
		try {
			JSONObject ob = new JSONObject();
			ob.put(JK_width, width);
			ob.put(JK_height, height);
			ob.put(JK_bitDepth, bitDepth);
			ob.put(JK_colorType, colorType);
			ob.put(JK_compression, compression);
			ob.put(JK_filter, filter);
			ob.put(JK_interlace, interlace);
			if (plte != null){
				JSONArray arr = new JSONArray();
				for (RGBPaletteEntry ple: plte)
					arr.put(ple.getJSONObject());
				ob.put(JK_plte, arr);
			}
			return ob;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when getJSONObject fails, through the caught NullPointerException.
	 */
	@Override
	public String toString(){
		try{
			return getJSONObject().toString();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public long getWidth(){
		return width;
	}
	
	public long getHeight(){
		return height;
	}
	
	public byte getBitDepth(){
		return bitDepth;
	}
	
	public byte getColorType(){
		return colorType;
	}
	
	public byte getCompression(){
		return compression;
	}
	
	public byte getFilter(){
		return filter;
	}
	
	public byte getInterlace(){
		return interlace;
	}
}
