/*
 * Runs one Bluetooth card authentication behind a non-cancelable dialog and reports its code back.
 * On first attach, the retained dialog fragment gets the BLECardManager instance and starts the
 * auth. The manager's callback, or the Cancel button with AUTH_USER_CANCEL, goes to
 * finishAndSendResult. That method stops the scan, shows the outcome and sets the activity result,
 * then broadcasts RESULT_ACTION with the code under RESULT_CODE and finishes the activity.
 */
package com.gt.blecard.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BLECardAuthActivity extends Activity {

    private final static String TAG = BLECardAuthActivity.class.getSimpleName();

    /**
     * Listeners match on this action, built from the full class name, and read the int extra keyed
     * by RESULT_CODE.
     */
    public final static String RESULT_ACTION = BLECardAuthActivity.class.getName() + ".RESULT_ACTION";
    public final static String RESULT_CODE = "RESULT_CODE";

    /**
     * In milliseconds, passed to View.postDelayed for card results.
     */
    private static final int RESULT_DISPLAY_DELAY = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blecard_auth);

        // default result until the dialog reports one
        setResult(BLECardManager.AUTH_FAIL);

        // after a configuration change the retained dialog is restored with the activity
        if (savedInstanceState == null) {
            DialogFragment fragment = new BLECardAuthDiaglog();
            fragment.show(getFragmentManager(),"BLECardAuthDiaglog");
        }
    }


    public static class BLECardAuthDiaglog extends DialogFragment {

        /**
         * Application context, refreshed on each attach; the delayed runnable uses it for
         * resources and the broadcast, so these outlive the activity instance.
         */
        private Context mContext;  // context
        private ImageView mIcon;
        private TextView mStatus;
        private BLECardManager mCardManager;
        /**
         * Never reset, so one fragment instance delivers at most one result, even though the
         * retained instance survives configuration changes.
         */
        private boolean mResultSent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG,"onCreate");

            // Retained across configuration changes, so the card auth started in onAttach is not
            // started twice: onAttach starts it only on the first attach.
            setRetainInstance(true);
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        }



        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.d(TAG,"onCreateDialog");
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_blecard_auth, null);

            // Reassigned whenever the dialog is re-created, so a late result updates the views of
            // the dialog currently shown.
            mIcon = view.findViewById(R.id.blecard_icon);  // icon
            mStatus = view.findViewById(R.id.fingerprint_status); // status text

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.gtsdk_dialog_auth_title)
                    .setView(view)
                    .setNegativeButton(R.string.gtsdk_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // send cancel
                            finishAndSendResult(BLECardManager.AUTH_USER_CANCEL, 0);
                        }
                    });
            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(TAG,"onResume");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG,"onPause");
        }

        @Override
        public void onAttach(Context context) {
            Log.d(TAG,"onAttach");
            super.onAttach(context);
            // Back presses and outside touches then do nothing, so only Cancel or a card result
            // can end the dialog.
            setCancelable(false);

            // let's start authentication
            Activity activity = getActivity();
            mContext = activity.getApplicationContext();
            if (mCardManager != null) {
                return;
            }
            mCardManager = BLECardManager.getInstance(activity);

            mCardManager.BLECard_auth(new BLECardManager.AuthCallback() {
                @Override
                public void onResult(int resultCode) {

                    finishAndSendResult(resultCode, RESULT_DISPLAY_DELAY);
                }
            });
        }

        @Override
        public void onDetach() {
            Log.d(TAG, "onDetach");
            super.onDetach();
        }

        @Override
        public void onDestroyView() {
            Log.d(TAG,"onDestroyView");
            // the retained fragment outlives this dialog: its late dismiss must not remove the fragment
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d(TAG,"onCancel");
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.d(TAG,"onDismiss");
            super.onDismiss(dialog);
        }

        @Override
        public void onStart() {
            Log.d(TAG,"onStart");
            super.onStart();
        }

        @Override
        public void onStop() {
            Log.d(TAG,"onStop");
            super.onStop();
        }

        /**
         * Stops scanning, shows success only for code 0 and failure for anything else, sets the
         * result, then after the delay broadcasts the code and finishes. Cancel passes 0 ms and a
         * card result 400 ms, so the outcome stays visible briefly. Only the first result counts:
         * the scan thread still reports a failure after Cancel has stopped the scan.
         */
        private void finishAndSendResult(final int resultCode, long delay) {
            if (mResultSent) {
                return;
            }
            mResultSent = true;

            // Runs for Cancel as well as for a card result, so the scan ends either way.
            mCardManager.stopScan();

            // display and finish
            if (resultCode == BLECardManager.AUTH_SUCC) {
                mIcon.setImageResource(R.drawable.ic_blecard_success);
                mStatus.setText(R.string.gtsdk_dialog_auth_succ);
                mStatus.setTextColor(mContext.getResources().getColor(R.color.success_color));
            }
            else {
                mIcon.setImageResource(R.drawable.ic_blecard_error);
                mStatus.setText(R.string.gtsdk_dialog_auth_fail);
                mStatus.setTextColor(mContext.getResources().getColor(R.color.warning_color));
            }

            Activity activity = getActivity();
            // Overwrites the AUTH_FAIL default set in the activity's onCreate, for example with
            // AUTH_USER_CANCEL after Cancel.
            activity.setResult(resultCode);

            // Posted through the status view, so the runnable runs on that view's thread after the
            // delay; a card result thus stays on screen for RESULT_DISPLAY_DELAY before the
            // broadcast.
            mStatus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RESULT_ACTION);
                    intent.putExtra(RESULT_CODE, resultCode);
                    mContext.sendBroadcast(intent);

                    // finish
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }, delay);
        }


    }


}
