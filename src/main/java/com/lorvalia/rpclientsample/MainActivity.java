/*
 * Runs the post-login home screen: it rolls a set of advertisement images, starts registration
 * either through the BLECard manager or through RPClient for the last logged-in user, deregisters
 * the first registered FIDO entry from the menu, and asks for confirmation before the back key
 * closes the screen. The ad cycle is a loop between AdvertisementHandler and AdRollingListener:
 * each handler message starts a slide-out animation, and the end of that animation swaps the
 * image, schedules the next message and starts a slide-in. RPClient results come back through
 * RegCallback and DeregCallback, and RegCallback restores the UI state that the register click
 * changed.
 */
package com.lorvalia.rpclientsample;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gt.blecard.sdk.BLECardManager;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientCallback;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;
import com.gt.rpclientsdk.StandardServerConnector;

import java.util.ArrayList;

/**
 * 登入後的主畫面: 廣告輪播, FIDO/BLECard 註冊, menu 裡的 FIDO 註銷.
 */
public class MainActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Confirmation shown when the back key is pressed; only the positive button closes the host
     * activity, and the negative one needs no code because AlertDialog dismisses itself on a
     * button click.
     */
    public static class LogoutConfirmDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String msg = getActivity().getString(R.string.main_confirm_logout);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);

            builder.setPositiveButton(R.string.dialog_logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });

            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing, because the dialog will be closed automatically.
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private MainActivity mActivity;

    private RPClient mRPClient;
    private String mCurrentUser;    // set by prefs

    private ProgressBar progressBar;    // FIDO register progress bar
    private ImageView btnRegister;

    private SharedPreferences mPrefs;

    /**
     * Drives the ad rotation; every message uses what=0 so that onDestroy can cancel all pending
     * ones with a single removeMessages call.
     */
    private AdvertisementHandler mHandler;
    private ImageView imgAd;
    /**
     * Images are cycled in array order; mAdIndex wraps to 0 once it passes the last entry, so the
     * number of images can change without touching the rolling code.
     */
    private int[] mAdResource = new int[]{
            R.drawable.ad01, R.drawable.ad02, R.drawable.ad03, R.drawable.ad04, R.drawable.ad05,
            R.drawable.ad06, R.drawable.ad07, R.drawable.ad08, R.drawable.ad09, R.drawable.ad10};
    /**
     * Index of the next image to show, advanced after each swap in AdRollingListener.
     */
    private int mAdIndex;
    private final int AD_ROOLING_SPEED = 10000; // 10s

    private final int FINGER_REQUEST = 3001;
    private final int FACE_REQUEST = 3002;

    //================================================================================
    // Activity overrides
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;

        mPrefs = getPreferences(Context.MODE_PRIVATE);

        setTitle(LoginActivity.getTitle(this));    // set the app title
        // The user saved by LoginActivity on a successful login; FIDO registration is done for
        // this name.
        mCurrentUser = RPClientUtil.getLastLoginUser(mActivity);

        mRPClient = new RPClient(this);
        StandardServerConnector conn = new StandardServerConnector(this);
        mRPClient.setServerConnector(conn);

        // init GUI components
        btnRegister = findViewById(R.id.btn_fido_register);
        progressBar = findViewById(R.id.progressBar2);
        imgAd = findViewById(R.id.img_ad);

        // to roll for ads
        imgAd.setImageResource(mAdResource[0]);
        mHandler = new AdvertisementHandler();
        mAdIndex = 0;
        // The first tick comes after AD_ROOLING_SPEED / 100, that is 100 ms, so rolling starts
        // almost at once; later ticks use the full 10000 ms. Because mAdIndex is 0, the first swap
        // shows ad01 again, and ad02 follows about ten seconds later.
        mHandler.sendEmptyMessageDelayed(0, AD_ROOLING_SPEED / 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped so no delayed message starts an animation after the activity
        // is gone.
        mHandler.removeMessages(0);
        mHandler = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    //================================================================================
    // Button events
    //================================================================================

    public void btnAccount_onClick(View view) {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    public void btnTransfer_onClick(View view) {
        Intent intent = new Intent(this, TransferActivity.class);
        startActivity(intent);
    }

    public void btnPayment_onClick(View view) {
        Toast.makeText(mActivity, R.string.toast_button_no_function, Toast.LENGTH_SHORT).show();
    }

    public void btnInquiry_onClick(View view) {
        Toast.makeText(mActivity, R.string.toast_button_no_function, Toast.LENGTH_SHORT).show();
    }

    public void btnInvestment_onClick(View view) {
        Toast.makeText(mActivity, R.string.toast_button_no_function, Toast.LENGTH_SHORT).show();
    }


    /**
     * Second half of a rolling step, attached to the slide-out animation; only the end event does
     * any work.
     */
    class AdRollingListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Wraps the index back to the first image: after ad10 is shown mAdIndex is 10, equal
            // to the array length, so the next step shows ad01.
            if (mAdIndex >= mAdResource.length || mAdIndex < 0) {
                mAdIndex = 0;
            }
            imgAd.setImageResource(mAdResource[mAdIndex]);
            mAdIndex++;

            // Scheduling the next tick here, after the swap, means the 10 s period counts from the
            // end of each slide-out rather than from the previous message.
            mHandler.sendEmptyMessageDelayed(0, AD_ROOLING_SPEED);

            Animation roll_right_in = AnimationUtils.loadAnimation(mActivity, R.anim.rolling_right_in);
            imgAd.startAnimation(roll_right_in);
        }
    }

    /**
     * First half of a rolling step: each message slides the current image out and the listener
     * does the rest, so one message produces one image change.
     */
    private class AdvertisementHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rolling_right_out);
            animation.setAnimationListener(new AdRollingListener());
            imgAd.startAnimation(animation);
        }
    }

    public void btnFidoRegister_onClick(View view) {

        AuthTypeDialog.AuthType authType = AuthTypeDialog.getAuthType(mActivity);
        // With BLECard chosen, registration is handed to the BLECard manager with no callback, so
        // the progress bar and button stay as they are.
        if (AuthTypeDialog.AuthType.BLECARD == authType) {
            BLECardManager.getInstance(mActivity).startRegActivity(null);
        } else {
            // The button stays disabled until RegCallback runs, which keeps a second registration
            // from starting while one is pending.
            btnRegister.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            RPClientUtil.getUAFServerURL(mActivity);

            mRPClient.register(mCurrentUser, new RegCallback());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity is not finished before the user
        // confirms in LogoutConfirmDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment df = new LogoutConfirmDialog();
            df.show(fm, "");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //================================================================================
    // Menu events
    //================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden every time the menu is prepared, so the unit test item does not appear in the
        // menu.
        menu.findItem(R.id.menu_unit_test).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each id check is a separate if, and every path still passes the item on to super.
        if (id == R.id.menu_bio_types) {
            // 選擇認證類型
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment df = new AuthTypeDialog();
            df.show(fm, "");
        }
        if (id == R.id.menu_fido_deregister) {
            // Only the first registered entry is deregistered, the same entry LoginActivity takes
            // as the FIDO user; any other entries stay registered.
            ArrayList<RegisteredInfo> registeredInfoList = mRPClient.readRegisteredInfo();
            if (registeredInfoList == null || registeredInfoList.size() == 0) {
                Toast.makeText(mActivity, R.string.main_fido_no_registered, Toast.LENGTH_SHORT).show();
            } else {
                RPClientUtil.getUAFServerURL(mActivity);

                mRPClient.deregister(registeredInfoList.get(0), new DeregCallback());
            }
        }
        if (id == R.id.menu_unit_test) {
            startActivity(new Intent(this, UnitTestActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The fido register callback.
     */
    private class RegCallback implements RPClientCallback {

        @Override
        public void onResult(int fidoResultCode, Object extra) {
            String msg = "RegCallback: fidoResultCode=" + fidoResultCode;
            Log.d(TAG, msg);

            if (fidoResultCode == RPCode.SUCC) {
                Toast.makeText(mActivity, R.string.toast_fido_reg_ok, Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG, "Error: " + fidoResultCode);
            }

            // Runs on both outcomes to re-enable the register button and hide the progress bar; a
            // failure is only logged, with no message to the user.
            MainActivity.this.btnRegister.setEnabled(true);
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The fido deregister callback.
     */
    private class DeregCallback implements RPClientCallback {

        @Override
        public void onResult(int fidoResultCode, Object extra) {
            String msg = "DeregCallback: fidoResultCode=" + fidoResultCode;
            Log.d(TAG, msg);

            if (fidoResultCode == RPCode.SUCC) {
                // On success extra carries the RegisteredInfo that was removed, and its AAID is
                // shown in the toast.
                RegisteredInfo registeredInfo = (RegisteredInfo) extra;
                msg = "Deleted: " + registeredInfo.getAaid();
                Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
            } else {
                msg = "Deregistration fail!" + fidoResultCode;
                Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
