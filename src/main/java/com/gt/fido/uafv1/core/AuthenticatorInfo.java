/*
 * Holds the description of one authenticator and converts it to and from JSON. Parsing is lenient:
 * most keys are read with opt calls, so missing numbers become 0, missing flags false and missing
 * strings empty. parse returns null only when a JSONException or NullPointerException escapes,
 * such as from a malformed array entry. Serialization writes the scalar fields every time, and
 * writes the array, aaid and text fields only when they are non-null. The fields are public and
 * also exposed by getters, so callers can fill an instance directly before calling getJSONObject.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.core.metadata.DisplayPNGCharacteristicsDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorInfo {

	/**
	 * These JSON key names are shared by parse and getJSONObject, so renaming one changes both the
	 * accepted input and the written output.
	 */
	private final String JK_authenticatorIndex = "authenticatorIndex";
	private final String JK_asmVersions = "asmVersions";
	private final String JK_isUserEnrolled = "isUserEnrolled";
	private final String JK_hasSettings = "hasSettings";
	private final String JK_aaid = "aaid";
	private final String JK_assertionScheme = "assertionScheme";
	private final String JK_authenticationAlgorithm = "authenticationAlgorithm";
	private final String JK_attestationTypes = "attestationTypes";
	private final String JK_userVerification = "userVerification";
	private final String JK_keyProtection = "keyProtection";
	private final String JK_matcherProtection = "matcherProtection";
	private final String JK_attachmentHint = "attachmentHint";
	private final String JK_isSecondFactorOnly = "isSecondFactorOnly";
	private final String JK_isRoamingAuthenticator = "isRoamingAuthenticator";
	private final String JK_supportedExtensionIDs = "supportedExtensionIDs";
	private final String JK_tcDisplay = "tcDisplay";
	private final String JK_tcDisplayContentType = "tcDisplayContentType";
	private final String JK_tcDisplayPNGCharacteristics = "tcDisplayPNGCharacteristics";
	private final String JK_title = "title";
	private final String JK_description = "description";
	private final String JK_icon = "icon";

	public int authenticatorIndex;
	public Version[] asmVersions;
	public boolean isUserEnrolled;
	public boolean hasSettings;
	public AAID aaid;
	public String assertionScheme;
	public int authenticationAlgorithm;
	public short attestationTypes[];
	/**
	 * Numeric codes are stored as read. Only the short fields are narrowed at parse time; the int
	 * fields keep the full JSON int.
	 */
	public int userVerification;
	public short keyProtection;
	public short matcherProtection;
	public int attachmentHint;
	public boolean isSecondFactorOnly;
	public boolean isRoamingAuthenticator;
	public String supportedExtensionIDs[];
	public short tcDisplay;
	public String tcDisplayContentType;
	public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics[];

	public String title;
	public String description;
	public String icon;

	public AuthenticatorInfo() {
	}

	/**
	 * Invalid JSON text returns null silently, with no stack trace, as the JSONObject overload
	 * also does.
	 */
	public AuthenticatorInfo parse(String strJson) {
		try {
			JSONObject json = new JSONObject(strJson);
			return parse(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Reads every field from the object and returns this. A JSONException or NullPointerException
	 * anywhere returns null, and fields already assigned keep their new values.
	 */
	public AuthenticatorInfo parse(JSONObject jo) {
		try {
			authenticatorIndex = jo.optInt(JK_authenticatorIndex, 0);

            // An absent or empty asmVersions array leaves the field untouched, which is null on a
            // fresh instance. Each entry is parsed through Version and stored as returned.
            JSONArray jAsmVersions = jo.optJSONArray(JK_asmVersions);
			if (jAsmVersions != null && jAsmVersions.length() > 0) {
				asmVersions = new Version[jAsmVersions.length()];
				for (int i = 0; i < jAsmVersions.length(); i++){
					asmVersions[i] = new Version().parse(jAsmVersions.getJSONObject(i));
				}
			}

			isUserEnrolled = jo.optBoolean(JK_isUserEnrolled);
			hasSettings = jo.optBoolean(JK_hasSettings);
			// aaid stays null when the key is absent, and getJSONObject then leaves it out.
			if (jo.has(JK_aaid))
			    aaid = new AAID(jo.getString(JK_aaid));
			// optString yields an empty string for a missing key. After parse, assertionScheme,
			// tcDisplayContentType, title, description and icon are therefore never null and are
			// always written back out.
			assertionScheme = jo.optString(JK_assertionScheme);
			authenticationAlgorithm = jo.optInt(JK_authenticationAlgorithm, 0);

			JSONArray jAttestationTypes = jo.optJSONArray(JK_attestationTypes);
			if (jAttestationTypes != null && jAttestationTypes.length() > 0) {
				attestationTypes = new short[jAttestationTypes.length()];
				for (int i = 0; i < jAttestationTypes.length(); i++){
					// The narrowing cast keeps only the low 16 bits: 70000 becomes 4464 (70000 -
					// 65536), and 40000 becomes -25536.
					attestationTypes[i] = (short) jAttestationTypes.getInt(i);
				}
			}

			userVerification = jo.optInt(JK_userVerification);
			// The same 16-bit narrowing applies to keyProtection, matcherProtection and tcDisplay.
			keyProtection = (short) jo.optInt(JK_keyProtection);
			matcherProtection = (short) jo.optInt(JK_matcherProtection);
			attachmentHint = jo.optInt(JK_attachmentHint);
			isSecondFactorOnly = jo.optBoolean(JK_isSecondFactorOnly);
			isRoamingAuthenticator = jo.optBoolean(JK_isRoamingAuthenticator);

			JSONArray jSupportedExtensionIDs = jo.optJSONArray(JK_supportedExtensionIDs);
			if (jSupportedExtensionIDs != null && jSupportedExtensionIDs.length() > 0) {
				supportedExtensionIDs = new String[jSupportedExtensionIDs.length()];
				for (int i = 0; i < jSupportedExtensionIDs.length(); i++){
					supportedExtensionIDs[i] = jSupportedExtensionIDs.getString(i);
				}
			} else {
				// Unlike the other arrays, a missing supportedExtensionIDs becomes an empty array,
				// so a parsed instance always writes this key, as [] when it was absent.
				supportedExtensionIDs = new String[0];
			}
			tcDisplay = (short) jo.optInt(JK_tcDisplay);
			tcDisplayContentType = jo.optString(JK_tcDisplayContentType);

			// Descriptors are parsed entry by entry. A non-object entry makes getJSONObject throw
			// JSONException, so the whole parse returns null.
			JSONArray jtcDisplayPNGCharacteristics = jo.optJSONArray(JK_tcDisplayPNGCharacteristics);
			if (jtcDisplayPNGCharacteristics != null && jtcDisplayPNGCharacteristics.length() > 0) {
				tcDisplayPNGCharacteristics = new DisplayPNGCharacteristicsDescriptor[jtcDisplayPNGCharacteristics.length()];
				for (int i = 0; i < jtcDisplayPNGCharacteristics.length(); i++){
					tcDisplayPNGCharacteristics[i] = new DisplayPNGCharacteristicsDescriptor().parse(jtcDisplayPNGCharacteristics.getJSONObject(i));
				}
			}

			title = jo.optString(JK_title);
			description = jo.optString(JK_description);
			icon = jo.optString(JK_icon);
			return this;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}
	/**
	 * asmVersions, aaid, attestationTypes and the text fields are written only when non-null, so
	 * an instance parsed from JSON lacking those keys leaves them out.
	 */
	public JSONObject getJSONObject() {
		try {
			JSONObject jo = new JSONObject();
			jo.put(JK_authenticatorIndex, authenticatorIndex);

			if (asmVersions != null) {
				JSONArray arr = new JSONArray();
				for (Version version : asmVersions) {
					arr.put(version.getJSONObject());
				}
				jo.put(JK_asmVersions, arr);
			}

			jo.put(JK_isUserEnrolled, isUserEnrolled);
			jo.put(JK_hasSettings, hasSettings);
			if (aaid != null) {
				jo.put(JK_aaid, aaid.toString());
			}
			// org.json drops a key whose put value is null, so a null assertionScheme on a
			// directly filled instance is simply absent from the output.
			jo.put(JK_assertionScheme, assertionScheme);
			jo.put(JK_authenticationAlgorithm, authenticationAlgorithm);

			if (attestationTypes != null) {
				JSONArray arr = new JSONArray();
				for (short attestationType : attestationTypes) {
					arr.put(attestationType);
				}
				jo.put(JK_attestationTypes, arr);
			}

			jo.put(JK_userVerification, userVerification);
			jo.put(JK_keyProtection, keyProtection);
			jo.put(JK_matcherProtection, matcherProtection);
			jo.put(JK_attachmentHint, attachmentHint);
			jo.put(JK_isSecondFactorOnly, isSecondFactorOnly);
			jo.put(JK_isRoamingAuthenticator, isRoamingAuthenticator);

			{
				// This block has no null check. An instance filled by hand must set
				// supportedExtensionIDs before calling, because the loop dereferences it and only
				// JSONException is caught here.
				JSONArray arr = new JSONArray();
				for (String supportedExtensionID : supportedExtensionIDs) {
					arr.put(supportedExtensionID);
				}
				jo.put(JK_supportedExtensionIDs, arr);
			}

			jo.put(JK_tcDisplay, tcDisplay);

			// tcDisplayContentType and the three text fields are skipped only when null, which
			// happens only when an instance is filled directly rather than parsed.
			if (tcDisplayContentType != null) {
				jo.put(JK_tcDisplayContentType, tcDisplayContentType);
			}

			if (tcDisplayPNGCharacteristics != null) {
				JSONArray arr = new JSONArray();
				for (DisplayPNGCharacteristicsDescriptor tcDesc : tcDisplayPNGCharacteristics) {
					arr.put(tcDesc.getJSONObject());
				}
				jo.put(JK_tcDisplayPNGCharacteristics, arr);
			}
			if(title != null){
				jo.put(JK_title, title);
			}
			if (description != null) {
				jo.put(JK_description, description);
			}
			if (icon != null) {
				jo.put(JK_icon, icon);
			}
			return jo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public String toString() {
		try {
			// getJSONObject returns null only after a JSONException; the caught
			// NullPointerException turns that into a null string.
			return this.getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getAuthenticatorIndex() {
		return authenticatorIndex;
	}
	public Version[] getAsmVersions() {
		return asmVersions;
	}
	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}
	public boolean isHasSettings() {
		return hasSettings;
	}
	public AAID getAaid() {
		return aaid;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public int getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public short[] getAttestationTypes() {
		return attestationTypes;
	}
	public int getUserVerification() {
		return userVerification;
	}
	public short getKeyProtection() {
		return keyProtection;
	}
	public short getMatcherProtection() {
		return matcherProtection;
	}
	public int getAttachmentHint() {
		return attachmentHint;
	}
	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}
	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}
	public short getTcDisplay() {
		return tcDisplay;
	}
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public String getIcon() {
		return icon;
	}
}
