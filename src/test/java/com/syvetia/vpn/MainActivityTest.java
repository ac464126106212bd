/*
 * Robolectric tests of MainActivity alone. They cover which Intents its buttons start, the VPN
 * permission round trip and the status refresher. No service runs here: Robolectric only records
 * started services, and getNextStartedService reads them back in order.
 */
package com.syvetia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Nothing connects to port 1, since no service is run in these tests.
     */
    private static final String LINK = "syvetia://key@127.0.0.1:1?sni=a.test#lab";

    private MainActivity start() {
        // setup() takes the activity through onResume, so the status refresher is already posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Created from the project's own manifest.
        assertEquals("com.syvetia.vpn", activity.getPackageName());
        activity.uriInput.setText(LINK);
        return activity;
    }

    private Intent nextStartedService(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void connectStartsServiceWithTypedLinkWhenPermissionGranted() {
        // A null prepare result means the permission is held, so the click goes straight to
        // startService.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = start();
        activity.connectButton.performClick();
        Intent started = nextStartedService(activity);
        assertEquals(ChpokVpnService.ACTION_CONNECT, started.getAction());
        assertEquals(LINK, started.getStringExtra(ChpokVpnService.EXTRA_URI));
        assertEquals(ChpokVpnService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void connectWaitsForPermissionScreenAndGoesOnWhenOk() {
        // Robolectric, like a fresh install, asks for the VPN permission.
        MainActivity activity = start();
        activity.connectButton.performClick();
        // Until the consent screen answers, no service is started.
        assertNull(nextStartedService(activity));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancel starts nothing; the next click shows the consent screen again, and RESULT_OK
        // then starts the service with the same link.
        assertNull(nextStartedService(activity));
        activity.connectButton.performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent started = nextStartedService(activity);
        assertEquals(ChpokVpnService.ACTION_CONNECT, started.getAction());
        assertEquals(LINK, started.getStringExtra(ChpokVpnService.EXTRA_URI));
    }

    @Test
    public void disconnectSendsDisconnectAction() {
        MainActivity activity = start();
        // Disconnect skips the permission check and starts the service directly with
        // ACTION_DISCONNECT.
        activity.disconnectButton.performClick();
        assertEquals(ChpokVpnService.ACTION_DISCONNECT, nextStartedService(activity).getAction());
    }

    @Test
    public void screenShowsServiceStateAndClearsLog() {
        MainActivity activity = start();
        ChpokVpnService.clearLogs();
        // Sets the service's statics directly. Since no service ran, the status still reads
        // ОТКЛЮЧЕНО.
        ChpokVpnService.ASSIGNED_IP = "10.99.0.9";
        ChpokVpnService.TG_RX_PACKETS.set(42);
        ChpokVpnService.appendLog("строка журнала");
        try {
            // One second of main-looper time lets the 500 ms refresher run, so the text reflects
            // the values set above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String shown = activity.statusView.getText().toString();
            assertTrue(shown, shown.contains("ОТКЛЮЧЕНО") && shown.contains("10.99.0.9")
                && shown.contains("TG RX: 42") && shown.contains("строка журнала"));

            // The click refreshes synchronously, so no idling is needed before checking that the
            // line is gone.
            activity.clearLogButton.performClick();
            assertEquals("", ChpokVpnService.getLogs());
            assertFalse(activity.statusView.getText().toString().contains("строка журнала"));
        } finally {
            // Puts back the statics this test changed, as they are shared with later tests.
            ChpokVpnService.ASSIGNED_IP = "—";
            ChpokVpnService.TG_RX_PACKETS.set(0);
        }
    }
}
