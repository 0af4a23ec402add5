/*
 * Finds nearby BLE cards by scanning, keeps one registered card in shared preferences, and checks
 * for that card by its address. startScan first checks location permission; if it is missing,
 * CheckPermissionActivity takes over and scanning resumes through a broadcast. Otherwise startScan
 * starts a low-power LE scan and arms a 60-second timeout, and each scan result passes through the
 * scan callback into mFoundCards. mCurrentState is shared between the scan calls and the
 * authentication worker thread, whose polling loop runs only while it reads START_SCAN. stopScan,
 * whether called directly, by the timeout or by the worker, sets IDLE and so ends that loop.
 */
package com.gt.blecard.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * Found BLE card and did auth
 * Provide Register/DeRegister/auth API
 */
public class BLECardManager {
    /**
     * The single shared instance, created lazily by getInstance; it holds only the application
     * context, so it can outlive any one activity.
     */
    private static BLECardManager mInstance;

    private final BluetoothEventReceiver mBtEventReceiver = new BluetoothEventReceiver();
    private Context mContext;
    private BluetoothAdapter mBtAdapter;
    private ScanCallback mLeScanCallback;

    private Handler mHandler;
    private Runnable mStopScanRunnable;
    /**
     * Volatile because the authentication thread reads it in a loop while the main thread and the
     * scan timeout write it.
     */
    private volatile State mCurrentState;
    /**
     * Replaced by a new list on each startScan rather than cleared, so a list obtained earlier
     * from getFoundCards keeps the old scan's cards. Access goes through the synchronized add and
     * lookup methods.
     */
    private ArrayList<BLECard> mFoundCards;
    /**
     * Written by the authentication worker and read by the posted callback; reset to AUTH_FAIL at
     * each BLECard_auth call.
     */
    private int mAuthResult;

    private static final String TAG = BLECardManager.class.getSimpleName();

    private static final String PREF_FILE_NAME = "com.lorvalia.pref";
    private static final String PREF_REGISTERED_CARD = "PREF_REGISTERED_CARD";
    private static final String GTBLE_SERVICE_UUID = "00006006-0000-1000-8000-00805f9b34fb";
    /**
     * In milliseconds, so a scan stops itself after 60 seconds unless it is stopped sooner.
     */
    private static final int BLE_SCAN_DURATION = 60000;
    private static final int MANUFACTURERID_IDEMCARD = 0xABCD; //43981
    private static final int MANUFACTURERID_GTRUSTID = 0xFFFF; //65535

    public final static int REG_SUCC = 0;
    public final static int REG_FAIL = -1001;
    public final static int REG_USER_CANCEL = -1002;

    public final static int AUTH_SUCC = 0;
    public final static int AUTH_FAIL = -2001;
    public final static int AUTH_USER_CANCEL = -2002;

    public interface RegCallback {
        void onResult(int code);
    }

    public interface AuthCallback {
        void onResult(int code);
    }

    private enum State {IDLE, START_SCAN}

    private BLECardManager(Context context) {
        mContext = context.getApplicationContext();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mLeScanCallback = new MyLeScanCallback_api21();

        // Bound to the looper of the thread that first calls getInstance; the scan timeout runs
        // there.
        mHandler = new Handler();
        mCurrentState = State.IDLE;
        mFoundCards = new ArrayList<>();
        mStopScanRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"BLE scanning timeout");
                stopScan();
            }
        };
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static BLECardManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new BLECardManager(context);
        }
        return mInstance;
    }

    //Permission must have been granted
    public void stopScan() {
        // Cancels the pending timeout so that an earlier scan's timer cannot cut short a later
        // startScan.
        mHandler.removeCallbacks(mStopScanRunnable);
        // Set before the scanner is stopped, so the authentication loop sees IDLE and exits even
        // when no scanner exists.
        mCurrentState = State.IDLE;
        // null while Bluetooth is off: then no scan runs
        BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mLeScanCallback);
        }
        Log.w(TAG, "scan stopped");
        Log.w("maxAdv", "scan stopped");
    }

    public void startScan() {
        // When permissions are missing, the check opens the permission screen and the receiver
        // calls startScan again once they are granted; until then the state stays IDLE.
        if (!checkRunTimePermissionOK(State.START_SCAN)) {
            mCurrentState = State.IDLE;
            return;
        }

        mCurrentState = State.START_SCAN;

        ArrayList<ScanFilter> filters = genFilters();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        mFoundCards = new ArrayList<>();
        BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            mCurrentState = State.IDLE;
            return;
        }
        scanner.startScan(filters, settings, mLeScanCallback);

        // Removing first keeps a single timeout: calling startScan twice restarts the 60-second
        // window instead of letting the older timer stop the new scan early.
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.postDelayed(mStopScanRunnable, BLE_SCAN_DURATION);
        Log.d(TAG,"start new LE scan ........");

    }

    /**
     * Stores the card as the single registered one, replacing any earlier card; null is rejected
     * with REG_FAIL.
     */
    public int BLECard_reg(BLECard card) {
        if (card == null) {
            return REG_FAIL;
        }
        saveCardInfo(card);
        return REG_SUCC;
    }


    public void BLECard_auth(final AuthCallback callback) {
        final BLECard regedCard = loadCardInfo();
        if (regedCard == null) {
            Log.d(TAG, "No registered card!");
            // The failure is posted to the caller's looper, so the callback runs after this method
            // returns rather than inside it.
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(AUTH_FAIL);
                }
            });
            return;
        }
        // If startScan returns early (permission missing or no scanner), the state is IDLE, the
        // loop below never runs and the result stays AUTH_FAIL.
        startScan();
        // Captured on the calling thread so the worker can post the result back to it.
        final Looper callerLooper = Looper.myLooper();
        mAuthResult = AUTH_FAIL;

        Thread t = new Thread() {
            @Override
            public void run() {
                // Polls until the card's address shows up, or until stopScan or the timeout sets
                // IDLE; for example, a card seen after 5 seconds gives AUTH_SUCC, and no card
                // within 60 seconds gives AUTH_FAIL.
                while (mCurrentState == BLECardManager.State.START_SCAN) {
                    if (isCardFound(regedCard)) {
                        mAuthResult = AUTH_SUCC;
                        break;
                    }
                }

                // Stops the scan on success as well, so it does not run on until the timeout.
                stopScan();

                final Handler resultHandler = new Handler(callerLooper);
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(mAuthResult);
                    }
                });
            }
        };
        //Execute authentication in another thread to avoid workload in main thread
        t.start();
    }


    /**
     * Clears the stored card and returns REG_SUCC whether or not a card was registered.
     */
    public int BLECard_dereg() {
        saveCardInfo(null);
        return REG_SUCC;
    }

    public boolean isBLECardRegistered() {
        // Registered means loadCardInfo returned a card, so a read or parse failure counts as not
        // registered.
        return (loadCardInfo() != null);
    }


    public void startRegActivity(final BLECardManager.RegCallback callback) {
        Intent intent = new Intent(mContext, BLECardRegActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void startAuthActivity(final BLECardManager.AuthCallback callback) {
        // A one-shot receiver that unregisters itself on the first result, so each call registers
        // its own.
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContext.unregisterReceiver(this);

                // A result broadcast without the extra counts as AUTH_FAIL.
                int result = intent.getIntExtra(BLECardAuthActivity.RESULT_CODE, AUTH_FAIL);
                callback.onResult(result);

            }
        };

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(BLECardAuthActivity.RESULT_ACTION);
        // Registered before the activity starts, so its result broadcast cannot arrive while
        // nothing is listening.
        registerAppReceiver(resultReceiver, intentToReceiveFilter);

        Intent intent = new Intent(mContext, BLECardAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // API 33 and later use the platform flag; older versions get the same not-exported
        // registration through ContextCompat, so broadcasts from other apps do not reach these
        // receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(mContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private ArrayList<ScanFilter> genFilters() {
        ParcelUuid UUID_MASK = new ParcelUuid(new UUID(0xFFFFFFFF00000000L, 0x0000000000000000L));
        ParcelUuid UUID_GTBLE = new ParcelUuid(UUID.fromString(GTBLE_SERVICE_UUID));

        ArrayList<ScanFilter> filterList = new ArrayList<>();

        new ScanFilter.Builder()
                .setServiceUuid(UUID_GTBLE, UUID_MASK);

        return filterList;
    }

    public ArrayList<BLECard> getFoundCards() {
        return mFoundCards;
    }


    /**
     * Runs on the scan callback thread while isCardFound runs on the authentication thread; both
     * lock this manager around mFoundCards.
     */
    private synchronized void addFoundCard(ScanResult result) {
        if (result == null) {
            return;
        }

        BluetoothDevice device = result.getDevice();
        if (device == null || device.getName() == null) {
            return;
        }

        // Only devices whose advertised name begins with "IdemCard" are kept; nameless devices
        // were already dropped above.
        if (!device.getName().startsWith("IdemCard")) {
            return;
        }

        String name = device.getName();
        String address = device.getAddress();

        // Deduplicates by MAC address, so a card reported by many advertisements is stored once,
        // under the first name seen.
        for (BLECard c: mFoundCards) {
            if (c.addr.equals(address)) {
                //Duplicated
                return;
            }
        }

        BLECard card = new BLECard(name, address);
        card.serviceUuid = GTBLE_SERVICE_UUID;
        card.device = device;

        mFoundCards.add(card);
    }

    private void showScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        SparseArray<byte[]> manufacMap = result.getScanRecord().getManufacturerSpecificData();

        String manufacData = "manufacData=";
        for (int i=0; i<manufacMap.size(); i++) {
            int id = manufacMap.keyAt(i);
            byte[] data = manufacMap.get(id);
            // Each entry shows the manufacturer id in upper-case hex followed by its bytes; for
            // example, id 43981 becomes "{ABCD=[...]}".
            manufacData += String.format("{%s=[%s]}", Integer.toHexString(id).toUpperCase(), Util.bytesToHex(data));
        }

        String service_uuid = "[";
        List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
        if (parcelUuids != null) {
            for (ParcelUuid uid : parcelUuids) {
                // Every UUID gets a trailing ", ", so two UUIDs log as "[a, b, ]".
                service_uuid += (uid.toString()+", ");
            }
        }
        service_uuid += "]";

        String devName = device.getName();
        String addr = device.getAddress();

        //UUID
        String dev_uuid = "[";
        if (device.getUuids() != null) {
            for (ParcelUuid uid : device.getUuids()) {
                dev_uuid += (uid.toString()+", ");
            }
        }
        dev_uuid += "]";

        StringBuilder builder = new StringBuilder();
        builder.append("From: " + devName + ": " + "\n");
        builder.append(manufacData + "\n");
        builder.append("service uuid = " + service_uuid + "\n");
        builder.append("device  uuid = " + dev_uuid + "\n");
        builder.append("mac = " + addr + "\n");
        builder.append("rssi = " + rssi + "\n");
        builder.append("\n");
        // Cards named IdemCard log at info level and all other devices at debug level, so the two
        // can be filtered apart.
        if (devName != null && devName.startsWith("IdemCard")) {
            Log.i("maxAdv:(@348)", builder.toString());
        } else {
            Log.d("maxAdv:(@348)", builder.toString());
        }
    }



    /**
     * Matches on address alone; the stored name plays no part.
     */
    private synchronized boolean isCardFound(BLECard card) {
        for (BLECard c: mFoundCards) {
            if (c.addr.equals(card.addr)) {
                return true;
            }
        }
        return false;
    }

    private void saveCardInfo(BLECard card) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (card == null) {
            Log.d(TAG, "remove registered card");
            // apply writes to disk in the background, but a later loadCardInfo on the same
            // preferences sees the change at once.
            pref.edit().remove(PREF_REGISTERED_CARD).apply();
        } else {
            String jsonString = card.toJSONString();
            pref.edit().putString(PREF_REGISTERED_CARD, jsonString).apply();
        }
    }

    private BLECard loadCardInfo() {
        BLECard card = null;
        try {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

            // Without a saved card the string "{}" is parsed, and whether that yields null is
            // decided by BLECard.parseJSONString.
            String jsonString = pref.getString(PREF_REGISTERED_CARD, "{}");
            card = new BLECard().parseJSONString(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return card;
    }

    //Make sure Permission is granted
    private boolean checkRunTimePermissionOK(State nextState) {
        // An empty array means every required permission is held, or the platform predates runtime
        // permissions.
        String[] perssions = CheckPermissionActivity.checkRequiredPermission(mContext);
        if (perssions.length > 0) {
            //Scanning resumes from the permission result receiver
            mCurrentState = nextState;

            // Registered before the permission activity starts so its broadcast is not missed; the
            // receiver removes itself when the broadcast arrives.
            BroadcastReceiver resultReceiver = new CheckPermissionResultReceiver();

            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction(CheckPermissionActivity.RESULT_ACTION);
            registerAppReceiver(resultReceiver, intentToReceiveFilter);

            Intent intent = new Intent(mContext, CheckPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // Tells startScan to give up for now; scanning continues only from the receiver.
            return false;
        }
        return true;
    }

    private class CheckPermissionResultReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(this);

            // A missing extra defaults to 1, which differs from Activity.RESULT_OK (-1), so it is
            // treated as denied.
            int result = intent.getIntExtra(CheckPermissionActivity.RESULT_CODE, 1);
            Log.d(TAG, "CheckPermissionResult = " + result);
            if (result != Activity.RESULT_OK) {
                Log.w(TAG, "Bluetooth permission not granted!");
            } else {
                // startScan checks permissions again, so if they are still missing the permission
                // screen opens once more.
                Log.i(TAG, "Bluetooth permission granted! Continue to startScan" );
                //Permission granted, continue to startScan()
                startScan();
            }
        }
    }

    /**
     * Logs classic discovery, pairing, bond and ACL events and does nothing else with them.
     */
    private class BluetoothEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE stands for a missing RSSI extra.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                String msg = "Device found: " + device.getName() + ", " + device.getAddress() + ", rssi = " + rssi + ", bounded = " + (device.getBondState() ==  BluetoothDevice.BOND_BONDED);
                Log.d(TAG, msg);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_STARTED <<<<<<<<<<<<<<");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED <<<<<<<<<<<<<<");
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                Log.i(TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST <<<<<<<<<<<<<<");
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED <<<<<<<<<<<<<<");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED <<<<<<<<<<<<<<");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED <<<<<<<<<<<<<<");
            }
        }
    }

    private class MyLeScanCallback_api21 extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.v(TAG + ", Line:249", "ScanResult.toString = " + result.toString());
            // Logging comes before the name and address checks, so every scanned device is logged,
            // not only cards.
            showScanResult(result);
            addFoundCard(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed start is only logged; the state stays START_SCAN until the timeout or
            // stopScan.
            Log.e(TAG, "onScanFailed = " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only counted in the log; none of them reach mFoundCards.
            Log.d(TAG, "onBatchScanResults = " + results.size());
        }
    }

}
