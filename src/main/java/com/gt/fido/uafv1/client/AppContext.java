/*
 * Holds one process-wide application Context in a static field and builds on it: a private
 * SharedPreferences file for string and int values, and system notifications. setContext must run
 * before the other methods do anything useful. Until then showNotification returns silently, the
 * preference helpers log an error and return null or the given default, and getSharedPreferences
 * throws on the null context.
 */
package com.gt.fido.uafv1.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lorvalia.uafv1.client.R;

public class AppContext {
    private static final String TAG = AppContext.class.getSimpleName();

    private static Context mContext = null;

    /**
     * Only the first call takes effect; later calls are ignored even if they pass a different
     * context. The application context is stored rather than the argument, so the static field
     * never holds on to an activity.
     */
    public static void setContext(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
            Log.w(TAG, "AppContext.setContext(): new Context");
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static final String PREF_FILE_NAME= "lorvalia_pref";

    /**
     * Has no null check of its own, so calling it before setContext throws NullPointerException.
     */
    public static SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static final String PREF_FIDO_REGISTERED_INFO = "gt.fido.FIDO_REGISTERED_INFO";

    public static final int NOTIF_DEFAULT = 899;
    public static final int NOTIF_TRIAL_EXPIRED = 995;
    public static final int NOTIF_SEVERE_ERROR = 990;

    public static void showNotification(int type, String message) {
        if (mContext == null) {
            return;
        }
        int id = NOTIF_DEFAULT;
        String head = "";
        // Only NOTIF_TRIAL_EXPIRED changes the id and adds a heading. Any other type, including
        // NOTIF_SEVERE_ERROR, posts under NOTIF_DEFAULT with no heading, so each such notification
        // replaces the previous one with that id.
        switch (type) {
            case NOTIF_TRIAL_EXPIRED:
                id = NOTIF_TRIAL_EXPIRED;
                head = mContext.getString(R.string.trial_version_expired);
                break;
        }
        // The heading is joined to the message with no separator, so heading "A" and message "B"
        // give "AB".
        String text = head;
        text += message;
        String title = mContext.getString(R.string.sdk_name);

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.mipmap.gt_fido)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new Notification.BigTextStyle().bigText(text));
        // setVisibility exists only from API 21 (Lollipop), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }

    public static void savePreference(String key, String value) {
        if (mContext == null) {
            Log.e(TAG, "Application context is null"); return;
        }

        // A null value removes the key instead of storing it, so getPreferenceString afterwards
        // returns null as if the key was never set.
        if (value != null) {
            // apply() returns before the write reaches disk; the in-memory preferences are updated
            // at once.
            getSharedPreferences().edit().putString(key, value).apply();
        } else {
            getSharedPreferences().edit().remove(key).apply();
        }
    }

    public static void savePreference(String key, int value) {
        if (mContext == null) {
            Log.e(TAG, "Application context is null"); return;
        }
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public static String getPreferenceString(String key) {
        if (mContext== null) {
            Log.e(TAG, "Application context is null"); return null;
        }
        return getSharedPreferences().getString(key, null);
    }

    public static int getPreferenceInt(String key, int defValue) {
        if (mContext== null) {
            Log.e(TAG, "Application context is null"); return defValue;
        }
        return getSharedPreferences().getInt(key, defValue);
    }
}
