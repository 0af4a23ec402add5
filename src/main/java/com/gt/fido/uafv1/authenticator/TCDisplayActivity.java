package com.gt.fido.uafv1.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.rpclientsdk.RPCode;

/**
 * Transaction confirmation display: shows the transaction text with confirm and cancel, and hands
 * the user's answer to tc_confirm_bg, which waits for it on the authentication's worker thread.
 */
public class TCDisplayActivity extends Activity {
    private static final String TAG = TCDisplayActivity.class.getSimpleName();
    public static final String EXTRA_TC_TEXT = "EXTRA_TC_TEXT";

    /**
     * Lock and result are static, shared between the waiting worker and whichever instance is on
     * screen, so only one confirmation can run at a time.
     */
    private static final Object mLock = new Object();
    private static Integer mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc_display);
        ((TextView) findViewById(R.id.tc_text)).setText(getIntent().getStringExtra(EXTRA_TC_TEXT));
    }

    public void btnConfirm_onClick(View view) {
        returnResult(RPCode.SUCC);
    }

    public void btnCancel_onClick(View view) {
        returnResult(RPCode.TCD_USER_CANCELED);
    }

    @Override
    public void onBackPressed() {
        returnResult(RPCode.TCD_USER_CANCELED);
    }

    private void returnResult(int status_code) {
        // The result is set and waiters are woken under the lock, so the worker sees the value
        // once wait returns.
        synchronized (mLock) {
            mResult = status_code;
            mLock.notifyAll();
        }
        finish();
    }

    /**
     * Shows the text and blocks the calling thread until the user answers, or until
     * TokenLoginActivity.LOGIN_TIME_OUT passes, which counts as a cancel. Not for the main thread.
     */
    public static int tc_confirm_bg(Context context, String text) {
        SdkLog.d(TAG, "tc_confirm_bg");
        synchronized (mLock) {
            // Cleared first, so an earlier answer is not taken for this one.
            mResult = null;
            Intent intent = new Intent(context, TCDisplayActivity.class);
            // NEW_TASK lets the screen start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TC_TEXT, text);
            // The screen starts while the lock is held, and its answer waits for that lock, so an
            // answer can't arrive before the wait begins.
            context.startActivity(intent);
            try {
                // wait also returns on timeout, interrupt or a spurious wakeup; a still-null
                // result then counts as a cancel.
                mLock.wait(TokenLoginActivity.LOGIN_TIME_OUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return (mResult != null) ? mResult : RPCode.TCD_USER_CANCELED;
        }
    }
}
