/*
 * Test screen that drives FIDO registration, authentication, transaction authentication and
 * deregistration through one RPClient, plus Bluetooth card registration and authentication through
 * BLECardManager. Buttons are created in onCreate and stacked in the action container in the order
 * added. Each FIDO button disables itself, calls RPClientUtil.getUAFServerURL, then starts the
 * RPClient operation for the last login user. Its callback writes the result code to the status
 * view and re-enables that button. The transaction button first collects an amount in a dialog,
 * and card results are only displayed.
 */
package com.lorvalia.rpclientsample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gt.blecard.sdk.BLECardManager;
import com.gt.blecard.sdk.Util;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientCallback;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;
import com.gt.rpclientsdk.StandardServerConnector;

import java.util.ArrayList;

public class UnitTestActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Same object as this; inner listeners use it where an activity Context is needed.
     */
    private UnitTestActivity mActivity;

    private RPClient mRPClient;

    /**
     * Read once in onCreate; every FIDO call and the deregistration message use this value.
     */
    private String mCurrentUser;
    private TextView mStatus;
    private LinearLayout mActionContainer;
    private Button btnReg, btnAuth, btnAuthTx, btnDereg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_test);

        mActivity = this;
        this.setTitle(getString(R.string.app_name) + " v3.4.5");

        String pkg = getApplicationContext().getPackageName();
        Log.d(TAG, "pkgname=" + pkg);

        mStatus = findViewById(R.id.txt_status);
        mActionContainer = findViewById(R.id.action_container);

        // init rp client
        mRPClient = new RPClient(mActivity);
        // Set before any button exists, so every RPClient call made from this screen goes through
        // this connector.
        mRPClient.setServerConnector(new StandardServerConnector(this));

        mCurrentUser = RPClientUtil.getLastLoginUser(mActivity);

        mStatus.setText(R.string.welcome);
        mStatus.append(" " + mCurrentUser);

        // fido buttons
        btnReg = addButton("REGISTER", new Fido_reg());
        btnAuth = addButton("AUTHENTICATION", new Fido_auth());
        btnAuthTx = addButton("TRANSACTION", new Fido_auth_tx());
        btnDereg = addButton("DEREGISTER", new Fido_dereg());

        // blecard
        addButton("BLECard_REG", new BLECard_reg());
        addButton("BLECard_AUTH", new BLECard_auth());


    }

    /**
     * Creates a full-width button, appends it to the end of the action container and returns it
     * for callers that need to enable or disable it later.
     */
    private Button addButton(String caption, View.OnClickListener action) {
        Button button = new Button(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setText(caption);
        button.setOnClickListener(action);
        mActionContainer.addView(button);
        return button;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_unit_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bio_types) {
            // Shown through the support fragment manager, unlike TransactionInputDialog, which is
            // a framework DialogFragment.
            AuthTypeDialog dialog = new AuthTypeDialog();
            dialog.show(getSupportFragmentManager(), "");
        }

        if (item.getItemId() == R.id.menu_accessibility) {

        }

        // Reached for every item, handled or not, so the superclass still sees the selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private class DummyButton implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mStatus.setText("Test: " + Util.getTimeStamp());
        }
    }

    private class BLECard_auth implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The timestamp marks the click; the auth callback replaces it with the result code.
            mStatus.setText("BLECard_auth: " + Util.getTimeStamp());

            BLECardManager manager = BLECardManager.getInstance(mActivity);
            manager.startAuthActivity(new BLECardManager.AuthCallback() {
                @Override
                public void onResult(int resultCode) {
                    mStatus.setText("Auth Result = " + resultCode);
                    Log.w(TAG, "Auth Result = " + resultCode);
                }
            });
        }
    }

    private class BLECard_reg implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mStatus.setText("BLECard_reg: " + Util.getTimeStamp());

            BLECardManager manager = BLECardManager.getInstance(mActivity);
            manager.startRegActivity(new BLECardManager.RegCallback() {
                @Override
                public void onResult(int resultCode) {
                }
            });
        }
    }

    // fido: reg
    private class FidoRegCallback implements RPClientCallback {
        @Override
        public void onResult(int code, Object param) {
            String msg = "FidoReg result: " + code;
            if (code == RPCode.SUCC) {
                msg += "\n\nSuccessful!";
            }
            mStatus.setText(msg);

            btnReg.setEnabled(true);
        }
    }

    private class Fido_reg implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Disabled first so a second tap cannot start another registration before the callback
            // re-enables it.
            btnReg.setEnabled(false);
            mStatus.setText("");

            RPClientUtil.getUAFServerURL(mActivity);
            mRPClient.register(mCurrentUser, new FidoRegCallback());
        }
    }

    // fido: authentication
    private class FidoAuthCallback implements RPClientCallback {
        @Override
        public void onResult(int code, Object param) {
            String msg = "FidoAuth result: " + code;
            if (code == RPCode.SUCC) {
                msg += "\n\nSuccessful!";
            }
            mStatus.setText(msg);

            btnAuth.setEnabled(true);
        }
    }

    private class Fido_auth implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            btnAuth.setEnabled(false);
            mStatus.setText("");

            RPClientUtil.getUAFServerURL(mActivity);
            // A null transaction text makes this a plain authentication; the transaction flow
            // passes formatted text here instead.
            mRPClient.authenticate(mCurrentUser, null, new FidoAuthCallback());
        }
    }

    // fido: auth for transaction
    private class FidoTxCallback implements RPClientCallback {
        @Override
        public void onResult(int code, Object param) {
            String msg = "FidoTx result: " + code;
            if (code == RPCode.SUCC) {
                msg += "\n\nSuccessful!";
            }
            mStatus.setText(msg);

            btnAuthTx.setEnabled(true);
        }
    }

    private class Fido_auth_tx implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            btnAuthTx.setEnabled(false);
            mStatus.setText("");

            final TransactionInputDialog dialog = new TransactionInputDialog();
            dialog.setCallback(new TransactionInputCallback() {
                @Override
                public void onInput(String text) {
                    // Null comes only from Cancel or dismissal; OK passes the field's text even
                    // when it is empty, and that still starts an authentication.
                    if (text == null) {
                        // cancelled
                        mStatus.setText(R.string.user_cancelled);
                        btnAuthTx.setEnabled(true);
                    }
                    else {
                        RPClientUtil.getUAFServerURL(mActivity);
                        // The entered digits are passed as the format argument of the
                        // transaction_text resource string.
                        String txt = String.format(getString(R.string.transaction_text), text);
                        mRPClient.authenticate(mCurrentUser, txt, new FidoTxCallback());
                    }
                }
            });
            // The framework fragment manager is needed here because TransactionInputDialog extends
            // android.app.DialogFragment.
            dialog.show(getFragmentManager(),"");
        }
    }


    /**
     * Receives the entered text, or null when the dialog is cancelled or closed with Cancel.
     */
    private abstract class TransactionInputCallback {
        public abstract void onInput(String text);
    }

    /**
     * _callback is set only through setCallback and is not kept in the saved state. A dialog that
     * the system re-creates has a null callback, and OK or Cancel then only close it; the
     * re-created screen has its buttons enabled.
     */
    public static class TransactionInputDialog extends DialogFragment {

        TransactionInputCallback _callback;

        public void setCallback(TransactionInputCallback callback) {
            _callback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EditText input = new EditText(getActivity());
            // A plain number class allows digits only, so the amount is an unsigned whole number
            // or empty.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.dialog_input_transaction_amount);
            alertDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String txt = input.getText().toString();
                    if (_callback != null) _callback.onInput(txt);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_callback != null) _callback.onInput(null);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            // Adds the field with 100-pixel spacing on the left and right and none above or below.
            alertDialog.setView(input, 100, 0, 100, 0);
            return alertDialog;
        }

        /**
         * Covers back presses and outside touches; the Cancel button dismisses rather than
         * cancels, so it reports null only once, through its own listener.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (_callback != null) _callback.onInput(null);
        }
    }


    // fido: dereg
    private class FidoDeregCallback implements RPClientCallback {
        @Override
        public void onResult(int code, Object param) {
            String msg = "FidoDereg result: " + code;
            if (code == RPCode.SUCC) {
                // param is cast to RegisteredInfo only on success; on other codes it is not read.
                RegisteredInfo registeredInfo = (RegisteredInfo) param;
                String aaid = registeredInfo.getAaid();
                msg += "\n" + mCurrentUser + " (" + aaid + ") de-registered! \n\n" + "Successful!";
            }
            mStatus.setText(msg);

            btnDereg.setEnabled(true);
        }
    }

    private class Fido_dereg implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A null or empty list from readRegisteredInfo are both treated as nothing registered.
            ArrayList<RegisteredInfo> registeredInfoList = mRPClient.readRegisteredInfo();
            mStatus.setText("");

            // With nothing registered, the tap ends here with a toast, leaving the button enabled
            // and sending no request.
            if (registeredInfoList == null || registeredInfoList.size() == 0) { // no registered info
                Toast.makeText(mActivity, "NO registered info", Toast.LENGTH_SHORT).show();
                return;
            }

            btnDereg.setEnabled(false);

            RPClientUtil.getUAFServerURL(mActivity);
            // Each tap deregisters only the first registered entry.
            mRPClient.deregister(registeredInfoList.get(0), new FidoDeregCallback());
        }
    }

}
