/*
 * Runs the three FIDO UAF flows of a relying-party app (registration, authentication and
 * deregistration), each on its own worker thread, and reports each outcome through an
 * RPClientCallback posted to the main thread. Every flow talks to the server through the shared
 * UAFServerConnector. It wraps the server's UAF request in a FIDO operation Intent that
 * UAFClient.processRequest handles in-process and writes its reply back into. It also keeps the
 * local RegInfoDBHandler in step: registration saves a record, deregistration deletes one, and
 * authentication reads one. Registration and authentication check the license first, and the
 * biometric helpers delegate to BioPromptWrapper and TokenLoginActivity.
 */
package com.gt.rpclientsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.gt.common.SdkLog;
import com.gt.fido.uafv1.authenticator.BioPromptWrapper;
import com.gt.fido.uafv1.authenticator.TokenLoginActivity;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.client.DEBUG;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.fido.uafv1.client.UAFClient;
import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.ChannelBinding;
import com.gt.fido.uafv1.core.DeregistrationRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.RegistrationRequest;
import com.gt.fido.uafv1.core.ReturnUAFRequest;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;
import com.gt.fido.uafv1.core.ServerStatusCode;
import com.gt.fido.uafv1.core.UAFIntentType;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.license.CheckLicense;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <b>RPClient</b>
 * <p/>
 * 
 * This class is the main API of the FIDO Relying Party Client SDK.
 * 
 */

public class RPClient {
	private final String TAG = RPClient.class.getSimpleName();

	private Context mContext = null;
	private RegInfoDBHandler mDBHelper;
	/**
	 * Both collaborators are built from the constructor's context; mServerConnector is read afresh
	 * at every step of each task, so replacing it through setServerConnector while a task runs
	 * changes that task's later calls.
	 */
	private UAFServerConnector mServerConnector;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The system handle which is necessary information about system
	 *            APIs to be passed during execution of private data.
	 */
	public RPClient(Context context) {
		AppContext.setContext(context);
		this.mContext = context;
		// StandardServerConnector stays in use until setServerConnector replaces it.
		this.mServerConnector = new StandardServerConnector(mContext);
		this.mDBHelper = new RegInfoDBHandler(mContext);
	}

	/**
	 * Use the user defined UAFServerConnector instead of the standard
	 * implementation of UAFServerConnector.
	 * 
	 * @param connector
	 *            The user defined UAFServerConnector.
	 * @return The instance of RPClient.
	 */
	public RPClient setServerConnector(UAFServerConnector connector) {
		// The log line dereferences connector, so passing null throws a NullPointerException here
		// instead of installing null; returning this lets the call be chained onto the
		// constructor.
		SdkLog.d(TAG, "Using custom ServerConnector: " + connector.getClass().getName());
		this.mServerConnector = connector;
		return this;
	}

	/**
	 * Posts to the main looper so onResult runs on the UI thread whichever worker thread finished;
	 * this method returns at once and the callback runs later.
	 */
	private void uiCallback(final RPClientCallback callback,
			final int rpCode, final Object fidoData) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(rpCode, fidoData);
			}
		});
	}

	/**
	 * Do Registration to UAF Server based on UAF API.
	 * 
	 * @param userName
	 *            a new registration Id.
	 * @param callback
	 *            app implemented callback handler.
	 */
	public void register(String userName, RPClientCallback callback) {
		(new RegistrationTask(userName, callback)).start();
	}

	/**
	 * Read registered info on the device from persistent storage,
	 * including AAID, KEYID, and username from persistent storage.
	 * 
	 * @return The RegisteredInfo of registered users in device.
	 */
	public ArrayList<RegisteredInfo> readRegisteredInfo() {
		// Runs the database read on the caller's thread, unlike the operations above, which each
		// start their own thread.
		return mDBHelper.readRegisteredInfo();
	}

	/**
	 * Read registered info on the device from persistent storage,
	 * including AAID, KEYID, and username.
	 * 
	 * @param userName
	 *            the Id of registered user.
	 * @return RegisteredInfo, or null if the key is not existed in secure
	 *         storage.
	 */
	public RegisteredInfo readRegisteredInfo(String userName) {
		// A null name returns null without querying the database.
		if (userName == null)
			return null;
		return mDBHelper.readRegisteredInfo(userName);
	}

	/**
	 * Do Authentication to UAF Server based on UAF API.
	 * 
	 * @param userName
	 *            registered user Id.
	 * @param txMessage
	 *            the transaction message for the user to verify.
	 * @param callback
	 *            app implemented callback handler.
	 */
	public void authenticate(String userName, String txMessage, RPClientCallback callback) {
		(new AuthenticationTask(userName, txMessage, callback)).start();
	}

	/**
	 * Do Deregistration to UAF Server based on UAF API.
	 * 
	 * @param regedInfo
	 *            RegisteredInfo, the RegisteredInfo to be de-registered.
	 * @param callback
	 *            app implemented callback handler.
	 */
	public void deregister(RegisteredInfo regedInfo, RPClientCallback callback) {
		(new DeregistrationTask(regedInfo, callback)).start();
	}

	/**
	 * As name asks.
	 * 
	 * @return rpCode defined with error code.
	 */
	public int checkFingerAvail() {
		// The BioPromptWrapper result is returned unchanged as an rpCode.
		return BioPromptWrapper.checkBioAvailCompat(this.mContext);
	}

	/**
	 * Start the fingerprint authentication for device.
	 * 
	 * @param context
	 *            The system handle which is necessary information about system
	 *            APIs to be passed during execution of private data.
	 * @param callback
	 *            app implemented callback handler.
	 */
	public void startBioPrompt(final Context context,
			final RPClientCallback callback) {
		// The background thread captures only the application context, so the context passed in is
		// not held while the login blocks.
		final Context appContext = context.getApplicationContext();
		new Thread() {
			public void run() {
				// login_vSE_bg blocks this new thread; its error code is forwarded unchanged as
				// rpCode, with null fidoData, on the main thread.
				int errCode = TokenLoginActivity.login_vSE_bg(appContext);
				uiCallback(callback, errCode, null);
			}
		}.start();
	}

	/**
	 * This method should be called when activity or user cancels Biometric
	 * prompt.
	 **/
	public static void cancelBioPrompt() {
		// Static, so it needs no RPClient instance.
		TokenLoginActivity.cancel();
	}

	/**
	 * As name asks.
	 * 
	 * @return always 0; no change check is performed.
	 */
	public int checkFingerSetChanged() {
		return 0;
	}

	private interface RPClientTask {
		void run();
		void onUAFClientResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Each register call builds a fresh task, so these fields hold the state of one attempt;
	 * _rpCode and _fidoData are what the finally block reports, so every exit path must leave them
	 * set.
	 */
	private class RegistrationTask extends Thread {
		private String _userName;
		private RegisteredInfo _registeredInfo;
		private RPClientCallback _rpClientCallback = null;
		private int _rpCode;
		private Object _fidoData;

		public RegistrationTask(String userName, RPClientCallback rpClientCallback) {
			_userName = userName;
			_rpClientCallback = rpClientCallback;
		}

		@Override
		public void run() {
			long start;
			long ms;
			// With no callback there is nothing to report to, so the task ends before any license
			// or server work and no result is posted.
			if (_rpClientCallback == null) {
				SdkLog.e(TAG, "null callback, in RPClient.RegistrationTask");
				return;
			}

			// This default is reported if an exception escapes before any step assigns a more
			// specific code.
			_rpCode = RPCode.RP_REG_UNKNOWN;
			_fidoData = null;

			try {	
				// 1. webserver: ask for the Registration UAFRequest.
				start = System.currentTimeMillis();
				// A nonzero license result becomes the rpCode unconverted; the throw then jumps to
				// the catch, which reports the exception text as fidoData.
				int resultCode = CheckLicense.checkLicenseCodeTask(mContext);
				ms = System.currentTimeMillis() - start;
				SdkLog.d(TAG, "CheckLicense takes time = " + ms + " ms");
				
				if (resultCode != 0) {
					_rpCode = resultCode;
					throw new Exception("check License fail: " + CheckLicense.getLicenseErrorMessage(resultCode));
				}
				
				SdkLog.d(TAG, "UAF server URL = " + mServerConnector.getServerUrl());

				StringBuilder responseSb = new StringBuilder();
				ServerResponse serverResponse = null;

				start = System.currentTimeMillis();
				// regreq fills responseSb with the response body and returns the HTTP status; the
				// body is parsed only when that status is 200.
				int httpCode = mServerConnector.regreq(_userName, responseSb);

				ms = System.currentTimeMillis() - start;
				SdkLog.d(TAG, "askRegRequest: httpCode=" + httpCode + ", takes time(ms) = " + ms);
				if (DEBUG.DEBUG) {
					SdkLog.d(TAG, "askRegRequest: uafRequest= " + mServerConnector.getSentData());
					SdkLog.d(TAG, "askRegRequest: responseSb=" + responseSb.toString());
				}

				if (httpCode != HttpURLConnection.HTTP_OK) {
					_rpCode = RPCode.convertServerCode(httpCode);
					throw new Exception("ask RegistrationnReqeust: http error");
				}

				// The body is parsed as a registration request, and the status code embedded in it
				// must equal ServerStatusCode.OK; otherwise that status, converted, becomes the
				// rpCode.
				ReturnUAFRequest uafReturn = new ReturnUAFRequest().parse(Operation.Reg, responseSb.toString());
				RegistrationRequest regReqObj = (RegistrationRequest) uafReturn.getReturnedObject();
				int statusCode = uafReturn.getStatusCode();
				SdkLog.d(TAG, "uafReturn.statusCode = " + statusCode);

				if (statusCode != ServerStatusCode.OK.intValue()) {
					_rpCode = RPCode.convertServerCode(statusCode);
					throw new Exception("ask RegistrationnReqeust: server return error");
				}

				// 2. native: process the Registration UAFRequest from Intent.
				UAFMessage uafMsg = new UAFMessage(uafReturn.getUAFRequest(), null);

				// All four channel-binding fields are null.
				ChannelBinding chBind = new ChannelBinding(null, null, null, null);
				// The Intent is not dispatched to another app. It goes to UAFClient.processRequest
				// in this process, which reads the message extra and writes its reply back into
				// the same extra, read after the call.
				Intent fidoIntent = new Intent(
						"org.fidoalliance.intent.FIDO_OPERATION");
				fidoIntent.setType("application/fido.uaf_client+json");
				fidoIntent.putExtra("UAFIntentType",
						UAFIntentType.UAF_OPERATION.name());
				fidoIntent.putExtra("message", uafMsg.toString());
				fidoIntent.putExtra("channelBindings",
						chBind.toString());

				// processRequest's return value becomes the rpCode directly. Any value other than
				// SUCC ends the task here, and the finally block still reports that code with null
				// fidoData.
				_rpCode = (new UAFClient()).processRequest(fidoIntent);
				SdkLog.d(TAG, "in RPClient.RegistrationTask, resultCode=" + _rpCode);

				if (_rpCode != RPCode.SUCC) {
					return; 
				}

				// 3. webserver: send the Registration UAFResponse
				String msg = fidoIntent.getStringExtra("message");
				UAFMessage retMsg = new UAFMessage().parse(msg);
				if (retMsg == null) {
					throw new Exception("UAFMessage from UAFClient parse error");
				}
				SendUAFResponse uafResponse = new SendUAFResponse().setUAFMessage(retMsg);
				uafResponse.setUserName(_userName);
				// The authenticator's additional data may yield a RegisteredInfo; a null result is
				// replaced with an empty one after the server accepts.
				_registeredInfo = new RegisteredInfo().parse(retMsg.getAdditionalData());

				start = System.currentTimeMillis();
				responseSb = new StringBuilder();
				httpCode = mServerConnector.regresp(uafResponse, responseSb);
				ms = System.currentTimeMillis() - start;
				if (DEBUG.DEBUG) {
					SdkLog.d(TAG, "regResp: uafResponse=" + uafResponse.toString());
					SdkLog.d(TAG, "regResp: httpCode=" + httpCode + ", takes time(ms) = " + ms);
					SdkLog.d(TAG, "regResp: responseSb=" + responseSb.toString());
				}

				// Failure is reported when the HTTP status is not 200 or when the body does not
				// parse into a ServerResponse; in both cases the rpCode is converted from
				// httpCode.
				serverResponse = new ServerResponse().parse(responseSb.toString());
				if (httpCode != HttpURLConnection.HTTP_OK || serverResponse == null) {
					_rpCode = RPCode.convertServerCode(httpCode);
					throw new FidoException("send RegistrationResponse: http error: " + httpCode);
				}
				statusCode = serverResponse.getStatusCode();

				if (statusCode == ServerStatusCode.OK.intValue()) {
					// This must come before the getServerResponseField calls below, which read
					// aaid and keyID from the response stored here.
					mServerConnector.setServerResponse(serverResponse);

					// 4. save regedInfo into device DB
					if (_registeredInfo == null) {
						_registeredInfo = new RegisteredInfo();
					}
					// The user name, and the aaid and keyID from the server, overwrite whatever
					// the parsed additional data held, before the record is saved.
					_registeredInfo.setUserName(_userName);
					_registeredInfo.setAaid(mServerConnector.getServerResponseField("aaid"));
					_registeredInfo.setKeyID(mServerConnector.getServerResponseField("keyID"));

					mDBHelper.saveRegisteredInfo(_registeredInfo);

					// On success the caller receives a FidoReturn that carries only the saved
					// keyID.
					FidoReturn fidoReturn = new FidoReturn();
					fidoReturn.keyId = _registeredInfo.getKeyID();
					_fidoData = fidoReturn;
					_rpCode = RPCode.SUCC;
					SdkLog.v(TAG, "Registration completed successfully!");
				} else {
					// A rejection by the server is not an exception: the converted status and a
					// fixed message are reported, and nothing is saved.
					_rpCode = RPCode.convertServerCode(statusCode);
					_fidoData = "Registration failed!";
				}
			} catch (Exception e) {
				// Every throw above lands here. rpCode keeps the last value assigned before the
				// throw, and fidoData becomes the exception's text.
				e.printStackTrace();
				_fidoData = e.toString();
			} finally {
				// Runs on every path past the callback check, including the early return after
				// processRequest, so each task posts exactly one result.
				uiCallback(_rpClientCallback, _rpCode, _fidoData);
			}
		}
	}

	/**
	 * Follows the registration flow, but sends the transaction message with the request, only
	 * reads the local database, and reports a status message rather than key data.
	 */
	private class AuthenticationTask extends Thread {
		private String _username;
		private String _txMessage;
		private RPClientCallback _rpClientCallback = null;
		private int _rpCode;
		private Object _fidoData;

		public AuthenticationTask(String username,
				String txMessage, RPClientCallback rpClientCallback) {
			_username = username;
			_txMessage = txMessage;
			_rpClientCallback = rpClientCallback;
		}

		@Override
		public void run() {
			long start;
			long ms;
			if (_rpClientCallback == null) {
				SdkLog.e(TAG,
						"null callback, in RPClient.AuthenticationTask");
				return;
			}

			_rpCode = RPCode.RP_AUTH_UNKNOWN;
			_fidoData = null;

			try {
				// 1. webserver: ask for the Auth UAFRequest.
				start = System.currentTimeMillis();
				int resultCode = CheckLicense.checkLicenseCodeTask(mContext);
				ms = System.currentTimeMillis() - start;
				SdkLog.d(TAG, "CheckLicense takes time = " + ms + " ms");
				if(resultCode!=0){
					// Unlike registration, the license result goes through convertServerCode
					// before it becomes the rpCode.
					_rpCode = RPCode.convertServerCode(resultCode);
					throw new Exception("check License fail: " + CheckLicense.getLicenseErrorMessage(resultCode));
				}
				
				SdkLog.d(TAG, "UAF server URL = " + mServerConnector.getServerUrl());

				StringBuilder responseSb = new StringBuilder();
				ServerResponse serverResponse = null;

				start = System.currentTimeMillis();
				// authreq sends the user name and the transaction message together, and responseSb
				// receives the response body.
				int httpCode = mServerConnector.authreq(_username, _txMessage, responseSb);
				ms = System.currentTimeMillis() - start;
				SdkLog.d(TAG, "askAuthRequest: httpCode=" + httpCode + ", takes time(ms) = " + ms);
				if (DEBUG.DEBUG) {
					SdkLog.d(TAG, "askAuthRequest: uafRequest= " + mServerConnector.getSentData());
					SdkLog.d(TAG, "askAuthRequest: responseSb=" + responseSb.toString());
				}

				if (httpCode != HttpURLConnection.HTTP_OK) {
					_rpCode = RPCode.convertServerCode(httpCode);
					throw new Exception("ask AuthenticationReqeust: http error: " + httpCode);
				}

				ReturnUAFRequest uafReturn = new ReturnUAFRequest().parse(Operation.Auth, responseSb.toString());
				AuthenticationRequest authReqObj = (AuthenticationRequest) uafReturn.getReturnedObject();
				int statusCode = uafReturn.getStatusCode();
				SdkLog.d(TAG, "uafReturn.statusCode = " + statusCode);

				if (statusCode != ServerStatusCode.OK.intValue()) {
					_rpCode = RPCode.convertServerCode(statusCode);
					throw new Exception("ask AuthenticationReqeust: server return error");
				}

				// 2. native: process the Auth UAFRequest from Intent.
				JSONObject jAdditionalData = new JSONObject();
				RegisteredInfo regedInfo = mDBHelper.readRegisteredInfo(_username);
				if (regedInfo != null) {
					jAdditionalData.put("RegisteredInfo", regedInfo.toString());
				}

				UAFMessage uafMsg = new UAFMessage(uafReturn.getUAFRequest(), null);

				ChannelBinding chBind = new ChannelBinding(null, null, null, null);
				Intent fidoIntent = new Intent(
						"org.fidoalliance.intent.FIDO_OPERATION");
				fidoIntent.setType("application/fido.uaf_client+json");
				fidoIntent.putExtra("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
				fidoIntent.putExtra("message", uafMsg.toString());
				fidoIntent.putExtra("channelBindings", chBind.toString());

				_rpCode = (new UAFClient()).processRequest(fidoIntent);
				SdkLog.d(TAG, "in RPClient.AuthenticationTask, resultCode=" + _rpCode);

				// Any code other than SUCC from the authenticator step is reported as is, with
				// null fidoData, through the finally block.
				if (_rpCode != RPCode.SUCC) {
					return;
				}

				String msg = fidoIntent.getStringExtra("message");
				UAFMessage retMsg = new UAFMessage().parse(msg);
				if (retMsg == null) {
					throw new Exception("UAFMessage from UAFClient parse error");
				}
				// Unlike registration, no user name is set on the response.
				SendUAFResponse uafResponse = new SendUAFResponse()
						.setUAFMessage(retMsg);

				// 3. webserver: sent the RespAuth UAFResponse
				start = System.currentTimeMillis();
				responseSb = new StringBuilder();
				httpCode = mServerConnector.authresp(uafResponse, responseSb);
				ms = System.currentTimeMillis() - start;
				if (DEBUG.DEBUG) {
					SdkLog.d(TAG, "authResp: uafResponse=" + uafResponse.toString());
					SdkLog.d(TAG, "authResp: httpCode=" + httpCode + ", takes time(ms) = " + ms);
					SdkLog.d(TAG, "authResp: responseSb=" + responseSb.toString());
				}

				serverResponse = new ServerResponse().parse(responseSb.toString());
				// Either a non-200 status or a body that does not parse counts as failure, and the
				// rpCode comes from httpCode.
				if (httpCode != HttpURLConnection.HTTP_OK || serverResponse == null) {
					_rpCode = RPCode.convertServerCode(httpCode);
					throw new FidoException("send AuthenticationResponse: http error: " + httpCode);
				}

				statusCode = serverResponse.getStatusCode();
				if (statusCode == ServerStatusCode.OK.intValue()) {
					// A successful result carries only a fixed message string as fidoData.
					_rpCode = RPCode.SUCC; // statusCode of RPClientCallback
					_fidoData = "Authentication completed successfully!";
				} else {
					_rpCode = RPCode.convertServerCode(statusCode);
					_fidoData = "Authentication failed!";
				}

			} catch (Exception e) {
				e.printStackTrace();
				_fidoData = e.toString();
			} finally {
				uiCallback(_rpClientCallback, _rpCode, _fidoData);
			}
		}

	}

	/**
	 * Needs a RegisteredInfo with non-null aaid and keyID. There is no license check, and the only
	 * server round trip is the dereg request itself.
	 */
	private class DeregistrationTask extends Thread {
		private RegisteredInfo _regedInfo;
		private RPClientCallback _rpClientCallback = null;
		private int _rpCode;
		private Object _fidoData;

		public DeregistrationTask(RegisteredInfo regedInfo,
				RPClientCallback rpClientCallback) {
			_regedInfo = regedInfo;
			_rpClientCallback = rpClientCallback;
		}

		@Override
		public void run() {
			if (_rpClientCallback == null) {
				SdkLog.e(TAG, "null callback, in RPClient.DeregistrationTask");
				return;
			}

			_rpCode = RPCode.RP_DEREG_UNKNOWN;
			_fidoData = null;

			try {
				// 1. webserver: ask for the Dereg UAFRequest.
				if (_regedInfo == null)
					throw new NullPointerException("in RPClient.DeregistrationTask: null RegedInfo!!");

				String aaid = _regedInfo.getAaid();
				String keyID = _regedInfo.getKeyID();
				// A missing aaid or keyID is raised as a NullPointerException so it reaches the
				// common catch, which reports RP_DEREG_UNKNOWN with the exception text.
				if (aaid == null || keyID == null) {
					throw new NullPointerException("in RPClient.DeregistrationTask: null aaid or keyID");
				}
				SdkLog.d(TAG, "UAF server URL = " + mServerConnector.getServerUrl());

				StringBuilder responseSb = new StringBuilder();
				ServerResponse serverResponse = null;

				String username = _regedInfo.getUserName();
				// The user name sent to the server comes from the stored record, not from a
				// separate argument.
				int httpCode = mServerConnector.dereg(username, aaid, keyID,
						responseSb);
				SdkLog.d(TAG, "askDeregRequest: httpCode=" + httpCode);
				if (DEBUG.DEBUG) {
					SdkLog.d(TAG, "askDeregRequest: uafRequest= "
							+ mServerConnector.getSentData());
					SdkLog.d(TAG, "askDeregRequest: responseSb="
							+ responseSb.toString());
				}

				if (httpCode != HttpURLConnection.HTTP_OK) {
					_rpCode = RPCode.convertServerCode(httpCode);
					throw new Exception(
							"ask DeregistrationReqeust: http error : "
									+ httpCode);
				}

				ReturnUAFRequest uafReturn = new ReturnUAFRequest().parse(
						Operation.Dereg, responseSb.toString());
				DeregistrationRequest deregReqObj = (DeregistrationRequest) uafReturn
						.getReturnedObject();
				int statusCode = uafReturn.getStatusCode();
				SdkLog.d(TAG, "uafReturn.statusCode = " + statusCode);

				if (statusCode != ServerStatusCode.OK.intValue()) {
					_rpCode = RPCode.convertServerCode(statusCode);
					throw new Exception(
							"ask DeregistrationReqeust: server return error");
				}
				// 2. native: process the Dereg UAFRequest from Intent.
				mDBHelper.deleteRegisteredInfo(username);

				JSONObject jAdditionalData = new JSONObject();
				// Unlike authentication, the stored registration goes to UAFClient as the
				// message's additional data, serialized under the RegisteredInfo key.
				jAdditionalData.put("RegisteredInfo", _regedInfo.toString());
				UAFMessage uafMsg = new UAFMessage(uafReturn.getUAFRequest(),
						jAdditionalData.toString());

				ChannelBinding chBind = new ChannelBinding(null, null, null,
						null);
				Intent fidoIntent = new Intent(
						"org.fidoalliance.intent.FIDO_OPERATION");
				fidoIntent.setType("application/fido.uaf_client+json");
				fidoIntent.putExtra("UAFIntentType",
						UAFIntentType.UAF_OPERATION.name());
				fidoIntent.putExtra("message",
						uafMsg.toString());
				fidoIntent.putExtra("channelBindings",
						chBind.toString());

				_rpCode = (new UAFClient()).processRequest(fidoIntent);
				// On SUCC the caller gets back the same RegisteredInfo it passed in; any other
				// code is reported with null fidoData.
				if (_rpCode == RPCode.SUCC) {
					_fidoData = _regedInfo;
				} 
				SdkLog.d(TAG, "in RPClient.DeregistrationTask, resultCode="
						+ _rpCode);
			} catch (Exception e) {
				e.printStackTrace();
				_fidoData = e.toString();
			} finally {
				uiCallback(_rpClientCallback, _rpCode, _fidoData);
			}
		}

	}
}
