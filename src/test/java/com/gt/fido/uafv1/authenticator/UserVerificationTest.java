/*
 * Exercises each user-verification path under Robolectric: the RPClient biometric prompt, the
 * device-lock and fingerprint login activity, the transaction display, and register and sign after
 * a passed login. Blocking calls run on a worker thread while the test thread idles the main
 * looper and, once the prompt or screen appears, answers as the user would. onWorker coordinates
 * this and returns the call's result code. setUp makes the keyguard and the device report secure,
 * and single tests switch either off to reach the branches that run without a lock.
 */
package com.gt.fido.uafv1.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.gt.fido.crypto.BioType;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.uafv1.asm.KHAccessToken;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdRegister;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdSign;
import com.gt.fido.uafv1.core.Registry;
import com.gt.rpclientsdk.RPClient;
import com.gt.rpclientsdk.RPCode;
import com.lorvalia.host.Host;
import com.lorvalia.uafv1.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** User verification (BiometricPrompt, device lock, fingerprint) and transaction confirmation. */
@RunWith(RobolectricTestRunner.class)
public class UserVerificationTest {
    private Application app;
    private KeyguardManager keyguard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    /**
     * Runs the queued main-looper tasks and then sleeps 10 ms, repeating until done holds. It
     * gives up after 1000 rounds, at least 10 s, and does not tell the caller that it timed out.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs a blocking call on a worker thread, as its callers do; once `shown` holds, `answer`
     * plays the user.
     */
    private int onWorker(IntSupplier call, BooleanSupplier shown, Runnable answer) throws Exception {
        BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        // The worker adds the call's int result to the queue, while this thread keeps the main
        // looper turning so that UI work posted by the call can run.
        new Thread(() -> result.add(call.getAsInt())).start();
        idleUntil(shown);
        answer.run();
        idleUntil(() -> !result.isEmpty());
        // the prompt's own late callbacks settle before the next call
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // poll returns null if nothing arrives within a second, and unboxing that null to int
        // throws NullPointerException.
        return result.poll(1, TimeUnit.SECONDS);
    }

    /**
     * Starts the prompt from the test thread with a callback that queues its code, then waits for
     * that code on a worker through onWorker. An interrupted take yields -1.
     */
    private int startBioPrompt(Runnable answer) throws Exception {
        BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        new RPClient(app).startBioPrompt(app, (code, extra) -> result.add(code));
        return onWorker(() -> {
            try {
                return result.take();
            } catch (InterruptedException e) {
                return -1;
            }
        }, () -> ShadowBiometricPrompt.getCurrentPrompt() != null, answer);
    }

    @Test
    public void startBioPromptReportsTheUsersVerification() throws Exception {
        assertEquals(RPCode.SUCC, startBioPrompt(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        // The error constant comes from the platform BiometricPrompt, written out in full because
        // that class is not imported here.
        assertEquals(RPCode.BIO_USER_CANCELED, startBioPrompt(
                () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")));
        // a pending prompt ends at once (well within the 40 s wait), and not as a success
        assertNotEquals(RPCode.SUCC, startBioPrompt(RPClient::cancelBioPrompt));
    }

    @Test
    public void checkFingerAvail() {
        RPClient client = new RPClient(app);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertEquals(0, client.checkFingerAvail());
        shadowOf(keyguard).setIsKeyguardSecure(false);
        assertEquals(RPCode.BIO_NO_KEYGUARD, client.checkFingerAvail());
    }

    /**
     * Creates, starts and resumes TokenLoginActivity with EXTRA_FORCE_AUTH_TYPE set to type.
     */
    private ActivityController<TokenLoginActivity> tokenLogin(BioType type) {
        Intent intent = new Intent(app, TokenLoginActivity.class).putExtra(TokenLoginActivity.EXTRA_FORCE_AUTH_TYPE, type);
        return Robolectric.buildActivity(TokenLoginActivity.class, intent).setup();
    }

    @Test
    public void deviceLockAndFingerprintLogin() {
        // Runs the device-lock flow once for each answer. The activity must launch the
        // confirm-credential intent, and the result sent back decides its result code: OK gives
        // SUCC and cancel gives BIO_DEVLOCK_USER_CANCELED. The activity must finish either way.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            TokenLoginActivity activity = tokenLogin(BioType.DEVICELOCK).get();
            Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
            shadowOf(activity).receiveResult(confirm, answer, null);
            assertTrue(activity.isFinishing());
            assertEquals(answer == Activity.RESULT_OK ? RPCode.SUCC : RPCode.BIO_DEVLOCK_USER_CANCELED,
                    shadowOf(activity).getResultCode());
        }

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Fingerprint login is tried only after BiometricManager reports that it can authenticate.
        // The fingerprint shadow then reports a match, which must finish the activity with SUCC.
        TokenLoginActivity activity = tokenLogin(BioType.FINGER).get();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        assertTrue(activity.isFinishing());
        assertEquals(RPCode.SUCC, shadowOf(activity).getResultCode());
    }

    @Test
    public void deviceLockLoginRecreatedOrWithoutCredential() {
        ActivityController<TokenLoginActivity> controller = tokenLogin(BioType.DEVICELOCK);
        // The confirm intent is taken from the first instance so that its result can be fed to the
        // recreated one.
        Intent confirm = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // a rotation while the credential screen shows: one fragment, no second screen
        TokenLoginActivity activity = controller.recreate().get();
        // Exactly one fragment exists after the recreate and no second start is queued, so the
        // recreated activity keeps the pending request instead of asking again.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(RPCode.SUCC, shadowOf(activity).getResultCode());

        // a SIM lock but no PIN, pattern or password: no credential screen to wait for
        shadowOf(keyguard).setIsDeviceSecure(false);
        // With isDeviceSecure false, the activity finishes during setup with
        // BIO_DEVLOCK_NO_KEYGUARD, even though isKeyguardSecure is still true from setUp.
        activity = tokenLogin(BioType.DEVICELOCK).get();
        assertTrue(activity.isFinishing());
        assertEquals(RPCode.BIO_DEVLOCK_NO_KEYGUARD, shadowOf(activity).getResultCode());
    }

    /**
     * Returns a Runnable that plays the user on the transaction screen. It builds
     * TCDisplayActivity from the next intent started on the application, checks the displayed
     * text, and presses confirm for "confirm" or cancel for any other name. It then requires the
     * screen to finish.
     */
    private Runnable user(String button, String shownText) {
        return () -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            TCDisplayActivity tc = Robolectric.buildActivity(TCDisplayActivity.class, intent).setup().get();
            assertEquals(shownText, ((TextView) tc.findViewById(R.id.tc_text)).getText().toString());
            if (button.equals("confirm")) tc.btnConfirm_onClick(null);
            else tc.btnCancel_onClick(null);
            assertTrue(tc.isFinishing());
        };
    }

    @Test
    public void transactionConfirmation() throws Exception {
        // The screen counts as shown once an activity start is queued on the application. peek
        // leaves that start in place for user() to take.
        BooleanSupplier tcShown = () -> shadowOf(app).peekNextStartedActivity() != null;
        // tc_confirm_bg blocks until the user answers, so it runs through onWorker. Confirm must
        // yield SUCC and cancel must yield TCD_USER_CANCELED, and the shown text must be exactly
        // the text passed in.
        assertEquals(RPCode.SUCC, onWorker(() -> TCDisplayActivity.tc_confirm_bg(app, "Pay $1,500"), tcShown, user("confirm", "Pay $1,500")));
        assertEquals(RPCode.TCD_USER_CANCELED, onWorker(() -> TCDisplayActivity.tc_confirm_bg(app, "Pay $9"), tcShown, user("cancel", "Pay $9")));
    }

    /** An operation that asks for the login, with the user passing the prompt. */
    private int afterLogin(IntSupplier operation) throws Exception {
        // The operation blocks on the login prompt. The prompt counts as shown once the shadow has
        // a current prompt, and the answer is a successful authentication.
        return onWorker(operation, () -> ShadowBiometricPrompt.getCurrentPrompt() != null,
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    }

    @Test
    public void registerAndSignFailAfterLoginWhenTheMetadataIsMissing() throws Exception {
        // an install whose assets lack the metadata statement
        AppContext.setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means that code asking for the application context
                // still gets the overridden assets.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                // The system resources hold only framework assets, so lookups of the app's own
                // asset files find nothing.
                return Resources.getSystem().getAssets();
            }
        });
        UafAuthenticator authenticator = new UafAuthenticator();
        byte[] khAccessToken = new KHAccessToken().genToken("appID");
        CmdRegister register = new CmdRegister();
        register.attestation_type = Registry.TAG_ATTESTATION_BASIC_FULL;
        register.appid = "appID".getBytes();
        register.final_challenge = "challenge".getBytes();
        register.username = "alice".getBytes();
        register.keyhandle_access_token = khAccessToken;
        // Register reaches AUT_REG_EXCEPTION only after the login prompt has been passed.
        assertEquals(RPCode.AUT_REG_EXCEPTION, afterLogin(() -> authenticator.doRegister(register).status_code));

        CmdSign sign = new CmdSign();
        sign.appid = "appID".getBytes();
        sign.final_challenge = "challenge".getBytes();
        sign.keyhandles = new ArrayList<>();
        // The key handle is wrapped for the same access token with a new EC key's tag, so it
        // belongs to this sign command. The sign must still fail after login with
        // AUT_AUTH_EXCEPTION.
        sign.keyhandles.add(new RawKeyHandle(khAccessToken, new ECKeyPair().getPriKeyTag().getBytes(), "alice".getBytes()).wrap(app));
        assertEquals(RPCode.AUT_AUTH_EXCEPTION, afterLogin(() -> authenticator.doSign(sign).status_code));
    }
}
