/*
 * Robolectric tests that drive the app from MainActivity into ChpokVpnService against
 * ChpokServerStub on loopback, through ServiceTestBase.connect. Each test types a node link or a
 * subscription URL, then checks the status text, the log, the foreground notification or the
 * server's session and PONG counters.
 */
package com.syvetia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.syvetia.vpn.stubs.ShadowVpnServiceBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** Jobs 1-3, 5, 10, 12 and 13 from the main screen. */
public class ConnectTest extends ServiceTestBase {

    private void assertConnected() {
        assertEquals("ПОДКЛЮЧЕНО (127.0.0.1:" + server.port() + ")", ChpokVpnService.STATUS_TEXT);
        assertTrue(screen().contains("IP: 10.99.0.7"));
        // The TUN is raised with the address that the server assigned.
        assertTrue(ShadowVpnServiceBuilder.ADDRESSES.toString(), ShadowVpnServiceBuilder.ADDRESSES.contains("10.99.0.7/24"));
    }

    @Test
    public void syvetiaLinkConnectsAndShowsAssignedIp() throws Exception {
        connect(server.link("syvetia"));
        assertConnected();
    }

    @Test
    public void trojanLinkConnects() throws Exception {
        connect(server.link("trojan"));
        assertConnected();
    }

    @Test
    public void subscriptionChoosesSyvetiaNodeOverEarlierTrojanLine() throws Exception {
        // The server's default subscription lists its trojan link before its syvetia link. The SNI
        // in the log shows which node was taken.
        connect(server.subscriptionUrl());
        assertConnected();
        assertTrue(ChpokVpnService.getLogs().contains("SNI=syvetia.localhost"));
    }

    @Test
    public void pingIsAnsweredWithPongOfSamePayload() throws Exception {
        connect(server.link("syvetia"));
        // The stand-in's PING carries 600 bytes; the PONG must bring back the first 512.
        waitFor(() -> server.pongsMatched.get() == 1);
    }

    @Test
    public void disconnectClosesTunnel() throws Exception {
        connect(server.link("syvetia"));
        disconnect();
        // sessionsClosed counts server-side session ends, so this proves the TLS connection itself
        // closed, not only the status.
        waitFor(() -> server.sessionsClosed.get() == 1);
        assertEquals("ОТКЛЮЧЕНО", ChpokVpnService.STATUS_TEXT);
        assertFalse(ChpokVpnService.IS_RUNNING.get());
        assertTrue(screen().contains("ОТКЛЮЧЕНО"));
    }

    @Test
    public void notificationOpensMainScreen() throws Exception {
        connect(server.link("syvetia"));
        // The service runs in the foreground with notification id 303, and tapping the
        // notification must open MainActivity.
        assertEquals(303, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void errorsEndInLogLineAndDisconnectedStatus() throws Exception {
        // The server checks the token against test-secret and answers 403 to any other key.
        String wrongKey = server.link("syvetia").replace("test-secret", "wrong-secret");
        String[][] cases = {
            {wrongKey, "Ошибка: Сервер отклонил ключ (HTTP/1.1 403 Forbidden)"},
            // The stand-in's certificate is not valid for this SNI.
            {server.link("syvetia").replace("syvetia.localhost", "other.localhost"), "Ошибка: No subjectAltNames on the certificate match"},
            {"   ", "Ошибка: Пустая ссылка"},
            {server.subscriptionUrl(), "Ошибка: Подписка не содержит узлов syvetia:// или trojan://"},
        };
        server.subscriptionBody = Base64.getEncoder().encodeToString("vmess://k@h:1\n".getBytes(StandardCharsets.UTF_8));
        for (String[] c : cases) {
            // The log is cleared for each case, and the trailing newline makes the message match a
            // whole line end.
            ChpokVpnService.clearLogs();
            connect(c[0]);
            // A failed connect stops the service, so waiting for IS_RUNNING to drop means the
            // attempt has ended.
            waitFor(() -> !ChpokVpnService.IS_RUNNING.get());
            assertTrue(ChpokVpnService.getLogs(), ChpokVpnService.getLogs().contains(c[1] + "\n"));
            assertEquals("ОТКЛЮЧЕНО", ChpokVpnService.STATUS_TEXT);
        }
    }
}
