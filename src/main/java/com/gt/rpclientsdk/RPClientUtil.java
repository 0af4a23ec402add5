/*
 * Static helpers that keep SDK settings in one private SharedPreferences file: the UAF server URL,
 * the last logged-in user, the license server URL and code, and the fingerprint dialog text.
 * Getters fall back to string resources or null when nothing is saved. clearFidoRegisteredInfo
 * wipes registrations through RegInfoDBHandler, and the version getters report build information.
 */
package com.gt.rpclientsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvalia.uafv1.client.BuildConfig;
import com.lorvalia.uafv1.client.R;

import java.io.File;

public class RPClientUtil {
	
	private static final String PREF_LICENSE_SERVER_URL = "PREF_LICENSE_SERVER_URL";
	private static final String PREF_LICENSE_CODE = "PREF_LICENSE_CODE";
	
	/**
	 * These key strings are how saved values are looked up, so changing them orphans data already
	 * stored; these two lack the PREF_ prefix their constant names carry.
	 */
	private static final String PREF_UAF_SERVER_URL = "UAF_SERVER_URL";
	private static final String PREF_LAST_LOGIN_USER = "LAST_LOGIN_USER";
	private static final String PREF_TEMP_BIO_TYPE = "PREF_TEMP_BIO_TYPE";
	private static final String PREF_FINGER_DIALOG_TITLE = "PREF_FINGER_DIALOG_TITLE";
	private static final String PREF_FINGER_DIALOG_CONTENT = "PREF_FINGER_DIALOG_CONTENT";

	/**
	 * Every accessor here goes through this one file, opened in MODE_PRIVATE.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("lorvalia_pref", Context.MODE_PRIVATE);
	}
	
	public static void saveUAFServerURL(Context context, String uafServerURL) {
		getSharedPreferences(context).edit().putString(PREF_UAF_SERVER_URL, uafServerURL).apply();
	}
	
	public static String getUAFServerURL(Context context) {
		// An unsaved URL falls back to the UAF_SERVER_URL string resource on each call, and that
		// default is not written to preferences.
		return getSharedPreferences(context).getString(PREF_UAF_SERVER_URL, context.getString(R.string.UAF_SERVER_URL));
	}
	
	public static void saveLastLoginUser(Context context, String lastLoginUser) {
		getSharedPreferences(context).edit().putString(PREF_LAST_LOGIN_USER, lastLoginUser).apply();
	}
	
	public static String getLastLoginUser(Context context) {
		// Returns null when no user has been saved or after clearFidoRegisteredInfo.
		return getSharedPreferences(context).getString(PREF_LAST_LOGIN_USER, null);
	}
	
	public static void clearFidoRegisteredInfo(Context context) {
		// Just reset fido
		RegInfoDBHandler dbHandler = new RegInfoDBHandler(context);
		dbHandler.deleteRegisteredInfo();
		
		getSharedPreferences(context).edit().remove(PREF_LAST_LOGIN_USER).apply();
	}
	
	private static void dir(Context context) {
		File appRoot = context.getFilesDir().getParentFile();
		File[] files = appRoot.listFiles();
		for(File file : files) {
			File[] children = file.listFiles();
			for(File child : children) {
				Log.d("files:", child.getAbsolutePath());
			}
		}
	}
	
	public static void setLicenseInit(Context context, String licenseServerUrl, String licenseCode) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		// A null server URL writes the resource default into preferences, while a null license
		// code leaves any saved code untouched.
		if(licenseServerUrl==null){
			editor.putString(PREF_LICENSE_SERVER_URL, context.getString(R.string.LICENSE_SERVER_URL)).apply();
		}
		else{
			editor.putString(PREF_LICENSE_SERVER_URL, licenseServerUrl).apply();
		}
		if (licenseCode != null)
			editor.putString(PREF_LICENSE_CODE, licenseCode).apply();
	}
	
	public static String getLicenseServerUrl(Context context) {
		return getSharedPreferences(context).getString(PREF_LICENSE_SERVER_URL, context.getString(R.string.LICENSE_SERVER_URL));
	}
	
	public static String getLicenseCode(Context context) {
		return getSharedPreferences(context).getString(PREF_LICENSE_CODE, null);
	}
	
	public static void setFingerDialogText(Context context, String title, String content) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		// A null title or content removes the stored key rather than saving null.
		if (title == null)
			editor.remove(PREF_FINGER_DIALOG_TITLE).apply();
		else editor.putString(PREF_FINGER_DIALOG_TITLE, title).apply();
		
		if (content == null)
			editor.remove(PREF_FINGER_DIALOG_CONTENT).apply();
		else editor.putString(PREF_FINGER_DIALOG_CONTENT, content).apply();
	}
	
	public static int getFidoSdkVersionCode() {
		return BuildConfig.VERSION_CODE;
	}
	
	public static String getFidoSdkVersionName() {
		// The name is a fixed literal, so it does not follow BuildConfig the way the version code
		// does.
		return "3.7.05";
	}
}
