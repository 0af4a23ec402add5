/*
 * Shows a fixed account number with its NTD balance. The balance lives in the "account" preference
 * file and is read and written through static helpers that need no activity instance.
 */
package com.lorvalia.rpclientsample;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 帳戶畫面: the account and its NTD balance, kept in the app's preferences.
 */
public class AccountActivity extends AppCompatActivity {

    private static final String PREF_FILE = "account";
    private static final String PREF_NTD_DEPOSIT = "PREF_NTD_DEPOSIT";
    /**
     * Shown as the balance until saveNtdDeposit first stores a value.
     */
    private static final int START_NTD_DEPOSIT = 100000;
    final private String ACCOUNT = "0002994212005";

    public static int getNtdDeposit(Context context) {
        return getPrefs(context).getInt(PREF_NTD_DEPOSIT, START_NTD_DEPOSIT);
    }

    public static void saveNtdDeposit(Context context, int ntd) {
        // apply() writes to disk in the background, but getNtdDeposit sees the new value at once.
        getPrefs(context).edit().putInt(PREF_NTD_DEPOSIT, ntd).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle(getString(R.string.main_icon_account));

        TextView txtAccount = findViewById(R.id.txt_account);
        // %,d groups digits by the default locale, so the starting balance shows as 100,000 in an
        // English locale.
        txtAccount.setText(String.format("%s\n%s $%,d", ACCOUNT, getString(R.string.transfer_balance), getNtdDeposit(this)));
    }
}
