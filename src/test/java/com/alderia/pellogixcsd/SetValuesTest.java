package com.alderia.pellogixcsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.alderia.libraries.peltcpasynclib.TcpSocketAsync;
import com.alderia.utils.Methods;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetValuesTest extends DeviceTestBase {

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * setText runs the field's input filters on the whole new text, so a rejected value leaves the
     * field empty.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Sends by a click and waits for the device's reply to show as the toast. */
    private JSONObject send(int id, String toast) {
        // Exactly one new command must arrive per click; its index is the count recorded before
        // the click.
        int before = device.received.size();
        click(id);
        // The toast carries the device's reply, so waiting for it also means the command was
        // received.
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, device.received.size());
        return device.received.get(before);
    }

    private void openSetValues() throws Exception {
        openConnected();
        // The panel opens only after openConnected's read chain, which has enabled its button.
        click(R.id.btnActSetValues);
    }

    @Test
    public void switchesSendTheirNewStateAndTheListShowsItOnSuccess() throws Exception {
        openSetValues();

        // The relay reads ON after the chain, so its toggle sends switch 0, and the other switches
        // send the states asserted here.
        assertEquals(0, send(R.id.swRelay, "Relay State sent successfully.").getJSONObject("data").getInt("switch"));
        assertEquals(1, send(R.id.swBuzzer, "Buzzer State sent successfully.").getJSONObject("data").getInt("beep"));
        assertEquals(1, send(R.id.swTimeDelay, "Time Delay Status sent successfully.").getJSONObject("data").getInt("enableRelayDly"));
        assertEquals(1, send(R.id.swThermo, "Thermostat Status sent successfully.").getJSONObject("data").getInt("enableThermostart"));
        assertEquals(0, send(R.id.swLvp, "LVP Status sent successfully.").getJSONObject("data").getInt("enableLowVoltagePrt"));

        assertEquals("OFF", value("Relay Status"));
        assertEquals("Enabled", value("Time Delay Status"));
        assertEquals("Enabled", value("Thermostat Status"));
        assertEquals("Disabled", value("LVP Status"));
    }

    @Test
    public void fieldsSendScaledValuesAndTheListShowsThemOnSuccess() throws Exception {
        openSetValues();

        type(R.id.etMaxUnits, "120");
        // Values are sent scaled by 100: 120 typed becomes maxUserKwhr 12000 and shows as "120.0
        // KWHr".
        assertEquals(12000, send(R.id.btnMaxUnits, "Max Allowed Units sent successfully.").getJSONObject("data").getInt("maxUserKwhr"));
        type(R.id.etTimeDelay, "45");
        assertEquals(45, send(R.id.btnTimeDelay, "Time Delay sent successfully.").getJSONObject("data").getInt("timeDly"));
        // Only two of the six limits are typed. The others keep the device's 18.0 and 30.0, sent
        // as 1800 and 3000, and -5 becomes -500.
        type(R.id.etThermoS1Lower, "-5");
        type(R.id.etThermoS2Upper, "40");
        JSONObject limits = send(R.id.btnThermo, "Thermostat Limits sent successfully.").getJSONObject("data");
        assertEquals("[{\"lowerLimit\":-500,\"upperLimit\":3000},{\"lowerLimit\":1800,\"upperLimit\":4000},"
                + "{\"lowerLimit\":1800,\"upperLimit\":3000}]", limits.getJSONArray("thermostart").toString());
        type(R.id.etLvpLower, "170");
        type(R.id.etLvpUpper, "210");
        JSONObject lvp = send(R.id.btnLvp, "LVP Limits sent successfully.").getJSONObject("data");
        assertEquals(17000, lvp.getInt("lowerVolLimit"));
        assertEquals(21000, lvp.getInt("upperVolLimit"));
        // The timestamp is in Unix seconds and must lie within 5 s of the test's clock.
        long time = send(R.id.btnSetDeviceTime, "Device Time sent successfully.").getJSONObject("data").getLong("timestamp");
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 5);

        assertEquals("120.0 KWHr", value("Max Allowed Units"));
        assertEquals("45 Seconds", value("Time Delay Duration"));
        assertEquals("-5.0\u00B0C <-> 30.0\u00B0C", value("Sensor 1 Limits"));
        assertEquals("18.0\u00B0C <-> 40.0\u00B0C", value("Sensor 2 Limits"));
        assertEquals("170.0 V <-> 210.0 V", value("LVP Limits"));
        // The list formats the sent seconds with the same pattern, so the expected text is built
        // from the same value.
        assertEquals(Methods.timestampToDateTime(time, "dd-MMM-yy  hh:mm aa"), value("Device Time"));
    }

    @Test
    public void refusedSetShowsTheFailureAndLeavesTheList() throws Exception {
        openSetValues();
        List<String> before = rows();

        type(R.id.etLvpLower, "210");
        type(R.id.etLvpUpper, "170");
        send(R.id.btnLvp, "LVP Limits send failed! code = 1");

        assertEquals(before, rows());
    }

    @Test
    public void emptyFieldShowsTheErrorAndSendsNothing() throws Exception {
        openSetValues();

        // Clearing one thermostat field must block the send and show a toast that names that
        // field.
        type(R.id.etThermoS3Upper, "");
        click(R.id.btnThermo);
        sleep(300);

        assertEquals("Please enter value in 'Sensor 3 Upper Limit' field", ShadowToast.getTextOfLatestToast());
        // Five is the read chain's command count, so nothing was sent.
        assertEquals(5, device.received.size());
    }

    @Test
    public void fieldsKeepTheirRange() throws Exception {
        openSetValues();

        // 5001 fails the field's range and is dropped to "". A lone "-" is kept only in the
        // thermostat field, which takes negatives, and is dropped in the LVP field.
        type(R.id.etMaxUnits, "5001");
        type(R.id.etThermoS1Lower, "-");
        type(R.id.etLvpLower, "-");

        assertEquals("", field(R.id.etMaxUnits));
        assertEquals("-", field(R.id.etThermoS1Lower));
        assertEquals("", field(R.id.etLvpLower));
    }

    @Test
    public void openingFillsTheFormFromTheDeviceWithoutSendingAndBackClosesIt() throws Exception {
        openSetValues();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytSetValues).getVisibility());
        // Switches and fields start from the device's values. The relay shows position 1, matching
        // the ON in the list, and 500.0 KWHr fills "500".
        assertEquals(1, ((ToggleSwitch) activity.findViewById(R.id.swRelay)).getCheckedTogglePosition());
        assertEquals(0, ((ToggleSwitch) activity.findViewById(R.id.swThermo)).getCheckedTogglePosition());
        assertEquals(1, ((ToggleSwitch) activity.findViewById(R.id.swLvp)).getCheckedTogglePosition());
        assertEquals("500", field(R.id.etMaxUnits));
        assertEquals("30", field(R.id.etTimeDelay));
        assertEquals("18", field(R.id.etThermoS3Lower));
        assertEquals("200", field(R.id.etLvpUpper));
        // Gives any send real time to arrive; the count must stay at the chain's five.
        sleep(300);
        assertEquals(5, device.received.size());

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.lytSetValues).getVisibility());
    }

    @Test
    public void aLinkErrorDisablesTheActionsAndTheOpenPanelSendsNothing() throws Exception {
        openSetValues();
        TcpSocketAsync link = activity.tcpSocketAsync;

        // Calls the activity's error callback directly, as an I/O failure on the link would.
        activity.tcpSocketAsyncInterface.onError(link, TcpSocketAsync.ERROR_GENERAL_IO_EXCEPTION, "Connection reset");
        waitFor("list", () -> "Not Connected".equals(value("Device Connection")));
        assertFalse(activity.findViewById(R.id.btnActSetValues).isEnabled());
        // The panel stays open, but its buttons must not send once the link is down.
        click(R.id.btnMaxUnits);
        click(R.id.swRelay);
        sleep(300);

        assertEquals(5, device.received.size());
        // The error was only simulated, so the real socket is closed here.
        link.disconnect();
    }

    private AlertDialog actionsDialog() {
        click(R.id.btnActActions);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetIsSentWhenTickedAndNotOnTheNextOpeningWithNothingTicked() throws Exception {
        openConnected();

        AlertDialog dialog = actionsDialog();
        ListView actions = dialog.getListView();
        // Clicking the first row ticks the reset choice before the positive button sends it.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("reset reply", () -> "Device Reset sent successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The second opening starts with nothing ticked, so its positive button must only close
        // the dialog.
        AlertDialog again = actionsDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("dialog closed", () -> !again.isShowing());
        sleep(300);

        // One reset in all, and six commands: the chain's five plus that reset.
        assertEquals(1, count(245));
        assertEquals(6, device.received.size());
    }

    @Test
    public void irTestSendsTheStoredCodeForTheCheckedModeAndBrand() throws Exception {
        openConnected();
        click(R.id.btnActIrTest);
        // Choosing a mode and a brand picks the stored code that the send must carry.
        click(R.id.rbCool26);
        click(R.id.rbTcl);

        JSONObject data = send(R.id.btnIrTest, "IR Test Code sent successfully.").getJSONObject("data");

        assertEquals(0, data.getInt("ir_src"));
        assertEquals(38000, data.getInt("ir_freq"));
        String code = data.getString("ir_data");
        // The long code is checked by its length and both ends rather than in full.
        assertEquals(908, code.length());
        assertTrue(code.startsWith("09C4064001F40438"));
        assertTrue(code.endsWith("043801F4043801F4014001F4043801F4014001F4"));
        // Back must close the IR panel.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.lytIrTest).getVisibility());
    }
}
