/*
 * Drives BLECardManager through Robolectric. Each test starts a screen through the manager and
 * builds that activity from the intent the app recorded. It fakes advertisements by calling the
 * scanner's registered callbacks directly, moves the main looper's clock forward to fire delayed
 * work, and polls the code array that the auth callback writes. The tests cover card picking, the
 * auth outcomes (card seen, timeout, user cancel, rotation, Bluetooth off, no card), and the
 * location-permission flow.
 */
package com.gt.blecard.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Card register / auth / permission screens, started from the application context as the app does. */
@RunWith(RobolectricTestRunner.class)
public class BLECardManagerTest {
    private static final String CARD = "AA:BB:CC:DD:EE:01";
    /**
     * awaitCode stops as soon as code[0] differs from this value.
     */
    private static final int NONE = 1;

    private Application app;
    private BLECardManager manager;
    /**
     * An array, so the anonymous callback can write into it.
     */
    private final int[] code = {NONE};
    /**
     * Kept so a test can recreate the auth screen as a rotation would.
     */
    private ActivityController<BLECardAuthActivity> authScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted by default so scans start directly; the permission tests deny it again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the singleton so each test gets a manager made with this test's application, with
        // no registered card left from an earlier test.
        Field instance = BLECardManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = BLECardManager.getInstance(app);
    }

    /** A card advertises: each scan callback gets its ScanResult. */
    private void see(String addr, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = adapter.getRemoteDevice(addr);
        shadowOf(dev).setName(name);
        // Every fake device sends the same record, so only address and name tell the cards apart.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, (byte) 0xFF, (byte) 0xCD, (byte) 0xAB});
        ScanResult result = new ScanResult(dev, record, -50, System.nanoTime());
        // When no scan is running there are no callbacks and the advertisement is lost.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private <T extends Activity> T launch(Class<T> cls) {
        // Takes the oldest started intent not yet read, so launches must follow the order in which
        // the app started its screens.
        return Robolectric.buildActivity(cls, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void idleFor(long ms) {
        // Advances the fake clock, running main-thread tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** startAuthActivity; the result comes from the scan thread, then after the 400 ms display delay. */
    private BLECardAuthActivity startAuth() {
        manager.startAuthActivity(new BLECardManager.AuthCallback() {
            @Override
            public void onResult(int c) {
                code[0] = c;
            }
        });
        // setup() runs the screen through create, start and resume.
        authScreen = Robolectric.buildActivity(BLECardAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return authScreen.get();
    }

    private void awaitCode() throws InterruptedException {
        // Each round sleeps 10 ms of real time so the scan thread can run, then advances the
        // looper 400 ms so the delayed result is posted. That is at most about 3 s real time and
        // 120 s looper time.
        for (int i = 0; i < 300 && code[0] == NONE; i++) {
            Thread.sleep(10);
            idleFor(400);
        }
    }

    @Test
    public void registerPickedCard() {
        manager.startRegActivity(null);
        BLECardRegActivity activity = launch(BLECardRegActivity.class);
        see(CARD, "IdemCard-01");
        see("AA:BB:CC:DD:EE:02", "IdemCard-02");
        idleFor(1000);
        ListView list = activity.findViewById(R.id.listBLECard);
        // Two different addresses give two rows.
        assertEquals(2, list.getCount());

        // With no row picked, Register keeps the screen open and registers nothing.
        activity.findViewById(R.id.btnRegisterBLECard).performClick();
        assertFalse(activity.isFinishing());
        assertFalse(manager.isBLECardRegistered());

        shadowOf(list).clickFirstItemContainingText("IdemCard-02");
        activity.findViewById(R.id.btnRegisterBLECard).performClick();
        assertTrue(manager.isBLECardRegistered());
        // The toast names the picked card.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" IdemCard-02"));
        assertTrue(activity.isFinishing());

        // A second run checks that Cancel closes the screen.
        manager.startRegActivity(null);
        activity = launch(BLECardRegActivity.class);
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authSucceedsWhenRegisteredCardIsSeen() throws Exception {
        manager.BLECard_reg(new BLECard("IdemCard-01", CARD));
        BLECardAuthActivity activity = startAuth();
        // A card that is not registered must not end the auth.
        see("AA:BB:CC:DD:EE:02", "IdemCard-02");
        see(CARD, "IdemCard-01");
        awaitCode();
        assertEquals(BLECardManager.AUTH_SUCC, code[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authFailsWhenCardIsNotSeenInTime() throws Exception {
        manager.BLECard_reg(new BLECard("IdemCard-01", CARD));
        startAuth();
        see("AA:BB:CC:DD:EE:02", "IdemCard-02");
        // Lets the whole scan time pass with only the other card in sight.
        idleFor(60000);
        awaitCode();
        assertEquals(BLECardManager.AUTH_FAIL, code[0]);
    }

    @Test
    public void authCancelledByUser() throws Exception {
        manager.BLECard_reg(new BLECard("IdemCard-01", CARD));
        BLECardAuthActivity activity = startAuth();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button is the user's cancel.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitCode();
        assertEquals(BLECardManager.AUTH_USER_CANCEL, code[0]);
        // the stopped scan thread's failure comes after the cancel: one result stands
        Thread.sleep(100);
        idleFor(1000);
        assertEquals(BLECardManager.AUTH_USER_CANCEL, shadowOf(activity).getResultCode());
        // The single RESULT_ACTION broadcast shows that the late scan failure sent nothing more.
        int results = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BLECardAuthActivity.RESULT_ACTION.equals(sent.getAction())) {
                results++;
            }
        }
        assertEquals(1, results);
    }

    @Test
    public void rotationDuringAuthKeepsOneAuth() throws Exception {
        manager.BLECard_reg(new BLECard("IdemCard-01", CARD));
        // Looper uptime, which idleFor advances.
        long start = SystemClock.uptimeMillis();
        startAuth();
        idleFor(30000);
        // Rebuilds the activity halfway through the scan time, as a rotation would.
        authScreen.recreate();
        idleFor(0);
        // The recreated screen must not add a second auth fragment.
        assertEquals(1, authScreen.get().getFragmentManager().getFragments().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        idleFor(30000);
        awaitCode();
        assertEquals(BLECardManager.AUTH_FAIL, code[0]);
        // the 60 s scan time counts from the start, not from the rotation
        assertTrue(SystemClock.uptimeMillis() - start < 62000);
    }

    @Test
    public void authFailsWhenBluetoothIsOff() throws Exception {
        manager.BLECard_reg(new BLECard("IdemCard-01", CARD));
        // With Bluetooth off and BLE scanning not always available, no scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BLECardAuthActivity activity = startAuth();
        awaitCode();
        assertEquals(BLECardManager.AUTH_FAIL, code[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authWithoutRegisteredCardFails() throws Exception {
        // Nothing is registered and nothing is seen, so the auth must fail on its own.
        BLECardAuthActivity activity = startAuth();
        awaitCode();
        assertEquals(BLECardManager.AUTH_FAIL, code[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanAsksLocationPermissionThenGoesOn() {
        // Without the permission the register screen starts CheckPermissionActivity instead of
        // scanning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startRegActivity(null);
        launch(BLECardRegActivity.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        CheckPermissionActivity check = launch(CheckPermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set first, so code that checks the permission again sees it granted.
        check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(0);
        assertTrue(check.isFinishing());
        // Exactly one scan started after the grant.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void rotationDuringPermissionRequestAsksOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startRegActivity(null);
        launch(BLECardRegActivity.class);
        ActivityController<CheckPermissionActivity> check =
                Robolectric.buildActivity(CheckPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(check.get()).getLastRequestedPermission();
        check.recreate();
        // The recreated instance must not ask again.
        assertNull(shadowOf(check.get()).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer reaches the recreated instance, carrying the first request's code.
        check.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idleFor(0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void interruptedPermissionRequestGrantsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startRegActivity(null);
        launch(BLECardRegActivity.class);
        CheckPermissionActivity check = launch(CheckPermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        // Empty arrays are how Android reports an interrupted permission request.
        check.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        idleFor(0);
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No scan starts after the interrupted request.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
