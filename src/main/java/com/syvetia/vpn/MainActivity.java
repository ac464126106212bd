/*
 * Builds the main screen in code: a link field, connect, disconnect and clear-log buttons, and a
 * status text inside a scroll view. Connect first asks Android for the VPN permission. Once it is
 * granted, at once or through onActivityResult, it starts ChpokVpnService with ACTION_CONNECT and
 * the typed link. Disconnect sends ACTION_DISCONNECT to the same service. While the activity is
 * resumed, a main-thread runnable redraws the status every 500 ms, so the screen learns the
 * service's state only through ChpokVpnService's static fields and log.
 */
package com.syvetia.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Главный экран: ссылка, подключение/отключение и состояние ChpokVpnService.
 */
public class MainActivity extends Activity {

    /**
     * Ties the permission screen's answer back to connect; any other request code, or a result
     * other than RESULT_OK, leaves the tunnel unstarted.
     */
    private static final int REQUEST_VPN_PERMISSION = 1;

    /**
     * Package-private so tests in the same package can type a link, click the buttons and read the
     * status text directly.
     */
    EditText uriInput;
    Button connectButton;
    Button disconnectButton;
    Button clearLogButton;
    TextView statusView;

    /**
     * Bound to the main looper, so the refresher runs on the UI thread, where statusView may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, so after onResume it redraws at 0, 500, 1000 ms and so on
     * until onPause removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            refreshStatus();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uriInput = new EditText(this);
        uriInput.setHint("syvetia://secret@host:port?sni=...#tag");
        connectButton = addButton("Подключить", v -> connect());
        // Disconnect is sent as a start command carrying an action, so it goes through the
        // service's start handling like connect does.
        disconnectButton = addButton("Отключить", v ->
            startService(new Intent(this, ChpokVpnService.class).setAction(ChpokVpnService.ACTION_DISCONNECT)));
        // Refreshes at once, so the cleared log disappears without waiting for the next 500 ms
        // tick.
        clearLogButton = addButton("Очистить лог", v -> { ChpokVpnService.clearLogs(); refreshStatus(); });
        statusView = new TextView(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(uriInput);
        root.addView(connectButton);
        root.addView(disconnectButton);
        root.addView(clearLogButton);
        root.addView(statusView);
        // The scroll view lets the status text grow with the log and still be read in full.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private Button addButton(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    // Сначала разрешение Android на VPN, затем запуск сервиса.
    private void connect() {
        // Returns null when the permission is already held, otherwise the Intent of the system
        // consent screen.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, REQUEST_VPN_PERMISSION);
        } else {
            startTunnel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent starts nothing; the user must tap connect again to be asked again.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) startTunnel();
    }

    /**
     * The link goes to the service exactly as typed, spaces included; parsing and error reporting
     * happen in the service.
     */
    private void startTunnel() {
        startService(new Intent(this, ChpokVpnService.class)
            .setAction(ChpokVpnService.ACTION_CONNECT)
            .putExtra(ChpokVpnService.EXTRA_URI, uriInput.getText().toString()));
    }

    private void refreshStatus() {
        statusView.setText("Статус: " + ChpokVpnService.STATUS_TEXT
            + "\nIP: " + ChpokVpnService.ASSIGNED_IP
            + "\nTX: " + ChpokVpnService.TX_PACKETS.get() + "  RX: " + ChpokVpnService.RX_PACKETS.get()
            + "\nTG TX: " + ChpokVpnService.TG_TX_PACKETS.get() + "  TG RX: " + ChpokVpnService.TG_RX_PACKETS.get()
            + "\nShaped: " + ChpokVpnService.SHAPED_FRAMES.get()
            + "\n\n" + ChpokVpnService.getLogs());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted right away so the screen is current on resume instead of 500 ms later.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        // Stops the self-posting loop so a paused screen is no longer redrawn.
        handler.removeCallbacks(refresher);
        super.onPause();
    }
}
