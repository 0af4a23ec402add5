/*
 * Android test screen for the UAF client. On creation it shows a prompt to start it for a result
 * from another app. It carries helpers that fetch a trusted facets URL and log each step, and
 * TestFidoServer runs one of them on a worker thread. showResult and appendResult post status text
 * to the UI thread, and showBytes formats byte arrays as hex dumps for logs.
 */
package com.gt.fido.uafv1.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalia.uafv1.client.R;
import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.core.TrustedFacets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TestActivity extends Activity {
	private final String FIDO_SERVER = "https://192.168.1.16:8443";

	private final String CMD_REG_REQUEST = "/uaf/v1/reg/receive";
	private final String CMD_REG_RESPONSE = "/uaf/v1/reg/send";
	private final String CMD_AUTH_REQEUST = "/uaf/v1/auth/receive";
	private final String CMD_AUTH_RESPONSE = "/uaf/v1/auth/send";
	private final String CMD_LIST_AUTHNRS = "/uaf/v1/reg/list";
	private final String CMD_DEREGISTER = "/uaf/v1/reg/delete";
	private final int REQUEST_GETINFO = 101;
	private final int REQUEST_REGISTER = 102;
	private final int REQUEST_AUTHENTICATE = 103;
	private final int REQUEST_DEREGISTER = 104;
	private final int REQUEST_GETREGISTRATIONS = 105;
	private String mCurrentUser;

	/**
	 * Static so the helpers can reach the current instance; it is set in onCreate, and showResult
	 * and appendResult do nothing while it is null.
	 */
	private static TestActivity mActivity;
	private LinearLayout mActionContainer;


	private TextView mStatus;

	private final String TAG = "tester:";


	// for test only: accepts every host name
	public class AllAcceptHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_test);


		mActivity = this;

		mStatus = findViewById(R.id.txt_status);
		mActionContainer = findViewById(R.id.action_container);

		String ver = this.getString(R.string.sdk_name);
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the exception is ignored and the title keeps just the
			// SDK name.
			ver += "  v"+pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The title is set only when DEBUG.ENABLE_SHOW_TITLE is true.
		if(DEBUG.ENABLE_SHOW_TITLE){
			this.setTitle(ver);
		}

		mStatus.setText("Please exit and call from RPClient by startActivityForResult()");
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	/**
	 * Each call appends one full-width button to mActionContainer, so buttons appear in call
	 * order.
	 */
	private void addButton(String title, View.OnClickListener listener){
		Button btn = new Button(this);
		btn.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btn.setText(title);
		btn.setOnClickListener(listener);
		mActionContainer.addView(btn);
	}

	/**
	 * test Https connection for showing detailed error message in HttpsURLConnection
	 */
	private void testHttps(){
		try {
			// The numbered log points show how far the request got before an exception, which is
			// only printed and never rethrown.
			Log.e(TAG,"check point #1");
			URL url = new URL("https://192.168.1.16:8443/UAFSampleProxy/uaf/facets.uaf");
			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setDoOutput(false);
			httpConn.setInstanceFollowRedirects(false);
			httpConn.setRequestMethod("GET");

			httpConn.setRequestProperty("Content-Type", "application/fido+uaf; charset=utf-8");
			httpConn.setRequestProperty("charset", "utf-8");
			httpConn.setRequestProperty("Accept", "application/fido+uaf; charset=utf-8");

			Log.e(TAG,"check point #2");
			int responseCode = httpConn.getResponseCode();

			Log.e(TAG,"check point #3, responseCode="+responseCode);
			// For an error status getInputStream throws an IOException, so the body is read only
			// for successful responses and the catch logs the error.
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

			Log.e(TAG,"check point #4");
			String line;
			StringBuilder response = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				response.append(line);
				response.append('\n');
			}
			reader.close();

			httpConn.disconnect();

			Log.e(TAG,"check point #6: "+response.toString());
		}catch(Exception e){
			e.printStackTrace();	
		}

	}

	/**
	 * Test MyHttpClient & TrustedFacets.loadTrustedFromServer_bg()
	 */
	private void testMyHttpClient(){
		// This makes network calls, so it must run off the main thread; TestFidoServer starts it
		// on a new Thread.
		try{
			Log.d(TAG,"check point #1, load trustedFacet from: "+"https://192.168.1.16:8443/UAFSampleProxy/uaf/facets.uaf");
			MyHttpClient httpClient = new MyHttpClient(mActivity);
			StringBuilder sb = new StringBuilder();
			int code = httpClient.doGet("https://192.168.1.16:8443/UAFSampleProxy/uaf/facets.uaf", null, null, sb);
			Log.d(TAG,"check point #2, doGet httpCode="+code+", response="+sb.toString());

			TrustedFacets tf = TrustedFacets.loadTrustedFromServer_bg(mActivity, "https://192.168.1.16:8443/UAFSampleProxy/uaf/facets.uaf");
			Log.d(TAG,"check point #3, loadTrustedFromServer_bg="+tf.toString());

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request and result codes; data is ignored.
		Log.d(TAG, "requestCode="+requestCode+", resultCode="+resultCode);
	}

	/**
	 * Callable from any thread, because the view update is posted with runOnUiThread; showResult
	 * replaces the text and appendResult adds a new line.
	 */
	private void showResult(final String log){
		if(mActivity==null)
			return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, log);
				mStatus.setText(log);
			}});

	}
	private void appendResult(final String log){
		if(mActivity==null)
			return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, log);
				mStatus.append("\n"+log);
			}});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	/**
	 * A limit above the array length is clipped. Each row holds 16 bytes, numbered from 01, with a
	 * dash before the ninth. Example: 20 bytes give row 01 with 8 bytes, a dash and 8 more, then
	 * row 02 with the last 4.
	 */
	public static String showBytes(byte[] bytes, int limit){
		if(bytes==null)
			return "";
		if(limit>bytes.length)
			limit = bytes.length;
		StringBuilder str = new StringBuilder();
		String newLine = "\n";
		str.append("binary data: ");
		for(int i=0; i<limit; i++){
			if(i%16==0)
				str.append(newLine+String.format("%02d", i/16+1)+":");
			else if(i%8==0)
				str.append("-");
			str.append(String.format("%02x ", bytes[i]));
		}
		str.append(newLine);
		return str.toString();
	}
	/**
	 * Dumps the whole array; null gives an empty string.
	 */
	public static String showBytes(byte[] bytes){
		if(bytes==null)
			return "";
		return showBytes(bytes, bytes.length);
	}


	
	private class TestFidoServer implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clears the status before the worker thread runs; the test results go to the log, not
			// to mStatus.
			mStatus.setText("");
			Thread th = new Thread(){
				public void run(){
					testMyHttpClient();
				}
			};
			th.start();

		}
	}

	/**
	 * Listener that does nothing when clicked.
	 */
	private class DummyButton implements View.OnClickListener{
		@Override
		public void onClick(View v) {
		}
	}
}
