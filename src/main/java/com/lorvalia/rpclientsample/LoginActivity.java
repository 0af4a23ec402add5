package com.lorvalia.rpclientsample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gt.blecard.sdk.BLECardManager;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientCallback;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;
import com.gt.rpclientsdk.StandardServerConnector;

import java.util.ArrayList;

/**
 * FIDO 登入畫面
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag is the runtime simple class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();    // log tag
	private LoginActivity mActivity;

	private ProgressBar progressBar;	// fido login progress bar
	
	private EditText editUserName;
	private EditText editUserPass;
	private Button btnFidoLogin;	    // fido login button
	private Button btnUserPassLogin;	// username/password login button
	private TextView tvPasswordLogin; // to show password login area
	private LinearLayout layoutPasswordLogin;	// view of username/password login

	private RPClient mRPClient;
	private String mFidoUser;	// fido username from fido registered info

    //================================================================================
    // functions overring Activity
    //================================================================================
    public static String getTitle(Context context) {
        return context.getString(R.string.app_name) + " v3.4.5";
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
        setTitle(getTitle(this));	// set the app title
        mActivity = this;

        // init GUI components
        progressBar = findViewById(R.id.progressBar1);
		
		editUserName = findViewById(R.id.edit_username);
		editUserPass = findViewById(R.id.edit_userpass);
		btnFidoLogin = findViewById(R.id.btn_fido_login);
		btnUserPassLogin = findViewById(R.id.btn_userpass_login);
		tvPasswordLogin = findViewById(R.id.tv_password_login);
        layoutPasswordLogin = findViewById(R.id.layout_password_login);

        // init RPClient
        RPClientUtil.setLicenseInit(this, null, "YOUR_LICENSE_KEY");

        StandardServerConnector conn = new StandardServerConnector(this);
        mRPClient = new RPClient(this);
        mRPClient.setServerConnector(conn);

        RPClientUtil.saveUAFServerURL(this, null);
	}
	
	@Override
    protected void onResume() {
		super.onResume();

        checkFidoLoginPossible();	// check if can do fido, then change login button
    }

    /**
     * Check if fido login possible, then show either the fido login
     * or the username/password login.
     * The first registered user is used as the fido user.
     */
    private void checkFidoLoginPossible() {
        // Any null or empty registration list falls back to the password login; FIDO needs at
        // least one registered entry.
        boolean isLoginPossible = true;
        ArrayList<RegisteredInfo> registeredInfoList = mRPClient.readRegisteredInfo();
        if(registeredInfoList == null || registeredInfoList.size() == 0){
            isLoginPossible = false;
        }

        // set fido login/username login visibility
        int fidoLoginVisibility = (isLoginPossible)? View.VISIBLE : View.GONE;
        int passwordLoginVisibility = (isLoginPossible)? View.GONE : View.VISIBLE;
        btnFidoLogin.setVisibility(fidoLoginVisibility);
        tvPasswordLogin.setVisibility(fidoLoginVisibility);
        layoutPasswordLogin.setVisibility(passwordLoginVisibility);

        if(isLoginPossible) {
            // Only the first registered entry is used, even when several users are registered;
            // this is the user that FIDO login authenticates.
            mFidoUser = registeredInfoList.get(0).getUserName();    // set 1st user as the fido user
            editUserName.setText(mFidoUser);
        }
        // This runs on every resume, so a password typed before leaving the screen never survives
        // a return to it.
        editUserPass.setText("");	// clean password
    }

    /**
     * The fido login callback.
     */
    private class FidoLoginCallback implements RPClientCallback {

        @Override
        public void onResult(int fidoResultCode, Object extra) {
            // The button and progress bar are restored before the result is checked, so a failed
            // attempt can be retried.
            btnFidoLogin.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);

            if (fidoResultCode == RPCode.SUCC) {
                login_success(mFidoUser);
            } else {
                String msg = "Error: " + fidoResultCode;
                AlertActivity.show(mActivity, msg);
            }
        }
        
    }

    //================================================================================
    // Login GUI events
    //================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The button clicked to login and use fido.
     * Authenticates the fido user with the RPClient.
     * @param view
     */
    public void btnFidoLogin_onClick(View view) {

        // Disabled until FidoLoginCallback runs, so a second tap cannot start another
        // authentication while one is pending.
        btnFidoLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        RPClientUtil.getUAFServerURL(mActivity);

        // A null second argument makes this a plain login; TransferActivity passes transaction
        // text in the same position.
        mRPClient.authenticate(mFidoUser, null, new FidoLoginCallback());
    }
    
    /**
     * Show login with username and password.
     * @param view
     */
    public void tvPasswordLogin_onClick(View view) {
    	tvPasswordLogin.setVisibility(View.GONE);
    	layoutPasswordLogin.setVisibility(View.VISIBLE);
    }
    
    /**
     * The button clicked to login with username and password.
     * @param view
     */
	public void btnUserPassLogin_onClick(View view) {
		String userName = editUserName.getText().toString();
		if(userName==null || userName.isEmpty()){
			Toast.makeText(this, R.string.toast_empty_username, Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return;
		}
		
		String userPass = editUserPass.getText().toString();
		if(userPass==null || userPass.isEmpty()){
			Toast.makeText(this, R.string.toast_empty_password, Toast.LENGTH_SHORT).show();
			editUserPass.requestFocus();
			return;
		}
		
		if(userPass.equals("p")==false){
			login_fail();
			return;
		}
		// if BLECard is the chosen auth type and registered, authenticate with the card first
		dismissKeyboard();
        AuthTypeDialog.AuthType authType = AuthTypeDialog.getAuthType(mActivity);
        BLECardManager blecardMgr = BLECardManager.getInstance(mActivity);
        // The card step runs only when BLECard is both chosen and registered; otherwise a correct
        // password alone logs in.
        if(authType == AuthTypeDialog.AuthType.BLECARD && blecardMgr.isBLECardRegistered()){
            BLECardManager.AuthCallback callback = new BLECardManager.AuthCallback() {
                @Override
                public void onResult(int resultCode) {
                    // A result of 0 is success; any other code only shows a toast and stays on
                    // this screen.
                    if(resultCode == BLECardManager.AUTH_SUCC){
                        login_success(userName);
                    }else{
                        Toast.makeText(mActivity, R.string.toast_wrong_blecard, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            blecardMgr.startAuthActivity(callback);
        }else{
            login_success(userName);
        }
	}

    /**
     * Start the main activity.
     * @param userName
     */
	private void login_success(String userName){
		// save last login user in preferences
		RPClientUtil.saveLastLoginUser(mActivity, userName);
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

    /**
     * The action to do while login with username/password fail.
     */
	private void login_fail(){
		Toast toast = Toast.makeText(this, R.string.toast_wrong_password, Toast.LENGTH_SHORT);
		toast.show();
		
		// Both fields are cleared on a wrong password, including a username that may have been
		// filled in from the FIDO registration.
		editUserName.setText("");
		editUserPass.setText("");
	}

    /**
     * Dismissed the keyboard.
     */
	private void dismissKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of the password field is used; any view in this window would serve for
		// hiding the keyboard.
		imm.hideSoftInputFromWindow(editUserPass.getWindowToken(), 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_view_registered) {
			// Only the first registered entry is shown, which matches the entry that FIDO login
			// uses.
			ArrayList<RegisteredInfo> registeredInfoList = mRPClient.readRegisteredInfo();
			if(registeredInfoList == null || registeredInfoList.size() == 0){
				Toast.makeText(mActivity, "null", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mActivity, registeredInfoList.get(0).toString(), Toast.LENGTH_LONG).show();
                Log.d(TAG, registeredInfoList.get(0).toString());
			}
            String fidoVersion = RPClientUtil.getFidoSdkVersionName();
            Toast toast = Toast.makeText(mActivity, fidoVersion, Toast.LENGTH_LONG);
            toast.show();
		}
		return super.onOptionsItemSelected(item);
	}
}
