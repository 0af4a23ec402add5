/*
 * Checks for the fine-location permission, requests it when missing, and reports the outcome to
 * BLECardManager. The outcome goes out as a broadcast with RESULT_ACTION carrying RESULT_OK or
 * RESULT_CANCELED under RESULT_CODE. It is also set as the activity result before the activity
 * finishes. When nothing is missing, the activity finishes at once with RESULT_OK.
 */
package com.gt.blecard.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckPermissionActivity extends Activity {
    public static final String RESULT_ACTION = CheckPermissionActivity.class.getName() + ".RESULT_ACTION";
    public static final String RESULT_CODE = "RESULT_CODE";

    private static final int PERMISSION_REQEUST_CODE = 8001;
    /**
     * The permissions this screen checks; a request covers only those still missing.
     */
    private static String[] sPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String TAG = CheckPermissionActivity.class.getSimpleName();

    /**
     * Returns the permissions not yet granted; it is static so BLECardManager can check without
     * starting this activity.
     */
    public static String[] checkRequiredPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 permissions are granted at install time, so nothing is missing.
            return  new String[0];
        }

        List<String> list = new ArrayList<String>();
        for (String per: sPermissions) {
            if (context.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                list.add(per);
                Log.w(TAG, "required: " + per);
            }
        }

        return  list.toArray(new String[list.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_permission);

        String[] perms = checkRequiredPermission(this);
        if (perms.length > 0) {
            // The default result if the activity closes before the request is answered.
            setResult(RESULT_CANCELED);
            // after a configuration change the pending request's result comes to this activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && savedInstanceState == null) {
                requestPermissions(perms, PERMISSION_REQEUST_CODE);
            }
        }
        else {
            finishAndSendResult(RESULT_OK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is only logged, so any permission result is handled the same way.
        Log.e(TAG, "requestCode=" + requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));
        // an interrupted request delivers empty arrays: nothing was granted
        boolean granted = grantResults.length > 0;
        // Every listed permission must be granted and the first denial ends the check; for
        // example, [ACCESS_FINE_LOCATION] with result [-1] (PERMISSION_DENIED) gives
        // RESULT_CANCELED.
        for (int i=0; i<permissions.length; i++) {
            Log.d(TAG, permissions[i] + ": " + grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            finishAndSendResult(RESULT_OK);
        } else {
            finishAndSendResult(RESULT_CANCELED);
        }
    }

    private void finishAndSendResult(int resultCode) {
        Intent intent = new Intent(RESULT_ACTION);
        intent.putExtra(RESULT_CODE, resultCode);
        // The broadcast is how BLECardManager learns the outcome, since it starts this activity
        // with NEW_TASK from the application context rather than for a result.
        sendBroadcast(intent);

        // Also set as the activity result for any caller that used startActivityForResult.
        setResult(resultCode);
        finish();
    }
}
