/*
 * Gives the ASM code static access to an Android Context, one private SharedPreferences file, a
 * lazily opened DbOp, toasts, notifications and a stored device id. The Context comes from
 * AppContext on first use and is kept; every other helper goes through getContext(). The
 * preference helpers log and return a default when no Context exists instead of failing. getDb()
 * and closeDB() share one DbOp field, so a closed database is reopened by the next getDb() call.
 */
package com.gt.fido.uafv1.asm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lorvalia.uafv1.client.R;
import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.client.AppContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AsmContext {
	/**
	 * These values are both the switch keys in showNotification and the ids passed to
	 * NotificationManager, so a new notification with the same id replaces the shown one.
	 */
	public static final int NOTIF_SCREEN_LOCK_NOT_SET = 801;
	public static final int NOTIF_FINGERLOGIN_NOTAVAIL = 802;
	public static final int NOTIF_SEVERE_ERROR = 990;
	public static final int NOTIF_WARNING = 991;
	public static final int NOTIF_CANNOT_INIT_PKCS11 = 992;

	private static Context mContext;

	private final static String TAG = AsmContext.class.getSimpleName();
	private final static String PREF_DEVICE_ID = "PREF_DEVICE_ID";
	private static final String PREF_FINGER_DIALOG_TITLE = "PREF_FINGER_DIALOG_TITLE";
	private static final String PREF_FINGER_DIALOG_CONTENT = "PREF_FINGER_DIALOG_CONTENT";

	private static DbOp mDb;

	public static Context getContext() {
		if(mContext == null){
			mContext = AppContext.getContext();
		}
		return mContext;
	}

	/**
	 * Toast.show needs a Looper thread, so the toast is posted to the main looper and callers may
	 * run on any thread; without a Context nothing is shown.
	 */
	public static void showToast(final String text, final int length){
		if(getContext() == null){ return; }
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), text, length).show();
			}
		});
	}
	public static void showToast(int stringId, int length){
		if(getContext() == null){ return; }
		String text = getContext().getString(stringId);
		showToast(text, length);
	}

	public static void showNotification(int notifId, String message) {
		if(getContext() == null){ return; }

		String title = "";
		String content ="";

		// The per-id string only prefixes the body: NOTIF_SEVERE_ERROR, NOTIF_WARNING and unlisted
		// ids add nothing, so NOTIF_WARNING with "disk full" shows exactly "disk full".
		switch(notifId) {
			case  NOTIF_SCREEN_LOCK_NOT_SET:
				title = mContext.getString(R.string.gtasm_notif_screen_lock_not_set);
				break;
			case NOTIF_FINGERLOGIN_NOTAVAIL:
				title =  mContext.getString(R.string.gtasm_notif_fingerlogin_na);
				break;
			case NOTIF_SEVERE_ERROR:
				break;
			case NOTIF_WARNING:
				break;
			case NOTIF_CANNOT_INIT_PKCS11:
				title =  mContext.getString(R.string.gtasm_notif_can_not_init_pkcs11);
				break;
		}
		content = title + message;

		NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The visible title is always the ASM name, whatever the id.
		title = mContext.getString(R.string.gtasm_name);
		Notification.Builder nb = new Notification.Builder(getContext())
				.setSmallIcon(R.drawable.fido_microsd)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setPriority(Notification.PRIORITY_MAX)
				.setStyle(new Notification.BigTextStyle().bigText(content));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			nb.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = NOTIF_CHANNEL_FIDOSDK;
			String description = NOTIF_CHANNEL_FIDOSDK;
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// Re-creating a channel with an existing id adds no second channel, so this runs on
			// every call; on API 26+ the builder must carry a channel id for the notification to
			// appear.
			NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_FIDOSDK, name, importance);
			notificationManager.createNotificationChannel(channel);

			nb.setChannelId(NOTIF_CHANNEL_FIDOSDK);
		}
		notificationManager.notify(notifId, nb.build());
	}

	/**
	 * Clears only the severe-error and PKCS11 notifications; screen-lock, finger-login and warning
	 * ones stay until cancelled by id or tapped.
	 */
	public static void cancelNotifications(){
		NotificationManager notificationManager = null;
		int[] notifIds = {NOTIF_SEVERE_ERROR, NOTIF_CANNOT_INIT_PKCS11};

		for(int id : notifIds){
			notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		}
	}
	public static void cancelNotification(int notifId){
		NotificationManager notificationManager = null;
		notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifId);
	}
	
	/**
	 * Local time with a 24-hour clock; a new formatter per call keeps the non-thread-safe
	 * SimpleDateFormat out of shared state.
	 */
	public static String getTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		return sdf.format(c.getTime());
	}
	
	/**
	 * The id is the lowercase MAC without colons (empty when the platform gives none), then "::",
	 * then the ANDROID_ID, since newer platforms give every app the same placeholder MAC and
	 * serial. A MAC of AA:BB:CC:DD:EE:FF gives "aabbccddeeff::" plus the ANDROID_ID. The result is
	 * stored so later reads return the same value.
	 */
	public static String generateDeviceId() {
		WifiManager wifiMan = (WifiManager)getContext()
			.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();
		macAddr = (macAddr == null) ? "" : macAddr.replace(":", "").toLowerCase();
		macAddr += "::";
		String re = macAddr + Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d(TAG, "genDeviceId() = " + re);
		savePreference(PREF_DEVICE_ID, re);
		return re;
	}
	
	/**
	 * Only the first call, or one after the entry is removed, reads hardware values; afterwards
	 * the stored string is returned, even if empty.
	 */
	public static String getDeviceId() {
		String re = null;
		re = getPreferenceString(PREF_DEVICE_ID);
		if (re == null) {
			re = generateDeviceId();
		}
		return re;
	}


	public static String getFingerDialogTitle(){
		return  getPreferenceString(PREF_FINGER_DIALOG_TITLE);
	}
	public static String getFingerDialogContent(){
		return  getPreferenceString(PREF_FINGER_DIALOG_CONTENT);
	}
	/**
	 * Storing null removes both keys, so both getters return null until new values are saved.
	 */
	public static void clearFingerDialogTitleContent(){
		savePreference(PREF_FINGER_DIALOG_TITLE, null);
		savePreference(PREF_FINGER_DIALOG_CONTENT, null);
	}

	private static final String PREF_TOKEN_TYPE = "PREF_TOKEN_TYPE";
	private static final String PREF_BIO_TYPE = "PREF_BIO_TYPE";

	private static final String NOTIF_CHANNEL_FIDOSDK = "Fido Authentication";
	public static SharedPreferences getSharedPreferences(){
		return getContext().getSharedPreferences("lorvalia_pref", Context.MODE_PRIVATE);
	}
	/**
	 * apply() updates the in-memory copy at once and writes to disk in the background, so a
	 * following read already sees the value; null deletes the key.
	 */
	public static void savePreference(String prefName, String value){
		if(getContext() == null){
			Log.e(TAG, "Application context is null");
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		if(value!=null){
			editor.putString(prefName, value).apply();
		}else{
			editor.remove(prefName).apply();
		}
	}
	public static void savePreference(String prefName, int value){
		if(getContext() == null){
			Log.e(TAG, "Application context is null");
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(prefName, value).apply();
	}

	/**
	 * Returns null for a missing key and for a missing Context; a key written as int cannot be
	 * read here, since SharedPreferences throws ClassCastException on a type mismatch.
	 */
	public static String getPreferenceString(String prefName){
		if(getContext() == null){
			Log.e(TAG, "Application context is null");
			return null;
		}
		return getSharedPreferences().getString(prefName, null);
	}
	public static int getPreferenceInt(String prefName, int defaultVal){
		if(getContext() == null){
			Log.e(TAG, "Application context is null");
			return defaultVal;
		}
		return getSharedPreferences().getInt(prefName, defaultVal);
	}

	/**
	 * Lazily opens one shared DbOp; after closeDB() clears the field the next call creates a fresh
	 * instance.
	 */
	public static DbOp getDb(){
		if(mDb == null){ mDb = new DbOp(AsmContext.getContext()); }
		return mDb;
	}
	public static void closeDB(){
		if(mDb != null){
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Fixed values, not read from the build; KHAccessToken mixes the application id into every
	 * token, so changing it changes all generated tokens.
	 */
	public static String getBuildConfigApplicationID(){
		return "com.lorvalia.uafv1.client";
	}

	public static String getBuildConfigVersionName(){
		return "3.7.05";
	}
}
