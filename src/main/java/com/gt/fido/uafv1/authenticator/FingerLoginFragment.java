/*
 * Checks whether fingerprint login is possible and runs one fingerprint authentication each time
 * the view is created, reporting to the hosting TokenLoginActivity. checkFingerAvail is static and
 * needs no fragment. onCreate keeps the host activity and stores the fragment in the static
 * mInstance, and onCreateView then starts the sensor at once. The static cancel() reaches the
 * fragment created last and sets mCanceledByApp before cancelling, so the error callback that the
 * cancellation causes reports nothing.
 */
package com.gt.fido.uafv1.authenticator;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorvalia.uafv1.client.R;
import com.gt.rpclientsdk.RPCode;

/**
 * Fingerprint login used below API 28, through FingerprintManager. The result goes back through
 * TokenLoginActivity.returnResult; a locked-out sensor falls back to the device lock.
 */
public class FingerLoginFragment extends Fragment
{
	private final String TAG = FingerLoginFragment.class.getSimpleName();

	private TokenLoginActivity mActivity;
	private CancellationSignal mCancellationSignal;
	/**
	 * Set only by cancel(); while true, error callbacks are ignored.
	 */
	private boolean mCanceledByApp = false;
	/**
	 * The fragment created last, shared by every caller of the static cancel().
	 */
	private static FingerLoginFragment mInstance;

	public static FingerLoginFragment newInstance(Bundle args)
	{
		FingerLoginFragment fragment = new FingerLoginFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns 0 when a fingerprint can be used, else one of RPCode's BIO_FINGER_* codes.
	 */
	public static int checkFingerAvail(Context context)
	{
		// The checks run in a fixed order and the first one that fails decides the code. For
		// example, a device with no screen lock and no enrolled finger gets
		// BIO_FINGER_NO_KEYGUARD.
		if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
			return RPCode.BIO_FINGER_PERMISSION_DENIED;
		try
		{
			FingerprintManager fpMgr = context.getSystemService(FingerprintManager.class);
			if (fpMgr == null || !fpMgr.isHardwareDetected())
				return RPCode.BIO_FINGER_NO_HARDWARE;
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (!km.isKeyguardSecure())
				return RPCode.BIO_FINGER_NO_KEYGUARD;
			if (!fpMgr.hasEnrolledFingerprints())
				return RPCode.BIO_FINGER_NO_ENROLL;
		}
		catch (SecurityException e)
		{
			return RPCode.BIO_FINGER_SECURITY_EXCEPTION;
		}
		return RPCode.SUCC;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The host must be a TokenLoginActivity, or this cast throws; the callbacks below rely on
		// mActivity being set here.
		mActivity = (TokenLoginActivity)getActivity();
		mInstance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.w(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_finger_login, container, false);
		// onCreate has already run by now, so mActivity is set when the callbacks fire.
		startListening();
		return rootView;
	}

	private void startListening()
	{
		FingerprintManager fpMgr = mActivity.getSystemService(FingerprintManager.class);
		mCancellationSignal = new CancellationSignal();
		// With a null crypto object no key is unlocked, so success only means a finger matched. A
		// finger that does not match goes to the default onAuthenticationFailed, and the sensor
		// keeps listening.
		fpMgr.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
		{
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
			{
				mActivity.returnResult(RPCode.SUCC);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString)
			{
				Log.d(TAG, "onAuthenticationError: " + errorCode + ", " + errString);
				// cancel() ends the session with an error callback; without this check the
				// activity would get a result on top of the one it reports itself.
				if (mCanceledByApp)
					return;
				if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
						|| errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)
					mActivity.fallbackToDeviceLock();
				else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
						|| errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
					mActivity.returnResult(RPCode.BIO_USER_CANCELED);
				else
					mActivity.returnResult(RPCode.BIO_SYSTEM_ERROR_BASE + errorCode);
			}
		}, null);
	}

	/**
	 * Stops the sensor of the fragment currently shown; the activity reports the result itself.
	 */
	public static void cancel()
	{
		// Does nothing until startListening has made a signal.
		if (mInstance != null && mInstance.mCancellationSignal != null)
		{
			Log.w("FingerLoginFragment", "cancel() called");
			mInstance.mCanceledByApp = true;
			mInstance.mCancellationSignal.cancel();
		}
	}
}
