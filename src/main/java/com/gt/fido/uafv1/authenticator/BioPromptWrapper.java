/*
 * Runs a system BiometricPrompt and reports its outcome as an RPCode through a Callback, which by
 * default is sent out as a broadcast intent. checkBioAvailCompat and checkBioAvail probe whether
 * biometrics can be used before start() builds and shows the prompt, with or without a crypto
 * object. The prompt and its CancellationSignal live in static fields so the static cancel() can
 * stop whichever prompt was started last. When no biometrics are enrolled, or the device lock
 * button is pressed, control moves to TokenLoginActivity with BioType.DEVICELOCK as the forced
 * auth type.
 */
package com.gt.fido.uafv1.authenticator;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.crypto.BioType;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.uafv1.asm.AsmContext;
import com.gt.rpclientsdk.RPCode;

public class BioPromptWrapper
{
	private final String TAG = this.getClass().getSimpleName();
	private static final String BROADCAST_ACTION_LOGIN_RESULT = "gt.fido.uafv1.authenticator.BROADCAST_ACTION_LOGIN_RESULT";
	private static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

	private Context mContext;
	private Callback mCallback;
	private BiometricPrompt.CryptoObject mCryptoObject;
	/**
	 * Set by the device lock button so that the USER_CANCELED error closing the prompt is not
	 * reported as a user cancel; cleared when that error arrives.
	 */
	private boolean mDeviceLockButtonClicked;
	private TokenApi token;

	/**
	 * Static so cancel() can reach the prompt of the last start() on any instance; each start()
	 * replaces both fields.
	 */
	private static BiometricPrompt mBioPrompt;
	private static CancellationSignal mCancellationSignal;

	public BioPromptWrapper(Context cxt)
	{
		mContext = cxt.getApplicationContext();
		mCallback = new DefaultCallback();
		mDeviceLockButtonClicked = false;
	}

	/**
	 * Below API 23 (M) there is no fingerprint API, so no hardware is reported; API 23 to 27 use
	 * the fingerprint fragment check; API 28 (P) and up use checkBioAvail().
	 */
	public static int checkBioAvailCompat(Context cxt)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				return new BioPromptWrapper(cxt).checkBioAvail();
			}
			else
			{
				return FingerLoginFragment.checkFingerAvail(cxt);
			}
		}
		else
		{
			return RPCode.BIO_FINGER_NO_HARDWARE;
		}
	}
	
	public int checkBioAvail()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			return RPCode.BIO_NO_HARDWARE;
		}

		SdkLog.d(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

		// The permission and the secure lock screen are checked first, so their codes win over any
		// hardware or enrollment result.
		if (mContext.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) 
		{
			SdkLog.e(TAG, "USE_BIOMETRIC: Permission not granted");
			return RPCode.BIO_PERMISSION_DENIED;
		}

		KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (!(km.isKeyguardSecure()))
		{
			return RPCode.BIO_NO_KEYGUARD;
		}

		// On API 29 and up, canAuthenticate() is returned as is on BIOMETRIC_SUCCESS and otherwise
		// shifted by BIO_SYSTEM_ERROR_BASE into the RPCode range; for example,
		// BIOMETRIC_ERROR_NONE_ENROLLED comes back as that code plus the base.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			BiometricManager biometricMan = mContext.getSystemService(BiometricManager.class);

			if (biometricMan != null) 
			{
				int bioResult = biometricMan.canAuthenticate();
				SdkLog.d(TAG, "BioMan.canAuth = " + bioResultCodeToString(bioResult));

				if (bioResult != BiometricManager.BIOMETRIC_SUCCESS)
				{
					return bioResult + RPCode.BIO_SYSTEM_ERROR_BASE;
				}

				return bioResult;
			}
			else
			{
				SdkLog.e(TAG, "BiometricManager == null");
			}
		}
		else
		{
			// On API 28 FingerprintManager answers instead, and its results are returned as plain
			// BiometricManager codes with no base added.
			FingerprintManager fpMgr = mContext.getSystemService(FingerprintManager.class);

			if (fpMgr != null)
			{
				if (!fpMgr.isHardwareDetected()) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
				if (!fpMgr.hasEnrolledFingerprints()) return BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;

				return BiometricManager.BIOMETRIC_SUCCESS;
			}
			else
			{
				SdkLog.e(TAG, "FingerprintManager is null");
			}
		}

		// Reached when the system service returned null.
		return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
	}

	public BioPromptWrapper setCallback(Callback callback)
	{
		mCallback = callback;
		return this;
	}

	public BioPromptWrapper setSessionHandle(long handle)
	{
		return this;
	}

	public BioPromptWrapper setCryptoObject(BiometricPrompt.CryptoObject co)
	{
		mCryptoObject = co;
		return this;
	}

	/**
	 * A secure lock screen is required: without one, a notification is shown and the callback gets
	 * BIO_NO_KEYGUARD before any prompt is built.
	 */
	public void start()
	{
	    KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (!(km.isKeyguardSecure()))
		{
			SdkLog.e(TAG, "KeyguardManager.isKeyguardSecure!! Quit!!");
			AsmContext.showNotification(AsmContext.NOTIF_SCREEN_LOCK_NOT_SET, "");
			mCallback.onResult(RPCode.BIO_NO_KEYGUARD, null, mCryptoObject);
			return;
		}

		// Text set in AsmContext is used once and then cleared, so a later prompt falls back to
		// the resource strings unless it is set again.
		String title = AsmContext.getFingerDialogTitle();
		String description = AsmContext.getFingerDialogContent();
		AsmContext.clearFingerDialogTitleContent();

		if (title == null) title = mContext.getString(R.string.gtasm_bioprompt_dialog_title);
		if (description == null) description = mContext.getString(R.string.gtasm_bioprompt_dialog_description);
		
		BiometricPrompt.Builder builder = new BiometricPrompt.Builder(mContext);
		builder.setTitle(title);
		builder.setDescription(description);

		// API 29 and up let the prompt itself offer the device credential; on API 28 a negative
		// button takes its place and routes through DeviceLockButton.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			builder.setDeviceCredentialAllowed(true);
		}
		else
		{
			builder.setNegativeButton(
				mContext.getString(R.string.gtasm_dialog_use_device_credential).toUpperCase(),
				mContext.getMainExecutor(),
				new DeviceLockButton()
			);
		}

		// A fresh signal for each start(); its listener reports BIO_USER_CANCELED when cancel()
		// fires it and drops the static prompt.
		mCancellationSignal = new CancellationSignal();
		mCancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				SdkLog.e(TAG, "CancellationSignal.onCancel()");
				mCallback.onResult(RPCode.BIO_USER_CANCELED, null, mCryptoObject);
				mBioPrompt = null;
			}
		});

		try
		{
			mBioPrompt = builder.build();

			// With a crypto object, the prompt is bound to it, and the same object is handed to
			// the callback on success.
			if (mCryptoObject == null)
			{
				mBioPrompt.authenticate(mCancellationSignal, mContext.getMainExecutor(), getAuthenticationCallback());
			}
			else
			{
				SdkLog.d(TAG, "mCryptoObject is not null.");
				mBioPrompt.authenticate(mCryptoObject, mCancellationSignal, mContext.getMainExecutor(), getAuthenticationCallback());
			}
		}
		catch (IllegalArgumentException exp)
		{
			// An IllegalArgumentException from build() or authenticate() is reported as
			// BIO_ILLEGAL_ARGS with the exception text, and no prompt is kept.
			exp.printStackTrace();
			mCallback.onResult(RPCode.BIO_ILLEGAL_ARGS, exp.toString(), mCryptoObject);
			mBioPrompt = null;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because an application context, not an activity, starts the
	 * activity; the static fields are cleared because this prompt is finished.
	 */
	private void useDeviceLock()
	{
		SdkLog.d(TAG, "useDeviceLock instead");
		Intent startLoginActivityIntent = new Intent(mContext, TokenLoginActivity.class);
		startLoginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startLoginActivityIntent.putExtra("EXTRA_FORCE_AUTH_TYPE", BioType.DEVICELOCK);
		mContext.startActivity(startLoginActivityIntent);

		mBioPrompt = null;
		mCancellationSignal = null;
	}

	/**
	 * Fires the signal only while a prompt and signal are both held; both fields are cleared
	 * either way, so a second call does nothing.
	 */
	public static void cancel()
	{
		if ((mBioPrompt != null) && (mCancellationSignal != null))
		{
			SdkLog.d("BioPromptWrapper", "cancel() called!");
			mCancellationSignal.cancel();
		}
		
		mBioPrompt = null;
		mCancellationSignal = null;
	}

	private BiometricPrompt.AuthenticationCallback getAuthenticationCallback()
	{
		return new BiometricPrompt.AuthenticationCallback()
		{
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString)
			{
				super.onAuthenticationError(errorCode, errString);
				String errDesc;
				if (errString == null)
				{
					errDesc = "";
				}
				else
				{
					errDesc = errString.toString();
				}
				SdkLog.w(TAG, "onAuthenticationError: " + errorCode + ", " + errDesc);
				
				// This path hands over to the device lock without calling mCallback.
				if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS)
				{
					// Switch to device lock screen

					useDeviceLock();
				}

				// The device lock button also ends the prompt with this error
				else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
				{
					if (mDeviceLockButtonClicked)
					{
						mDeviceLockButtonClicked = false;
					}
					else
					{
						mCallback.onResult(RPCode.BIO_USER_CANCELED, errDesc, mCryptoObject);
					}
				}
				else
				{
					// Any other system error is shifted by BIO_SYSTEM_ERROR_BASE, the same mapping
					// checkBioAvail uses on API 29 and up.
					mCallback.onResult(errorCode + RPCode.BIO_SYSTEM_ERROR_BASE, errDesc, mCryptoObject);
				}
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString)
			{
				super.onAuthenticationHelp(helpCode, helpString);
				SdkLog.d(TAG, "onAuthenticationHelp: " + helpCode + ", " + helpString);
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
			{
				SdkLog.i(TAG, "onAuthenticationSucceeded");
				super.onAuthenticationSucceeded(result);
				mCallback.onResult(RPCode.SUCC, "", mCryptoObject);
				SdkLog.d(TAG, "onAuthenticationSucceeded() End.");
			}

			// A biometric that is not recognized does not end the prompt, so nothing is reported
			// and the user may try again.
			@Override
			public void onAuthenticationFailed()
			{
				super.onAuthenticationFailed();
				SdkLog.w(TAG, "onAuthenticationFailed");
			}
		};
	}

	/**
	 * Used until setCallback replaces it; the broadcast carries only the result code, without the
	 * text or the crypto object.
	 */
	private class DefaultCallback implements Callback
	{
		@Override
		public void onResult(int result, String errDesc, BiometricPrompt.CryptoObject cryptoObject)
		{
			SdkLog.d(TAG, "in DefaultCallback, resultCode = " + result);

			Intent broadcastIntent = new Intent(BROADCAST_ACTION_LOGIN_RESULT);
			broadcastIntent.putExtra(EXTRA_LOGIN_RESULT, result);
			mContext.sendBroadcast(broadcastIntent);
		}
	}

	public interface Callback
	{
		public void onResult(int result, String content, BiometricPrompt.CryptoObject cryptoObject);
	}

	private class CancelButton implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SdkLog.d(TAG, "Cancel button clicked");
			mCallback.onResult(RPCode.BIO_USER_CANCELED, "User Cancelled", mCryptoObject);
		}
	}
	
	private class DeviceLockButton implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SdkLog.i(TAG, "DeviceLock button clicked");
			mDeviceLockButtonClicked = true;
			useDeviceLock();
		}
	}

	/**
	 * Used only for logging; codes other than these four print as UNKNOWN.
	 */
	private String bioResultCodeToString(int bioResult)
	{
		switch (bioResult)
		{
			case BiometricManager.BIOMETRIC_SUCCESS:
				return "BIOMETRIC_SUCCESS";
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				return "BIOMETRIC_ERROR_HW_UNAVAILABLE";
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				return "BIOMETRIC_ERROR_NONE_ENROLLED";
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				return "BIOMETRIC_ERROR_NO_HARDWARE";
			default:
				return "UNKNOWN";
		}
	}
}
