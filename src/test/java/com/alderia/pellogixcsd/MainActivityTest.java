package com.alderia.pellogixcsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The list as a person reads it: a header's name, or "label: value". */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lvDevInfo);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView value = row.findViewById(R.id.tvValue);
            rows.add(value == null ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.tvLabel)).getText() + ": " + value.getText());
        }
        return rows;
    }

    @Test
    public void opensWithAppAndConnectionInfoAndActionsDisabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> rows = rows(activity);
        assertTrue(rows.toString(), rows.containsAll(List.of("App Info", "App Version: 1.4 (5)", "Connection Info",
                "WiFi Network: Not Available", "WiFi Security: Not Available", "Device Connection: Not Connected")));
        assertFalse(activity.findViewById(R.id.btnActActions).isEnabled());
        assertFalse(activity.findViewById(R.id.btnActSetValues).isEnabled());
        assertFalse(activity.findViewById(R.id.btnActIrTest).isEnabled());
    }
}
