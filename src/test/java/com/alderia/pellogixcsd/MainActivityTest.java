/*
 * Checks MainActivity's first screen with no network, permission or device linked: the list holds
 * the app and connection rows with "Not Available" and "Not Connected", and all three action
 * buttons stay disabled.
 */
package com.alderia.pellogixcsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithAppAndConnectionInfoAndActionsDisabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> rows = AppStart.rows(activity);
        // containsAll ignores order and extra rows; passing rows.toString() as the message prints
        // the whole list on failure.
        assertTrue(rows.toString(), rows.containsAll(List.of("App Info", "App Version: 1.4 (5)", "Connection Info",
                "WiFi Network: Not Available", "WiFi Security: Not Available", "Device Connection: Not Connected")));
        assertFalse(activity.findViewById(R.id.btnActActions).isEnabled());
        assertFalse(activity.findViewById(R.id.btnActSetValues).isEnabled());
        assertFalse(activity.findViewById(R.id.btnActIrTest).isEnabled());
    }
}
