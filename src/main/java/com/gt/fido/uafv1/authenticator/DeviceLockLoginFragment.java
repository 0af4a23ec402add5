package com.gt.fido.uafv1.authenticator;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorvalia.uafv1.client.R;
import com.gt.fido.uafv1.asm.AsmContext;
import com.gt.rpclientsdk.RPCode;

public class DeviceLockLoginFragment extends Fragment
{
	/**
	 * Request code that links onActivityResult to the confirm-credential screen started here.
	 */
	private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1500;
	private final String TAG = DeviceLockLoginFragment.class.getSimpleName();

	private TokenLoginActivity mActivity;
	private boolean mCanceledByApp = false;
	/**
	 * Holds the most recently created fragment, so the static cancel() reaches the one currently
	 * shown.
	 */
	private static DeviceLockLoginFragment mInstance;

	public static DeviceLockLoginFragment newInstance()
	{
		return new DeviceLockLoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		mActivity = (TokenLoginActivity)getActivity();
		mInstance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.w(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_finger_login, container, false);

		// The credential screen is started when the view is first created; a view restored after
		// the activity was recreated keeps the screen already started.
		if (savedInstanceState == null) showConfirmDeviceCredentialScreen();

		return rootView;
	}

	private void showConfirmDeviceCredentialScreen()
	{
		Log.d(TAG, "showConfirmDeviceCredentialScreen");

		KeyguardManager km = (KeyguardManager)mActivity.getSystemService(Context.KEYGUARD_SERVICE);
		// Without a secure lock screen there is no credential to confirm, so 20510 is returned
		// immediately.
		if (!(km.isKeyguardSecure()))
		{
			mActivity.returnResult(RPCode.BIO_DEVLOCK_NO_KEYGUARD);
			return;
		}

		Intent intent = km.createConfirmDeviceCredentialIntent(
			AsmContext.getFingerDialogTitle(),
			AsmContext.getFingerDialogContent()
		);

		// When the intent is null, no PIN, pattern or password is set and 20510 is returned too.
		if (intent != null)
		{
			startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
		}
		else
		{
			mActivity.returnResult(RPCode.BIO_DEVLOCK_NO_KEYGUARD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS)
		{
			Log.d(TAG, "DeviceLockLoginFragment.onActivityResult: resultCode = " + resultCode);

			if (resultCode == Activity.RESULT_OK)
			{
				//user authenticated with device credentials 
				mActivity.returnResult(RPCode.SUCC);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				// Closed through cancel()
				if (mCanceledByApp)
				{
					Log.d(TAG, "DeviceLockLoginFragment.onActivityResult: canceled by App");
					mActivity.returnResult(RPCode.BIO_DEVLOCK_AUTH_FAIL);
				}
				else
				{
					//user canceled authentication with device credentials
					mActivity.returnResult(RPCode.BIO_DEVLOCK_USER_CANCELED);
				}
			}
			else
			{
				//Other errors 
				mActivity.returnResult(RPCode.BIO_DEVLOCK_AUTH_FAIL);
			}
		}
	}

	/**
	 * Marks the cancel before relaunching, so the RESULT_CANCELED that follows maps to 20512.
	 * CLEAR_TOP closes the credential screen above the running TokenLoginActivity, and SINGLE_TOP
	 * keeps that instance instead of creating a new one.
	 */
	public static void cancel()
	{
		if (mInstance != null)
		{
			Log.w("DeviceLockLoginFragment", "cancel() called");
			mInstance.mCanceledByApp = true;
		
			Intent intent = new Intent(mInstance.mActivity, TokenLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("EXTRA_CANCEL_DEVICE_LOCK", "CANCEL");
			mInstance.mActivity.startActivity(intent);
		}
	}

	private void dismissDeviceCredentialScreen()
	{
	}
}
