package com.lorvalia.rpclientsample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a message with an OK that closes it. It is an activity of its own, so it stays on screen
 * when the caller finishes right after showing it.
 */
public class AlertActivity extends AppCompatActivity {

    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static void show(Activity activity, String message) {
        Intent intent = new Intent(activity, AlertActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Started from the caller's activity, so the alert opens in the caller's task; the caller
        // may finish at once without closing it.
        activity.startActivity(intent);
    }

    public static void show(Activity activity, int resId) {
        // The text is resolved with the caller's resources before the activity starts.
        show(activity, activity.getString(resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        ((TextView) findViewById(R.id.txt_alert_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
    }

    public void btnOk_onClick(View view) {
        finish();
    }
}
