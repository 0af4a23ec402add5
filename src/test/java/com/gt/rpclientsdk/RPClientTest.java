/*
 * Runs RPClient with a StandardServerConnector under Robolectric after the licence was set up with
 * the sample key, which the licence check refuses. Register and authenticate stop at that refusal
 * before any data is sent. Deregistering a locally stored registration still contacts the server:
 * with UafServerStandIn running it reports NOT_FOUND, and with no server it reports the HTTP
 * failure. The await helper turns each asynchronous callback into a return value.
 */
package com.gt.rpclientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.client.RegisteredInfo;
import com.gt.fido.uafv1.core.ServerStatusCode;
import com.lorvalia.host.Host;
import com.lorvalia.host.UafServerStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RPClientTest {
    private Application app;
    private StandardServerConnector connector;
    private RPClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // As LoginActivity starts the SDK: the sample licence key, which the licence check refuses.
        RPClientUtil.setLicenseInit(app, null, "YOUR_LICENSE_KEY");
        connector = new StandardServerConnector(app);
        client = new RPClient(app).setServerConnector(connector);
    }

    @Test
    public void registerAndAuthenticateEndAtTheLicenceRefusal() throws Exception {
        assertEquals(RPCode.LICENSE_FORMAT_ERROR, await(cb -> client.register("alice", cb))[0]);
        // Register reports the licence code as it is, while authenticate reports it after passing
        // it through convertServerCode.
        assertEquals(RPCode.convertServerCode(RPCode.LICENSE_FORMAT_ERROR),
                await(cb -> client.authenticate("alice", "Pay 100", cb))[0]);
        // Nothing was built for the server, let alone sent.
        assertEquals("", connector.getSentData());
    }

    @Test
    public void deregisterReportsTheServersAnswer() throws Exception {
        // start returns the running server, and stopping it in finally keeps a failed assertion
        // from leaving it up for later tests.
        UafServerStandIn server = new UafServerStandIn(app).start();
        try {
            RegisteredInfo stored = storeRegistration();
            // The server holds no registration for alice (none can pass the licence to reach it).
            assertEquals(RPCode.convertServerCode(ServerStatusCode.NOT_FOUND), await(cb -> client.deregister(stored, cb))[0]);
            // The local record is still readable after the server's NOT_FOUND answer.
            assertNotNull(client.readRegisteredInfo("alice"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deregisterReportsAnUnreachableServer() throws Exception {
        // No server is started here, so the HTTP request fails.
        RegisteredInfo stored = storeRegistration();
        Object[] result = await(cb -> client.deregister(stored, cb));
        assertEquals(RPCode.convertServerCode(MyHttpClient.APIERR_UNKNOWN), result[0]);
        // The callback's second argument carries the exception text of the failed request.
        assertEquals("java.lang.Exception: ask DeregistrationReqeust: http error : 900", result[1]);
    }

    /**
     * Saves through RegInfoDBHandler directly, then reads the record back through the client, so
     * the test holds exactly what deregister is given.
     */
    private RegisteredInfo storeRegistration() {
        RegisteredInfo info = new RegisteredInfo();
        info.setUserName("alice");
        info.setAaid("0019#1005");
        info.setKeyID("q1Tn0b3yB4m2xWc8ZfJkLr6sVdHu9pEaNiOgYtQ5l7M");
        new RegInfoDBHandler(app).saveRegisteredInfo(info);
        return client.readRegisteredInfo("alice");
    }

    /** Runs the call and waits for its callback, which RPClient posts to the main looper. */
    private Object[] await(Consumer<RPClientCallback> call) throws InterruptedException {
        Object[] result = new Object[2];
        CountDownLatch latch = new CountDownLatch(1);
        call.accept((rpCode, fidoData) -> {
            result[0] = rpCode;
            result[1] = fidoData;
            latch.countDown();
        });
        // Up to 600 rounds of 50 ms, about 30 seconds: sleeping lets the worker thread progress,
        // and idling runs the callback once it has been posted to the main looper.
        for (int i = 0; i < 600 && latch.getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("callback", 0, latch.getCount());
        return result;
    }
}
