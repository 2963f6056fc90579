/*
 * The start, with Robolectric standing in for Android as the app's host. It starts the device
 * stand-in and MainActivity, and does only the host's part: Wi-Fi on and joined to a network whose
 * SSID and security are settings, the location permission granted, the network broadcast sent.
 * Then it lets time pass, idling the main looper in step with real time, and prints the list's rows
 * each time they change and each toast and dialog, until it destroys the activity.
 * Settings (system properties): start.ssid, start.secured (true or false), start.seconds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderia.pellogixcsd.MainActivity;
import com.alderia.pellogixcsd.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String ssid = System.getProperty("start.ssid", "Meter-AP");
        boolean secured = Boolean.getBoolean("start.secured");
        long seconds = Long.getLong("start.seconds", 40);
        try (DeviceStandIn device = new DeviceStandIn(System.getProperty("device.ip"))) {
            joinWifi(ssid, secured);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));

            long begin = System.currentTimeMillis();
            List<String> shownRows = List.of();
            int toastsShown = 0;
            Dialog dialogShown = null;
            long idled = begin;
            while (idled - begin < seconds * 1000) {
                Thread.sleep(100);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - idled));
                idled = now;
                String at = String.format("[%5.1f s] ", (now - begin) / 1000.0);
                List<String> rows = rows(controller.get());
                if (!rows.equals(shownRows)) {
                    System.out.println(at + "list:\n    " + String.join("\n    ", rows));
                    shownRows = rows;
                }
                List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
                for (; toastsShown < toasts.size(); toastsShown++) {
                    System.out.println(at + "toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != dialogShown && dialog != null && dialog.isShowing()) {
                    List<String> texts = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
                    texts.removeIf(String::isEmpty);
                    System.out.println(at + "dialog: " + String.join(" | ", texts));
                    dialogShown = dialog;
                }
            }
            controller.pause().stop().destroy();
            System.out.println("activity destroyed");
        }
    }

    /** The host's Wi-Fi: on, joined to ssid, which a scan lists as secured (WPA2) or open. */
    public static void joinWifi(String ssid, boolean secured) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.capabilities = secured ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]";
        shadowOf(wifi).setScanResults(List.of(network));
    }

    /** The list as a person reads it: a header's name, or "label: value". */
    public static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lvDevInfo);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(": ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
