/*
 * Checks a transfer form and confirms the transfer either through a BLECard authentication or
 * through a FIDO transaction authentication whose text shows the amount. The balance comes from
 * AccountActivity.getNtdDeposit and is written back with saveNtdDeposit only after a successful
 * authentication, after which the screen closes. On the FIDO path the transfer button is disabled
 * and a progress bar shown until FidoTxAuthCallback receives the result.
 */
package com.lorvalia.rpclientsample;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gt.blecard.sdk.BLECardManager;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientCallback;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;

/**
 * 轉帳畫面, 以 BLECard 或 FIDO 交易認證確認轉帳.
 */
public class TransferActivity extends AppCompatActivity {

    /**
     * Fixed accounts shown on the form: the source account is display only, and the target only
     * fills the editable field as a default.
     */
    final private String FROM_ACCOUNT = "0002994212005";
    final private String TO_ACCOUNT = "3080111195759";

    private final String TAG = this.getClass().getSimpleName();    // log tag
    private TransferActivity mActivity;

    private TextView txtFromAccount;
    private EditText editToAccount;
    private EditText editAmount;
    private EditText editNote;
    private Button btnTransfer;
    private ProgressBar progressBar;

    private RPClient mRPClient; // fido api object

    //================================================================================
    // functions overring Activity
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle(getString(R.string.main_icon_transfer));
        mActivity = this;

        mRPClient = new RPClient(this);

        // init GUI components
        txtFromAccount = findViewById(R.id.txt_from_account);
        editToAccount = findViewById(R.id.edit_to_account);
        editAmount = findViewById(R.id.edit_amount);
        editNote = findViewById(R.id.edit_transfer_note);
        btnTransfer = findViewById(R.id.btn_transfer);
        progressBar = findViewById(R.id.progressBar);

        // init content
        int ntd = AccountActivity.getNtdDeposit(mActivity);
        // Two lines: the source account, then the balance label with the amount grouped by the
        // default locale, so a balance of 125000 prints as $125,000.
        String fromAccount = String.format("%s\n%s $%,d" ,FROM_ACCOUNT, getString(R.string.transfer_balance), ntd);
        txtFromAccount.setText(fromAccount);
        editToAccount.setText(TO_ACCOUNT);
        editAmount.setText("");
        editNote.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The button click after user had commit the transfer.
     * Checks the input, then authenticates with BLECard or with FIDO.
     *
     * @param view
     */
    public void btnCommitTransfer_onClick(View view) {

        String toAccount = editToAccount.getText().toString();
        if (toAccount.isEmpty()) {
            Toast.makeText(this, R.string.transfer_bad_toAccount, Toast.LENGTH_SHORT).show();
            return;
        }

        String amountStr = editAmount.getText().toString();
        if (amountStr.isEmpty()) {
            Toast.makeText(this, R.string.transfer_bad_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        // Input that does not parse, such as text too large for an int, leaves amount at 0, which
        // the range check below rejects with the same toast as an empty field.
        int amount = 0;
        try {
            amount = Integer.parseInt(amountStr);
        } catch (Exception e) {
        }
        int ntd = AccountActivity.getNtdDeposit(mActivity);
        // The amount must be at least 1 and no more than the saved balance; with a balance of
        // 5000, 5000 passes and 5001 is rejected.
        if (amount <= 0 || amount > ntd) {
            Toast.makeText(this, R.string.transfer_bad_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // Finally to check auth
        AuthTypeDialog.AuthType authType = AuthTypeDialog.getAuthType(mActivity);
        // Any auth type other than BLECARD goes to FIDO transaction authentication.
        if(authType == AuthTypeDialog.AuthType.BLECARD){
            blecard_auth(amount);
        }else{
            fido_auth_tx(amount);
        }
    }

    /**
     * BLECard 認證實作
     */
    private void blecard_auth(final int amount){
        BLECardManager.AuthCallback callback = new BLECardManager.AuthCallback() {
            @Override
            public void onResult(int resultCode) {
                // A result of 0 is success; the amount is deducted as on the FIDO path.
                if(resultCode == BLECardManager.AUTH_SUCC) {
                    // 認證成功,轉帳成功
                    AlertActivity.show(mActivity, R.string.transfer_succ);
                    // The balance is read again when the card answers, so the deduction applies to
                    // the stored value at that moment; for example 5000 less an amount of 1200
                    // saves 3800.
                    AccountActivity.saveNtdDeposit(mActivity, AccountActivity.getNtdDeposit(mActivity) - amount);
                    finish();
                }else {
                    AlertActivity.show(mActivity, R.string.transfer_failed);
                }
            }
        };

        // Unlike the FIDO path, the button and progress bar are left as they are while the card
        // authentication runs.
        BLECardManager.getInstance(mActivity).startAuthActivity(callback);
    }

    /**
     * FIDO 交易認證實作
     * @param amount
     */
    private void fido_auth_tx(final int amount){
        btnTransfer.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The transaction text carries the amount formatted with grouping, so 1500 becomes $1,500
        // and what the user approves names the sum to be deducted.
        String txString = getString(R.string.transfer_auth, String.format("$%,d", amount));
        Log.d(TAG, "auth string=" + txString);

        RPClientUtil.getUAFServerURL(mActivity);

        // Authentication is for the user that LoginActivity saved on the last successful login.
        String username = RPClientUtil.getLastLoginUser(mActivity);
        mRPClient.authenticate(username, txString, new FidoTxAuthCallback(amount));
    }

    //================================================================================
    // Callback classes
    //================================================================================

    /**
     * The callback after the FIDO transaction authentication.
     */
    private class FidoTxAuthCallback implements RPClientCallback {

        private final int mAmount;  // the amount in the approved transaction text

        /**
         * Each request gets its own callback holding its own amount.
         */
        FidoTxAuthCallback(int amount) {
            mAmount = amount;
        }

        @Override
        public void onResult(int fidoResultCode, Object extra) {
            String msg = "TransactionCallback: fidoResultCode=" + fidoResultCode;

            // The UI is restored before either outcome is reported, undoing the disable done in
            // fido_auth_tx.
            TransferActivity.this.btnTransfer.setEnabled(true);
            TransferActivity.this.progressBar.setVisibility(View.INVISIBLE);

            // A failure shows the result code after the failure text and keeps the screen open so
            // the user can try again; success saves the reduced balance and closes the screen.
            if(fidoResultCode != RPCode.SUCC){
                msg = getString(R.string.transfer_failed) + ", " + fidoResultCode;
                AlertActivity.show(mActivity, msg);
            }else {
                // 認證成功,轉帳成功,扣款
                AlertActivity.show(mActivity, R.string.transfer_succ);
                // The approved amount is deducted, not what the field holds now.
                int newNtd = AccountActivity.getNtdDeposit(mActivity) - mAmount;
                AccountActivity.saveNtdDeposit(mActivity, newNtd);
                finish();
            }
        }
    }
}
