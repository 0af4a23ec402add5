/*
 * Drives the sample app's register, password-login and transfer screens with the BLE card chosen
 * as the authentication type. setUp clears the SDK singleton so that each test's BLECardManager is
 * built on that test's application. chooseBleCard picks the card in AuthTypeDialog. authWithCard
 * checks that the card auth screen was started and builds it. It then delivers a scan result for
 * the card's address to every registered scan callback and runs the main looper until the starting
 * screen launches its next activity. The login and transfer tests register the card first, so the
 * scanned device is a known card.
 */
package com.lorvalia.rpclientsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gt.blecard.sdk.BLECard;
import com.gt.blecard.sdk.BLECardAuthActivity;
import com.gt.blecard.sdk.BLECardManager;
import com.gt.blecard.sdk.BLECardRegActivity;
import com.lorvalia.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The sample app with the BLE card chosen in the auth-type dialog; the card is seen by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BLECardSampleTest {
    /**
     * This Bluetooth address is used both for the registered card and for the scanned device, so
     * the two must stay equal.
     */
    private static final String CARD = "AA:BB:CC:DD:EE:01";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a new process: the SDK's singleton keeps the first context
        Field instance = BLECardManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Passing null as the object sets the static field, so the next getInstance call builds a
        // new manager.
        instance.set(null, null);
    }

    /** The user picks "BLE card" in the auth-type dialog. */
    private void chooseBleCard(AppCompatActivity activity) {
        new AuthTypeDialog().show(activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    }

    /** The card auth screen the app started; the registered card advertises; what `from` starts next. */
    private Intent authWithCard(Activity from) throws InterruptedException {
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(BLECardAuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(BLECardAuthActivity.class, auth).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = adapter.getRemoteDevice(CARD);
        shadowOf(dev).setName("IdemCard-01");
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, (byte) 0xFF, (byte) 0xCD, (byte) 0xAB});
        ScanResult result = new ScanResult(dev, record, -50, System.nanoTime());
        // Every scan callback that the auth screen registered with the shadow scanner receives the
        // result, as if the card had advertised once.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // At most 300 rounds, each moving the main looper clock by 400 ms, up to 120 simulated
        // seconds. peek leaves the intent in place for the getNextStartedActivity call below.
        for (int i = 0; i < 300 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void registerButtonOpensCardRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseBleCard(main);
        main.findViewById(R.id.btn_fido_register).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BLECardRegActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordLoginAsksCard() throws Exception {
        // Registers the card under the same address that the scan later reports.
        BLECardManager.getInstance(app).BLECard_reg(new BLECard("IdemCard-01", CARD));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        chooseBleCard(login);
        ((EditText) login.findViewById(R.id.edit_username)).setText("carol");
        ((EditText) login.findViewById(R.id.edit_userpass)).setText("p");
        login.findViewById(R.id.btn_userpass_login).performClick();
        // With the card chosen, a correct login goes through card authentication before
        // MainActivity opens.
        assertEquals(MainActivity.class.getName(), authWithCard(login).getComponent().getClassName());
    }

    @Test
    public void transferAsksCard() throws Exception {
        BLECardManager.getInstance(app).BLECard_reg(new BLECard("IdemCard-01", CARD));
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        chooseBleCard(transfer);
        ((EditText) transfer.findViewById(R.id.edit_amount)).setText("1500");
        transfer.findViewById(R.id.btn_transfer).performClick();
        Intent next = authWithCard(transfer);
        Activity alert = Robolectric.buildActivity(AlertActivity.class, next).setup().get();
        // A successful card authentication leads to an alert showing transfer_succ, and the
        // transfer screen finishes.
        assertEquals(app.getString(R.string.transfer_succ),
                ((TextView) alert.findViewById(R.id.txt_alert_message)).getText().toString());
        assertTrue(transfer.isFinishing());
    }
}
