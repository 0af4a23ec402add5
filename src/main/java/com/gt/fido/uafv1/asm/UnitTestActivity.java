/*
 * Builds a test screen of buttons, each wired to an inner listener class that runs one check
 * against the token crypto API, the registration database, or the system device-credential prompt,
 * then reports through the status text view and the log. The token is initialised once in onCreate
 * and shared by every listener. mPrikeyTag is shared state: gen_ECKeyPair overwrites it, and
 * find_ECKeyPair and Test_ECDSA read it. Some checks depend on click order: "vSE get object" needs
 * an object stored under mTestLabel, and "Load AppReg" shows whatever "Save AppReg" has inserted.
 */
package com.gt.fido.uafv1.asm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalia.uafv1.client.R;
import com.gt.blecard.sdk.Util;
import com.gt.fido.crypto.Asn1Object;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.fido.uafv1.asm.db.DbOp;
import com.gt.fido.uafv1.core.AppRegistration;

import java.io.File;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * For internal test only.
 */
public class UnitTestActivity extends Activity
{
	private final String DEFAULT_SOFT_PIN = "0000";
	private final String TAG = getClass().getSimpleName();
	private TextView mStatus;
	/**
	 * Lets inner listeners and showText reach the activity instance explicitly.
	 */
	private UnitTestActivity mActivity;
	private LinearLayout mActionContainer;
	/**
	 * Set in onCreate before any button exists, so no listener can run while it is still null.
	 */
	private TokenApi token;
	private TokenApiReturn ret;
	/**
	 * Starting key tag for the find and ECDSA tests; each gen_ECKeyPair click replaces it with the
	 * new key's tag, so later finds and signatures use that key.
	 */
	private String mPrikeyTag = "ecdsa_pri.1489548044902";
	/**
	 * Used as both label and stored value by the create-object test, and as the lookup label by
	 * the get-object test.
	 */
	private String mTestLabel = "TEST_LABEL.1234";
	private final String TEST_AUTH_KEY_NAME = "TEST_AUTH_KEY_NAME";
	/**
	 * Ties the request started in ConfirmDeviceCredential to its branch in onActivityResult.
	 */
	private static final int REQUEST_CODE_CONFIRM_CREDENTIAL = 38626;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_asm_unit_test);

		setTitle(getTitle().toString() + " v" + AsmContext.getBuildConfigVersionName());

		mActivity = this;
		// The reference kept is the one returned by init(), not the constructor's result.
		token = new TokenApi(this).init();
		mStatus = findViewById(R.id.txt_status);
		mActionContainer = findViewById(R.id.action_container);

		// Buttons appear in the container in the order they are added here.
		addButton("Save AppReg", new SaveAppReg());
		addButton("Load AppReg", new LoadAppReg());

		addButton("gen_ECKeyPair", new GenECKeyPair());
		addButton("find_ECKeyPair", new FindECKeyPair());
		addButton("Test_ECDSA", new Test_ECDSA());

		addButton("convert_EC_signature", new ConvertECSignature());

		addButton("test AES Encrypt", new Test_AES_Encrypt());
		addButton("test ATT key", new Test_AttestationKey());

		addButton("------------------", new DummyButton());

		addButton("vSE create object", new Test_Create_Object());
		addButton("vSE get object", new Test_Get_Object());

		addButton("Confirm Device Credential", new ConfirmDeviceCredential());

	}

	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
	}


	/**
	 * Appends a full-width button; listeners get that button as their View and cast it back to
	 * read its title for showResult.
	 */
	private void addButton(String title, OnClickListener listener)
	{
		Button btn = new Button(this);
		btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btn.setText(title);
		btn.setOnClickListener(listener);
		mActionContainer.addView(btn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_unit_test_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.menu_dir)
		{
			File files_dir = getFilesDir();
			File data_dir = files_dir.getParentFile();

			// log every file one level below the app's data directory
			for (File dir : data_dir.listFiles())
			{
				// Only direct children of each entry are logged, so nested subdirectories are not
				// walked.
				for (File file : dir.listFiles())
				{
					Log.d(TAG, file.getAbsolutePath());
				}
			}
		}
		// Always defers to the superclass, so default handling such as Home/Up still runs after
		// logging.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Zero means pass. For example, title "Test_ECDSA", code 5 and message "x" give "[Test_ECDSA]
	 * FAILED: (5),\nx". Sets the text directly, so call it on the UI thread.
	 */
	private void showResult(String title, long error_code, String error_message)
	{
		if (error_code != 0L) mStatus.setText(String.format("[%s] FAILED: (%d),\n%s\n", title, error_code, error_message));
		else mStatus.setText(String.format("[%s] PASS\n", title));
	}

	/**
	 * Posts to the UI thread, so it can be called from a background thread, unlike showResult.
	 */
	public void showText(final String text)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mStatus.setText(text);
			}
		});
	}

	/**
	 * Acts as a visual separator; clicking it only clears the status.
	 */
	private class DummyButton implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
		}
	}

	private class Test_Get_Object implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			TokenApiReturn ret = token.getSimpleObjectValue(mTestLabel);
			Log.d(TAG, "Find simple object = " + (ret.ck_rv == 0));
			// extra is only cast to a byte array after a zero ck_rv.
			if (ret.ck_rv != 0)	return;

			byte[] value = (byte[]) ret.extra;
			// Decodes with the platform default charset.
			String str = new String(value);
			Log.d(TAG, "object found: " + str);
		}
	}

	private class Test_Create_Object implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			// Stores the label's own bytes, so a later get should log the label text back.
			TokenApiReturn ret = token.createSimpleObject(mTestLabel, mTestLabel.getBytes(), false);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	private class Test_AttestationKey implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
		}
	}

	private class Test_AES_Encrypt implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			// Every later step refers to the key by this name. Any failed step returns early, so
			// the delete at the end is skipped.
			TokenApiReturn ret = token.generate_AESKey("Test_AES_Key");
			if (ret.ck_rv != 0)
			{
				Log.e(TAG, "generate_AESKey Error: " + ret.ck_rv);
				return;
			}
			SecretKey gen_key = (SecretKey) ret.extra;

			ret = token.find_AESKey("Test_AES_Key");
			if (ret.ck_rv != 0)
			{
				Log.e(TAG, "find_AESKey Error: " + ret.ck_rv);
				return;
			}
			SecretKey found_key = (SecretKey) ret.extra;

			// 113 is 7 × 16 + 1, one byte past a whole number of 16-byte AES blocks, so the round
			// trip includes a partial final block.
			byte[] plain = new byte[113];
			for (int i = 0; i < plain.length; i++)
			{
				plain[i] = (byte) i;
			}

			ret = token.do_AES_encrypt("Test_AES_Key", plain);
			if (ret.ck_rv != 0)
			{
				Log.e(TAG, "do_AES_encrypt failed: " + ret.ck_rv);
				return;
			}
			byte[] encrypt = (byte[]) ret.extra;
			Log.d(TAG, Util.showBytes("Encrypted", 1, encrypt));

			ret = token.do_AES_decrypt("Test_AES_Key", encrypt);
			if (ret.ck_rv != 0)
			{
				Log.e(TAG, "do_AES_decrypt failed: " + ret.ck_rv);
				return;
			}
			byte[] rst = (byte[]) ret.extra;
			// The decrypted bytes are only logged, for comparison by eye with 0 to 112.
			Log.d(TAG, Util.showBytes("Decrypted", 1, rst));

			ret = token.delete_key("Test_AES_Key");
			// Only the delete's ck_rv is logged; the status view is not updated.
			Log.d(TAG, "delete key: Test_AES_Key: " + ret.ck_rv);
		}
	}

	private class ConvertECSignature implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			String der_hexStr =
					"30 44 02 20 24 d8 6c f4 1c ca 89 2f 05 e9 d9 6f 13 03 38 99 ac 0f b4 78 83 dc 1d 66 3e af 08 24 3c 38 be 72 02 20 54 56 04 a2 b7 3c cf f8 5f 42 a1 9b 20 e7 f7 3b 03 42 59 f4 2a dd b4 44 00 eb 60 53 e1 cd e8 45";

			byte[] der_bytes = Util.hexToBytes(der_hexStr);
			// Parses the fixed DER signature so its structure can be logged.
			Asn1Object dAsn1Obj = new Asn1Object().parse(der_bytes);
			Log.d(TAG, dAsn1Obj.toHumanString());

			String r_string = "24d86cf41cca892f05e9d96f13033899ac0fb47883dc1d663eaf08243c38be72";
			String s_string = "545604a2b73ccff85f42a19b20e7f73b034259f42addb44400eb6053e1cde845";
			byte[] r_arr = Util.hexToBytes(r_string);
			byte[] s_arr = Util.hexToBytes(s_string);
			// Wraps the r and s byte values as INTEGER objects.
			Asn1Object r_object = new Asn1Object(Asn1Object.INTEGER, r_arr);
			Asn1Object s_object = new Asn1Object(Asn1Object.INTEGER, s_arr);

			Asn1Object ecdsa_object = new Asn1Object();
			// addSubObject returns an Asn1Object, and the chained result replaces ecdsa_object
			// before it is logged and encoded.
			ecdsa_object = ecdsa_object.addSubObject(r_object).addSubObject(s_object);

			Log.d(TAG, ecdsa_object.toHumanString());
			// The encoding is logged so it can be compared by eye with der_hexStr above.
			Log.d(TAG, Util.showBytes("DER: ", 1, ecdsa_object.toDER()));
		}
	}

	private class Test_ECDSA implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			// Guards against a null tag, which can come from the assignment in GenECKeyPair.
			if (mPrikeyTag == null)
			{
				mStatus.setText("PrivateKeyTag is null!");
				return;
			}
			String message = "For more information, see Normal and Dangerous Permissions.";
			byte testData[] = message.getBytes();

			ECKeyPair keypair = new ECKeyPair(mPrikeyTag);

			// Signs and then verifies with the same keypair and data, passing the fresh signature
			// into the verify call.
			TokenApiReturn ret = token.doSign_ECDSA(keypair, testData);
			if (ret.ck_rv != 0)
			{
				Log.e(TAG, "ECDSA failed");
				return;
			}
			byte[] out_signature = (byte[]) ret.extra;

			Log.d(TAG, Util.showBytes("Signature:", 1, out_signature));

			ret = token.doVerify_ECDSA(keypair, testData, out_signature);

			// The status reflects only the verify step; a signing failure is only logged and
			// leaves the status empty.
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
			if (ret.ck_rv == 0) Log.d(TAG, "Verify OK");
			else Log.d(TAG, "Verify failed!");
		}
	}

	private class FindECKeyPair implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			if (mPrikeyTag == null)
			{
				mStatus.setText("PrivateKeyTag is null!");
				return;
			}

			ECKeyPair ecKeyPair = new ECKeyPair(mPrikeyTag);
			TokenApiReturn ret = token.findECKeyPair_usingKeyTag(ecKeyPair);

			// Reads the public key from the same ECKeyPair object that was passed to the find
			// call.
			String strLog = "Found: PrikeyTag = " + mPrikeyTag +
					", Pubkey_DER = " + Util.showBytes(ecKeyPair.getPubkey_DER());

			Log.d(TAG, strLog);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	private class GenECKeyPair implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			ECKeyPair keypair = new ECKeyPair();
			TokenApiReturn ret = token.generate_KeyPair_EC(keypair);

			// The tag is overwritten whatever ck_rv is, so later find and ECDSA clicks use it
			// either way.
			mPrikeyTag = keypair.getPriKeyTag();
			String strLog = "Generate: PrikeyTag = " + mPrikeyTag + ", Pubkey_DER = " +
					Util.showBytes("\nPubKey: ", 1, keypair.getPubkey_DER()) +
					Util.showBytes("\nPubkey_DER: ", 1, keypair.getPubkey_DER());

			Log.d(TAG, strLog);
			showResult(((Button) v).getText().toString(), ret.ck_rv, ret.err_desc);
		}
	}

	private class SaveAppReg implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			// Opens a fresh DbOp for each click and closes it at the end.
			DbOp db = new DbOp(mActivity);
			db.addRegistration("111", "aaa", "aaa".getBytes());
			db.addRegistration("111", "bbb", "bbb".getBytes());
			db.addRegistration("111", "ccc", "ccc".getBytes());
			db.addRegistration("111", "ddd", "ddd".getBytes());

			db.addRegistration("222", "eee", "eee".getBytes());
			// Only the last insert's return value is logged; the other five are ignored.
			long ret = db.addRegistration("222", "fff", "fff".getBytes());
			Log.d(TAG, "db.addRegistration = " + ret);

			db.close();
		}
	}

	private class LoadAppReg implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mStatus.setText("");
			DbOp db = new DbOp(mActivity);
			// Each loaded registration is logged as its JSON form.
			AppRegistration[] appRegs = db.loadAllRegistrations();
			for (AppRegistration appReg : appRegs)
			{
				Log.d(TAG, "appReg = " + appReg.getJSONObject().toString());
			}
			db.close();
		}
	}

	private class ConfirmDeviceCredential implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
			// Android returns null when the device has no secure lock screen; that case is
			// reported directly as not confirmed.
			Intent intent = km.createConfirmDeviceCredentialIntent(
					"Custom Title Here", "Custom Description Here");
			if (intent != null) startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIAL);
			else mStatus.setText("Device credential confirmed: false");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		// Appends to the existing status; for the credential request code, the setText below
		// replaces it.
		mStatus.append("onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		if (requestCode == REQUEST_CODE_CONFIRM_CREDENTIAL)
		{
			// RESULT_OK means the user passed the credential prompt; any other result shows false.
			mStatus.setText("Device credential confirmed: " + (resultCode == RESULT_OK));
		}
	}
}
