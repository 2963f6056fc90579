/*
 * Drives MainActivity over real TCP sockets at the device.ip address. The other end is either the
 * DeviceStandIn that openConnected starts or a ServerSocket that a test opens to play the device.
 * Replies arrive on the link in real time, so tests move the app's clock with passSeconds or the
 * looper and then poll the shown list with waitFor. They cover the port chosen by the network's
 * security, the read chain's command order and the values it shows, the refresh timer, link loss
 * from silence, a device close, Wi-Fi off or activity destroy, and the mobile-data and
 * late-permission paths.
 */
package com.alderia.pellogixcsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alderia.libraries.peltcpasynclib.TcpSocketAsync;

import standin.AppStart;
import standin.DeviceStandIn;

public class DeviceLinkTest extends DeviceTestBase {

    private static ServerSocket listen(int port) throws IOException {
        // A backlog of one is enough because the app opens a single link at a time; binding to
        // DEVICE_IP puts this listener where the app connects.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(DEVICE_IP));
        // With this timeout, accept throws SocketTimeoutException after 10 s, so a test whose app
        // never connects fails instead of hanging.
        server.setSoTimeout(10_000);
        return server;
    }

    /** Opens the app on an open network and waits for its link to the server. */
    private Socket openLinkedTo(ServerSocket server) throws IOException {
        open();
        wifiBroadcast();
        // Blocks this thread until the app's connection arrives or the 10 s from listen runs out.
        Socket link = server.accept();
        // The socket is accepted before the app may have run its connected callback, so the looper
        // is run until the list shows the link.
        waitFor("link", () -> "Connected".equals(value("Device Connection")));
        return link;
    }

    /** Reads what the app sent until it closes the link; a read timeout fails. */
    private static void readToClose(Socket link) throws IOException {
        link.setSoTimeout(5_000);
        // read returns -1 only once the app closes its end; any bytes before that are its commands
        // and are thrown away.
        while (link.getInputStream().read() != -1) {
            // the app's commands before the close
        }
    }

    @Test
    public void wifiBroadcastShowsNetworkAndConnectsOnItsSecurityPort() throws Exception {
        // Both ports listen at once, so the test sees whichever port the app picks. The secured
        // network is expected on 5000 and the open one on 6000.
        try (ServerSocket secured = listen(5000); ServerSocket open = listen(6000)) {
            open();
            // Marks the network as secured through the "[WPA2-PSK-CCMP][ESS]" capabilities that
            // joinWifi gives the scan result.
            AppStart.joinWifi("Office", true);
            wifiBroadcast();
            try (Socket link = secured.accept()) {
                waitFor("link", () -> "Connected".equals(value("Device Connection")));
                assertEquals("Office", value("WiFi Network"));
                assertEquals("Password Protected", value("WiFi Security"));
            }

            // Joining an open network and sending the broadcast again must move the link to port
            // 6000.
            AppStart.joinWifi("Guest", false);
            wifiBroadcast();
            try (Socket link = open.accept()) {
                // "Connected" alone was already shown for the first network, so the wait also
                // requires "Open" to tie it to this one.
                waitFor("link", () -> "Open".equals(value("WiFi Security")) && "Connected".equals(value("Device Connection")));
                assertEquals("Guest", value("WiFi Network"));
            }
        }
    }

    @Test
    public void readChainFillsTheListFromTheDevice() throws Exception {
        openConnected();

        // optInt gives 0 for a command with no "cmd", which then shows up as a mismatch in the
        // order below.
        List<Integer> order = device.received.stream().map(c -> c.optInt("cmd")).toList();
        // The read chain sends 242 first and 243 last; openConnected waits for that 243, so all
        // five commands are here.
        assertEquals(List.of(242, 100, 119, 120, 243), order);
        assertEquals("Updating", ShadowToast.getTextOfLatestToast());
        assertEquals("A4:CF:12:B3:C9:D0", value("Device MAC"));
        assertEquals("2.1.0", value("Firmware"));
        assertEquals("TCL", value("Jumper Setting"));
        assertEquals("230.12 V", value("Voltage"));
        assertEquals("1.52 A", value("Current"));
        assertEquals("12.345 KWHr", value("User KWHr"));
        assertEquals("500.0 KWHr", value("Max Allowed Units"));
        assertEquals("01 Jan 2026", value("Warranty Date"));
        assertEquals("Connected, 25.5\u00B0C", value("Sensor 1 Status"));
        assertEquals("Not Connected, 0.0\u00B0C", value("Sensor 3 Status"));
        assertEquals("CLOSE", value("Dry Contact 1 Status"));
        assertEquals("ON", value("Relay Status"));
        assertEquals("18.0\u00B0C <-> 30.0\u00B0C", value("Sensor 2 Limits"));
        assertEquals("180.0 V <-> 200.0 V", value("LVP Limits"));
        assertTrue(activity.findViewById(R.id.btnActSetValues).isEnabled());
    }

    @Test
    public void refreshAndTheThirtySecondTimerRepeatTheReadChain() throws Exception {
        openConnected();

        // Each full chain ends with a 243, so a count of 2 means the menu refresh ran the whole
        // chain once more.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor("refresh", () -> count(243) == 2);

        // The 31 seconds carry the clock past the 30 s refresh, which must run a third chain and
        // keep the link up.
        passSeconds(31);
        waitFor("timer", () -> count(243) == 3);
        assertEquals("Connected", value("Device Connection"));
    }

    @Test
    public void unansweredHeartbeatsDropTheLink() throws Exception {
        // This server accepts the link but never answers. Resources close in reverse order, so the
        // link socket closes before the listener.
        try (ServerSocket silent = listen(6000); Socket link = openLinkedTo(silent)) {
            // Eleven silent seconds must be enough for the app to give up on the link.
            passSeconds(11);
            waitFor("drop", () -> "Not Connected".equals(value("Device Connection")));
            // Shows that the app also closed its socket, not only its list row.
            readToClose(link);
        }
    }

    @Test
    public void repliesArrivingTogetherAreAllRead() throws Exception {
        try (ServerSocket server = listen(6000); Socket link = openLinkedTo(server)) {
            // Two replies are written back to back with no separator, so both land in one read and
            // the app must split them. The maxUserKwhr of 1200 shows as "12.0 KWHr", one hundredth
            // of the sent number.
            link.getOutputStream().write(("{\"cmd\":242,\"msg\":{\"version\":\"9.9\",\"mac\":\"001122334455\"}}"
                    + "{\"cmd\":119,\"msg\":{\"maxUserKwhr\":1200}}").getBytes());
            waitFor("both replies", () -> "9.9".equals(value("Firmware")) && "12.0 KWHr".equals(value("Max Allowed Units")));
        }
    }

    @Test
    public void theDeviceClosingTheLinkDropsIt() throws Exception {
        try (ServerSocket server = listen(6000)) {
            // Only the device side closes here; the app must notice the end of the stream by
            // itself.
            openLinkedTo(server).close();
            waitFor("drop", () -> "Not Connected".equals(value("Device Connection")));
        }
    }

    @Test
    public void aLinkConnectedAgainReadsAgain() throws Exception {
        // onMessage adds to this list while waitFor reads it, so a thread-safe list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        TcpSocketAsync link = new TcpSocketAsync(DEVICE_IP, 6000, 5000, 5000, new TcpSocketAsync.TcpSocketAsyncInterface() {
            public void onMessage(TcpSocketAsync tcpSocketAsync, String message) { messages.add(message); }
            public void onConnected(TcpSocketAsync tcpSocketAsync) { }
            public void onDisconnected(TcpSocketAsync tcpSocketAsync) { }
            public void onError(TcpSocketAsync tcpSocketAsync, int errorCode, String errorMessage) { }
        });
        try (ServerSocket server = listen(6000)) {
            link.connect();
            Socket first = server.accept();
            waitFor("first link", link::isConnected);
            // Disconnects the client object and closes the accepted socket as well, so the next
            // connect starts from a fully closed link.
            link.disconnect();
            first.close();
            sleep(300); // as a user would, before connecting again
            // The same TcpSocketAsync object connects again and must still deliver messages.
            link.connect();
            try (Socket again = server.accept()) {
                again.getOutputStream().write("{\"cmd\":242}".getBytes());
                waitFor("message", () -> messages.contains("{\"cmd\":242}"));
            }
        } finally {
            // Runs even when an assertion fails, so the link does not outlive the test.
            link.disconnect();
        }
    }

    @Test
    public void destroyClosesTheLinkAndStopsTheTimer() throws Exception {
        try (ServerSocket server = listen(6000)) {
            try (Socket link = openLinkedTo(server)) {
                // The controller is set to null so that tearDown does not destroy the activity a
                // second time.
                controller.pause().stop().destroy();
                controller = null;
                readToClose(link);
            }
            // After 31 seconds a live refresh timer would have reconnected. An accept that times
            // out within 1 s is the pass.
            passSeconds(31);
            server.setSoTimeout(1_000);
            try (Socket again = server.accept()) {
                throw new AssertionError("reconnected after destroy");
            } catch (SocketTimeoutException expected) {
                // no refresh after destroy
            }
        }
    }

    @Test
    public void wifiOffDropsTheLink() throws Exception {
        openConnected();

        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi was switched off just above; this broadcast tells the app.
        wifiBroadcast();

        waitFor("drop", () -> "Not Connected".equals(value("Device Connection")));
        // Every device row is gone and only the six starting rows remain. The security row reads
        // "Open", not the "Not Available" shown on a first start.
        assertEquals(List.of("App Info", "App Version: 1.4 (5)", "Connection Info", "WiFi Network: Not Available",
                "WiFi Security: Open", "Device Connection: Not Connected"), rows());
    }

    @Test
    public void mobileDataOnShowsTheAlertAndDoesNotConnect() throws Exception {
        device = new DeviceStandIn(DEVICE_IP);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with data enabled is what the app must treat as mobile data being on.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(true);
        open();
        wifiBroadcast();

        assertNotNull(ShadowDialog.getLatestDialog());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please disable mobile data (3G/4G/LTE)", message.getText().toString());
        sleep(500);
        assertTrue(device.received.isEmpty());
        assertEquals("Not Connected", value("Device Connection"));
    }

    @Test
    public void switchesSendAfterThePermissionIsGrantedLater() throws Exception {
        device = new DeviceStandIn(DEVICE_IP);
        AppStart.joinWifi("Meter-AP", false);
        // The activity starts without the location permission, so it cannot link yet.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand, as the user's answer would be, and must
        // start the link and the read chain.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("read chain", () -> count(243) == 1);

        activity.findViewById(R.id.btnActSetValues).performClick();
        // The relay reads ON after the chain, so one click must send switch 0 as command 101.
        activity.findViewById(R.id.swRelay).performClick();

        waitFor("relay off", () -> "OFF".equals(value("Relay Status")));
        JSONObject relay = device.received.get(device.received.size() - 1);
        assertEquals(101, relay.getInt("cmd"));
        assertEquals(0, relay.getJSONObject("data").getInt("switch"));
    }
}
