/*
 * Keeps the chosen AuthType in the "auth_type" preference file as the enum constant's name. The
 * dialog shows the current choice checked and writes the new one the moment an item is tapped.
 */
package com.lorvalia.rpclientsample;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user pick how to authenticate: FIDO (the default) or the BLE card. The choice is kept
 * in the app's preferences.
 */
public class AuthTypeDialog extends DialogFragment {

    public enum AuthType {
        FIDO, BLECARD
    }

    private static final String PREF_FILE = "auth_type";
    private static final String PREF_AUTH_TYPE = "PREF_AUTH_TYPE";

    public static AuthType getAuthType(Context context) {
        // valueOf throws if the stored name matches no constant.
        String name = getPrefs(context).getString(PREF_AUTH_TYPE, AuthType.FIDO.name());
        return AuthType.valueOf(name);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.auth_type_title);
        // The list position doubles as the enum ordinal, so the auth_types entries must stay in
        // the order FIDO, BLECARD.
        builder.setSingleChoiceItems(R.array.auth_types, getAuthType(context).ordinal(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the second row stores "BLECARD". There is no OK step, because the choice
                // is saved and the dialog closed on the tap.
                getPrefs(context).edit().putString(PREF_AUTH_TYPE, AuthType.values()[which].name()).apply();
                dialog.dismiss();
            }
        });
        // Cancel writes nothing, so the earlier choice stays.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        return builder.create();
    }
}
