/*
 * Shows a biometric or device-lock login and lets a background thread block until it ends.
 * login_vSE_bg registers a result receiver, then, once the user is present, either starts the bio
 * prompt (API 28 and later) or launches this activity, which hosts a fingerprint or device-lock
 * fragment. The outcome comes back as a broadcast, for example from returnResult, to a receiver
 * that wakes the waiting thread through a shared lock. After the wait ends, the caller unregisters
 * both receivers and calls cancel_auth, which closes any UI still live through the static
 * mActivity reference.
 */
package com.gt.fido.uafv1.authenticator;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.crypto.BioType;
import com.gt.rpclientsdk.RPCode;

public class TokenLoginActivity extends FragmentActivity {
    public static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";
    public static final String BROADCAST_ACTION_LOGIN_RESULT = "gt.fido.uafv1.authenticator.BROADCAST_ACTION_LOGIN_RESULT";
    private static final String TAG = TokenLoginActivity.class.getSimpleName();
    public static final String EXTRA_CANCEL = "EXTRA_CANCEL_DEVICE_LOCK";
    public static final String EXTRA_FORCE_AUTH_TYPE = "EXTRA_FORCE_AUTH_TYPE";
    /**
     * Milliseconds passed to Object.wait, so 40000 is 40 seconds; when it runs out, login_vSE_bg
     * returns whatever code the result holds, which is BIO_USER_CANCELED if nothing arrived.
     */
    public static final long LOGIN_TIME_OUT = 40000;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, returnResult
     * and cancel_auth; it lets the static cancel path reach the fragment and finish the activity
     * from another thread.
     */
    private static TokenLoginActivity mActivity;

    private Fragment mLoginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SdkLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_login);
        mActivity = this;
        // Only the presence of the extra matters; a launch carrying any non-null EXTRA_CANCEL
        // finishes at once without adding a fragment.
        if (getIntent().getStringExtra(EXTRA_CANCEL) != null) {
            SdkLog.e(TAG, "CANCEL DEVICE LOCK");
            finish();
            return;
        }
        // Recreated, e.g. after a rotation: the fragment manager has restored the login fragment.
        if (savedInstanceState != null) {
            mLoginFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return;
        }
        BioType bioType = (BioType) getIntent().getSerializableExtra(EXTRA_FORCE_AUTH_TYPE);
        if (bioType == null) {
            bioType = BioType.FINGER;
        }
        // A missing forced type means fingerprint, and fingerprint becomes device lock whenever
        // the availability check returns anything but 0; for example, a forced FINGER on a device
        // whose check returns nonzero ends up showing the device-lock fragment.
        if (bioType == BioType.FINGER) {
            if (BioPromptWrapper.checkBioAvailCompat(this) != 0) {
                bioType = BioType.DEVICELOCK;
            }
        }

        switch (bioType) {
            case FINGER:
                mLoginFragment = FingerLoginFragment.newInstance(null);
                break;
            case DEVICELOCK:
                SdkLog.d(TAG, "bioType == DEVICELOCK");
                mLoginFragment = DeviceLockLoginFragment.newInstance();
                break;
            default:
                break;
        }
        // Reached only on a fresh creation, so a recreated activity keeps its restored fragment
        // instead of gaining a second one.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mLoginFragment).commit();
    }

    /**
     * Adds a device-lock fragment to the same container and repoints mLoginFragment, so a later
     * cancel_auth takes the device-lock branch.
     */
    public void fallbackToDeviceLock() {
        mLoginFragment = DeviceLockLoginFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mLoginFragment).commit();
    }

    @Override
    protected void onDestroy() {
        SdkLog.d(TAG, "onDestroy");
        super.onDestroy();
        mActivity = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkLog.w(TAG, "onNewIntent");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.d(TAG, "onActivityResult = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a user cancel and goes through the same broadcast path as a real result.
        returnResult(RPCode.BIO_USER_CANCELED);
    }

    /**
     * Delivers status_code both as the activity result and as a broadcast limited to this package
     * by setPackage, which is what wakes login_vSE_bg.
     */
    public void returnResult(int status_code) {
        setResult(status_code);

        Intent intent = new Intent(BROADCAST_ACTION_LOGIN_RESULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_LOGIN_RESULT, status_code);
        sendBroadcast(intent);

        // Clearing mActivity before finishing keeps a later cancel_auth from calling returnResult
        // on this instance a second time.
        mActivity = null;
        mLoginFragment = null;
        finish();
    }

    /**
     * Mutable holder so the anonymous receiver can write back into a local of login_vSE_bg;
     * received is set under waiting_lock and read under it before waiting.
     */
    private static class ResultContainer {
        int uaf_cmd_status_code;
        boolean received;
    }

    /**
     * Blocks the caller for up to LOGIN_TIME_OUT. Receivers registered without a handler run on
     * the main thread, so calling this from the main thread would keep the result from arriving
     * before the timeout.
     */
    public static int login_vSE_bg(Context context) {
        SdkLog.d(TAG, "FidoSDK: v3.7.05");

        /** 4.1 declaration */
        final ResultContainer result = new ResultContainer();
        result.uaf_cmd_status_code = RPCode.BIO_USER_CANCELED;
        final Object waiting_lock = new Object();  //上下鎖

        /** 4.2 registerReceiver */
        //由DeviceLockLoginFragment送出BROADCAST_ACTION_LOGIN_RESULT來停止等待
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields BIO_NULL_RESULT.
                result.uaf_cmd_status_code = intent.getIntExtra(EXTRA_LOGIN_RESULT, RPCode.BIO_NULL_RESULT);
                SdkLog.d(TAG, "resultReceiver.onReceive(), status_code = " + result.uaf_cmd_status_code);
                synchronized (waiting_lock) {
                    result.received = true;
                    waiting_lock.notifyAll();
                }
            }
        };
        // Registered as not exported, so only broadcasts sent from inside this app reach it.
        ContextCompat.registerReceiver(context, resultReceiver, new IntentFilter(BROADCAST_ACTION_LOGIN_RESULT),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        /** 4.3 bioPrompt */
        BioPromptWrapper bioPrompt = new BioPromptWrapper(context);

        /** 4.4 presentReceiver */
        BroadcastReceiver presentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SdkLog.d(TAG, "presentReceiver.onReceive");
                // API 28 and later use the bio prompt with no activity. Older versions launch this
                // activity as a new task, and single-top makes an instance already on top get
                // onNewIntent instead of a second copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    SdkLog.d(TAG, "Start BioPrompt");
                    bioPrompt.start();
                } else {
                    SdkLog.d(TAG, "Start TokenLoginActivity");
                    Intent loginIntent = new Intent(context, TokenLoginActivity.class);
                    //Intent.FLAG_ACTIVITY_NEW_TASK = 0x10000000
                    //Intent.FLAG_ACTIVITY_SINGLE_TOP = 0x20000000
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(loginIntent);
                }
            }
        };
        // ACTION_USER_PRESENT arrives when the keyguard is dismissed, so on a locked device login
        // starts only after unlock; the vibration just tells the user to unlock.
        context.registerReceiver(presentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        //check keyguard
        if (((KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300); //to vibrate 0.3 second
            }
        } else {
            // With no keyguard, the present receiver is called directly with a null intent, which
            // its body never reads.
            SdkLog.d(TAG, "Screen is not locked");
            // Directly start the login
            presentReceiver.onReceive(context, null);
        }

        /** 4.6 synchronized */
        synchronized (waiting_lock) {
            // A result broadcast that arrives during the wait ends it early. An interrupt is only
            // printed, and cleanup then runs with the code held at that moment.
            try {
                // A result broadcast that arrived before this point needs no wait.
                if (!result.received) waiting_lock.wait(LOGIN_TIME_OUT); // Max waiting time.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /** 4.7 unregisterReceiver */
        context.unregisterReceiver(resultReceiver);
        // Both receivers are removed before cancel_auth, so the BIO_USER_CANCELED broadcast that
        // cancel_auth may send cannot overwrite the result already recorded.
        context.unregisterReceiver(presentReceiver);

        // Runs after success too, to close any prompt or activity still showing.
        cancel_auth();

        SdkLog.v(TAG, "return status code = " + result.uaf_cmd_status_code);
        SdkLog.v(TAG, "OK=0, USER_CANCEL=20500/20511");

        return result.uaf_cmd_status_code;
    }

    /**
     * For a fingerprint login it also finishes the activity through returnResult; the device-lock
     * path relies on DeviceLockLoginFragment.cancel. BioPromptWrapper.cancel runs in every case
     * and covers the API 28+ prompt, which has no activity.
     */
    private static void cancel_auth() {
        // Reads the static field once, so a concurrent clear cannot null it between the check and
        // its use.
        TokenLoginActivity activity = mActivity;
        if (activity != null) {
            if (activity.mLoginFragment instanceof DeviceLockLoginFragment) {
                DeviceLockLoginFragment.cancel();
            } else {
                activity.returnResult(RPCode.BIO_USER_CANCELED);
                FingerLoginFragment.cancel();
            }
            mActivity = null;
        }

        BioPromptWrapper.cancel();
    }

    public static void cancel() {
        SdkLog.d(TAG, "TokenLoginActivity.cancel()");
        cancel_auth();
    }
}
