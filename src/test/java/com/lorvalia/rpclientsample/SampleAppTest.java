/*
 * Drives the sample app's login, main, transfer and unit-test screens under Robolectric as a user
 * would. setUp installs the sample licence key, which the SDK refuses, and saves alice as the last
 * login user. As a result every FIDO call ends with the licence error code, and the tests check
 * how each screen shows it. waitFor pumps the main looper until a condition holds, alertShown
 * builds the AlertActivity a screen started and returns its message, and button finds a
 * UnitTestActivity action button by its caption. Registrations are written through the SDK's own
 * database handler, so the screens see them as the SDK stored them.
 */
package com.lorvalia.rpclientsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPClientUtil;
import com.gt.rpclientsdk.RPCode;
import com.lorvalia.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The sample app's screens, driven as a user drives them; FIDO calls end at the licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        RPClientUtil.setLicenseInit(app, null, "YOUR_LICENSE_KEY");
        RPClientUtil.saveLastLoginUser(app, "alice");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; the final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String str(int resId) {
        return app.getString(resId);
    }

    /** The message of the AlertActivity that the screen started last. */
    private String alertShown(Activity from) {
        // This consumes the screen's next started intent, so each call checks a new launch.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), next.getComponent().getClassName());
        Activity alert = Robolectric.buildActivity(AlertActivity.class, next).setup().get();
        return ((TextView) alert.findViewById(R.id.txt_alert_message)).getText().toString();
    }

    private Button button(Activity activity, String caption) {
        // Each child of action_container is cast to Button, so the container must hold only
        // buttons; a missing caption fails with the caption as the message.
        LinearLayout container = activity.findViewById(R.id.action_container);
        for (int i = 0; i < container.getChildCount(); i++)
            if (((Button) container.getChildAt(i)).getText().toString().equals(caption))
                return (Button) container.getChildAt(i);
        throw new AssertionError(caption);
    }

    @Test
    public void passwordLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.edit_username);
        EditText pass = login.findViewById(R.id.edit_userpass);
        Button button = login.findViewById(R.id.btn_userpass_login);
        // Nothing is registered yet, so the FIDO login button is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.btn_fido_login).getVisibility());

        // The checks run in order, each with its own toast: empty username, then empty password,
        // then a wrong password.
        button.performClick();
        assertEquals(str(R.string.toast_empty_username), ShadowToast.getTextOfLatestToast());
        user.setText("alice");
        button.performClick();
        assertEquals(str(R.string.toast_empty_password), ShadowToast.getTextOfLatestToast());
        pass.setText("x");
        button.performClick();
        assertEquals(str(R.string.toast_wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password clears both fields.
        assertEquals("", user.getText().toString());
        assertEquals("", pass.getText().toString());

        user.setText("carol");
        pass.setText("p");
        button.performClick();
        // carol with password p is accepted: MainActivity starts, and carol replaces alice as the
        // last login user.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("carol", RPClientUtil.getLastLoginUser(app));
    }

    @Test
    public void fidoLoginAndViewRegisteredMenu() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_registered));
        // With nothing registered, the menu shows the text null, followed by a toast with the SDK
        // version.
        assertTrue(ShadowToast.showedToast("null"));
        assertEquals(RPClientUtil.getFidoSdkVersionName(), ShadowToast.getTextOfLatestToast());

        RegisteredInfo info = new RegisteredInfo();
        info.setUserName("bob");
        info.setAaid("0019#1005");
        info.setKeyID("a2V5");
        // stored as the SDK stores a registration (RegInfoDBHandler is package-private)
        Constructor<?> db = Class.forName("com.gt.rpclientsdk.RegInfoDBHandler").getDeclaredConstructor(Context.class);
        db.setAccessible(true);
        Object handler = db.newInstance(app);
        Method save = handler.getClass().getDeclaredMethod("saveRegisteredInfo", RegisteredInfo.class);
        save.setAccessible(true);
        save.invoke(handler, info);
        // A new LoginActivity is built so that it reads the registration that now exists.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_registered));
        assertTrue(ShadowToast.showedToast(new RPClient(app).readRegisteredInfo().get(0).toString()));

        Button fido = login.findViewById(R.id.btn_fido_login);
        assertEquals(View.VISIBLE, fido.getVisibility());
        // The registered user bob fills the username field instead of alice, the last login user.
        assertEquals("bob", ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
        fido.performClick();
        // The button stays disabled while the call runs and is enabled again when the licence
        // error comes back.
        assertFalse(fido.isEnabled());
        waitFor(fido::isEnabled);
        assertEquals("Error: " + RPCode.convertServerCode(RPCode.LICENSE_FORMAT_ERROR), alertShown(login));
    }

    @Test
    public void mainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView ad = main.findViewById(R.id.img_ad);
        assertEquals(R.drawable.ad01, shadowOf(ad.getDrawable()).getCreatedFromResId());
        // Twelve seconds of main looper time change the ad image from ad01 to ad02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(R.drawable.ad02, shadowOf(ad.getDrawable()).getCreatedFromResId());

        // The click handlers are called directly with a null view.
        main.btnPayment_onClick(null);
        assertEquals(str(R.string.toast_button_no_function), ShadowToast.getTextOfLatestToast());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fido_deregister));
        // Without a registration, the deregister menu item shows a toast.
        assertEquals(str(R.string.main_fido_no_registered), ShadowToast.getTextOfLatestToast());

        main.btnAccount_onClick(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        // The account screen shows the 100,000 deposit that the transfer test later checks is
        // unchanged.
        assertTrue(((TextView) account.findViewById(R.id.txt_account)).getText().toString().contains("$100,000"));

        ImageView register = main.findViewById(R.id.btn_fido_register);
        register.performClick();
        assertFalse(register.isEnabled());
        waitFor(register::isEnabled);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bio_types));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 selects the BLE card, and the choice is read back through the application
        // context.
        types.getListView().performItemClick(null, 1, 1);
        assertEquals(AuthTypeDialog.AuthType.BLECARD, AuthTypeDialog.getAuthType(app));

        // Back on the main screen opens a logout confirmation, and its positive button finishes
        // the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void transfer() throws Exception {
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        EditText to = transfer.findViewById(R.id.edit_to_account);
        EditText amount = transfer.findViewById(R.id.edit_amount);
        Button send = transfer.findViewById(R.id.btn_transfer);

        to.setText("");
        send.performClick();
        assertEquals(str(R.string.transfer_bad_toAccount), ShadowToast.getTextOfLatestToast());
        // With a valid account number, each bad amount is tried: empty, zero, and 100001, one
        // above the 100,000 deposit.
        to.setText("3080111195759");
        for (String bad : new String[] {"", "0", "100001"}) {
            // The toast record is reset so that each amount's check sees its own toast, not the
            // previous identical one.
            ShadowToast.reset();
            amount.setText(bad);
            send.performClick();
            assertEquals(str(R.string.transfer_bad_amount), ShadowToast.getTextOfLatestToast());
        }

        amount.setText("1500");
        send.performClick();
        assertFalse(send.isEnabled());
        waitFor(send::isEnabled);
        // The transfer fails at the licence refusal, and the deposit keeps its starting value of
        // 100,000.
        assertEquals(str(R.string.transfer_failed) + ", " + RPCode.convertServerCode(RPCode.LICENSE_FORMAT_ERROR), alertShown(transfer));
        assertEquals(100000, AccountActivity.getNtdDeposit(app));
    }

    @Test
    public void unitTestButtons() throws Exception {
        UnitTestActivity test = Robolectric.buildActivity(UnitTestActivity.class).setup().get();
        TextView status = test.findViewById(R.id.txt_status);
        // The status line greets the last login user saved in setUp.
        assertEquals(str(R.string.welcome) + " alice", status.getText().toString());

        Button reg = button(test, "REGISTER");
        reg.performClick();
        waitFor(reg::isEnabled);
        // Register shows the raw licence code, while authentication and transaction show it after
        // convertServerCode.
        assertEquals("FidoReg result: " + RPCode.LICENSE_FORMAT_ERROR, status.getText().toString());

        Button auth = button(test, "AUTHENTICATION");
        auth.performClick();
        waitFor(auth::isEnabled);
        assertEquals("FidoAuth result: " + RPCode.convertServerCode(RPCode.LICENSE_FORMAT_ERROR), status.getText().toString());

        Button tx = button(test, "TRANSACTION");
        // TRANSACTION first asks for confirmation in an alert dialog.
        tx.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling shows user_cancelled, and the button is enabled again at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.user_cancelled), status.getText().toString());
        assertTrue(tx.isEnabled());
        tx.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the transaction call, so the test waits for the button to be
        // re-enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(tx::isEnabled);
        assertEquals("FidoTx result: " + RPCode.convertServerCode(RPCode.LICENSE_FORMAT_ERROR), status.getText().toString());

        button(test, "DEREGISTER").performClick();
        // With nothing registered, DEREGISTER shows a toast.
        assertEquals("NO registered info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transactionDialogAfterRotation() {
        ActivityController<UnitTestActivity> controller = Robolectric.buildActivity(UnitTestActivity.class).setup();
        button(controller.get(), "TRANSACTION").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated while the confirmation dialog is open, as on a rotation.
        // Confirming the latest dialog afterwards must leave the recreated activity's TRANSACTION
        // button enabled.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(controller.get(), "TRANSACTION").isEnabled());
    }
}
