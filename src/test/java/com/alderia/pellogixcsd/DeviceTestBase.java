package com.alderia.pellogixcsd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.DeviceStandIn;

/** Runs MainActivity as the host does, against the device stand-in or a test's own socket. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    static final String DEVICE_IP = System.getProperty("device.ip");

    DeviceStandIn device;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.pause().stop().destroy();
        if (device != null) device.close();
    }

    /** Opens the app, with the location permission held, on an open network. */
    MainActivity open() {
        AppStart.joinWifi("Meter-AP", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second passes before the network news, as on a phone; the heartbeats, timed from the
        // link, then do not fall on the same instant as the 30 s refresh, timed from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity = controller.get();
    }

    /** Opens the app against the device stand-in and waits for the read chain to end. */
    MainActivity openConnected() throws IOException {
        device = new DeviceStandIn(DEVICE_IP);
        open();
        wifiBroadcast();
        waitFor("read chain", () -> count(243) == 1 && !"Not Available".equals(value("Device Time")));
        return activity;
    }

    void wifiBroadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value shown beside a label in the list, or null where there is no such row. */
    String value(String label) {
        for (String row : AppStart.rows(activity)) {
            if (row.startsWith(label + ": ")) return row.substring(label.length() + 2);
        }
        return null;
    }

    List<String> rows() {
        return AppStart.rows(activity);
    }

    int count(int cmd) {
        synchronized (device.received) {
            return (int) device.received.stream().filter(c -> c.optInt("cmd") == cmd).count();
        }
    }

    /** Runs the main looper's due work until done holds, for up to 10 s of real time. */
    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + (activity == null ? "" : "; list: " + rows()));
            sleep(20);
        }
    }

    /** Lets the app's clock pass a second at a time, with real time for the link to answer. */
    void passSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
