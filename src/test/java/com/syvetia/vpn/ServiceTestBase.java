/*
 * Base class for Robolectric tests that run the real MainActivity and ChpokVpnService against a
 * ChpokServerStub on loopback. Before each test it trusts the server's certificate, starts the
 * server and clears the log, and grants the VPN permission. After each test it disconnects if
 * still running, resets the TUN, joins threads named "syvetia-" and closes the server. connect and
 * disconnect replay the Intents recorded for the activity's buttons into a ServiceController,
 * since Robolectric records started services without running them.
 */
package com.syvetia.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvetia.vpn.stubs.ChpokServerStub;
import com.syvetia.vpn.stubs.ShadowVpnServiceBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** The app run from its main screen against the server stand-in and the TUN stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected ChpokServerStub server;
    protected MainActivity activity;
    protected ServiceController<ChpokVpnService> service;

    @Before
    public void startServer() throws Exception {
        // The client trusts the stand-in's certificate, and no other.
        System.setProperty("javax.net.ssl.trustStore", ChpokServerStub.TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        server = new ChpokServerStub(0, 0, "test-secret", "10.99.0.7", "10.99.0.1");
        ChpokVpnService.clearLogs();
        // A null prepare result makes connect start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopAll() throws Exception {
        // A service that already stopped, for instance after a failed connect, needs no
        // disconnect.
        if (service != null && ChpokVpnService.IS_RUNNING.get()) disconnect();
        // The service's TUN reader ends when the test's end of the TUN closes.
        ShadowVpnServiceBuilder.reset();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join is limited to 10 s, so a stuck thread delays teardown but cannot hang it.
            if (t.getName().startsWith("syvetia-")) t.join(10000);
        }
        server.close();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 10 s (200 × 50 ms); on failure the service log becomes the assertion
        // message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(ChpokVpnService.getLogs(), condition.getAsBoolean());
    }

    /** Types the link on the main screen, taps connect and runs the service that it starts. */
    protected void connect(String link) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.uriInput.setText(link);
        activity.connectButton.performClick();
        // Runs the started Intent with start id 1; disconnect sends start id 2.
        service = Robolectric.buildService(ChpokVpnService.class,
            shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Returns on success or on the service stopping, so error cases come back here too.
        waitFor(() -> ChpokVpnService.STATUS_TEXT.startsWith("ПОДКЛЮЧЕНО") || !ChpokVpnService.IS_RUNNING.get());
    }

    protected void disconnect() {
        activity.disconnectButton.performClick();
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    protected String screen() {
        // One second of main-looper time lets the 500 ms refresher redraw the status before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.statusView.getText().toString();
    }
}
