/*
 * Lets a phone talk to one device over Wi-Fi through a TCP link and shows what the device reports.
 * A Wi-Fi broadcast drives updateNetworkStatus, which picks the port from the scan results and
 * calls reConnect; once the link is up, getDeviceInfo starts a chain of queries in which each
 * reply triggers the next: 242, then 100, 119, 120 and 243. Set commands store the requested value
 * in deviceInfoSet and copy it into deviceInfo only when the device answers with code 0.
 * updateListView rebuilds the whole list from deviceInfo on the UI thread after every change. A
 * Handler repeats the refresh every 30 seconds until the screen is destroyed.
 */
package com.alderia.pellogixcsd;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.alderia.libraries.listview.Header;
import com.alderia.libraries.listview.ListItem;
import com.alderia.libraries.listview.TwoTextArrayAdapter;
import com.alderia.libraries.peltcpasynclib.TcpSocketAsync;
import com.alderia.models.DeviceInfo;
import com.alderia.utils.InputFilterMinMax;
import com.alderia.utils.Methods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one device reached over Wi-Fi at one address. It opens a TCP link, sends numbered
 * JSON commands, and shows the replies in a list. Every reply is routed by its "cmd" value in
 * parseCMDResponse.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    Context mCtx;
    Activity mAct;
    /**
     * Created in onCreate on the main thread, so the refresh runnable posted to it runs on the UI
     * thread and can show toasts directly.
     */
    Handler handler;
    Runnable updateInfoRunnable;
    /**
     * Refresh period in milliseconds, used for the first post and for every repost of
     * updateInfoRunnable.
     */
    int updateInfoInterval;

    ListView lvDevInfo;
    ScrollView lytSetValues;
    RelativeLayout lytIrTest;
    Button btnActActions;
    Button btnActSetValues;
    Button btnActIrTest;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu has been created.
     */
    private MenuItem btnRefresh;
    Button btnSetDeviceTime;
    //SetValues -> Beep
    ToggleSwitch swBuzzer;
    //SetValues -> Relay
    ToggleSwitch swRelay;
    /**
     * Takes whole units; sendCMD118 multiplies by 100 before sending, and updateUIforSetValues
     * divides the stored value by 100 to refill it.
     */
    EditText etMaxUnits;
    Button btnMaxUnits;
    ToggleSwitch swTimeDelay;
    EditText etTimeDelay;
    Button btnTimeDelay;
    ToggleSwitch swThermo;
    EditText etThermoS1Lower;
    EditText etThermoS1Upper;
    EditText etThermoS2Lower;
    EditText etThermoS2Upper;
    EditText etThermoS3Lower;
    EditText etThermoS3Upper;
    Button btnThermo;
    ToggleSwitch swLvp;
    EditText etLvpLower;
    EditText etLvpUpper;
    Button btnLvp;
    //IrTest
    Button btnIrTest;

    /**
     * Values the device last reported or confirmed. The list view and the set-values panel read
     * only from this object.
     */
    DeviceInfo deviceInfo;
    /**
     * Pending values from the last set command of each kind. The reply handler copies a field into
     * deviceInfo only when the device answers with code 0, so a second send before the reply
     * overwrites the first pending value.
     */
    DeviceInfo deviceInfoSet;

    /**
     * Every connection attempt uses this address: the device's own, unless the system property
     * device.ip points elsewhere. Only the port changes, through updateWiFiSecurityState.
     */
    String devIpAddress = System.getProperty("device.ip", "192.168.4.1");
    /**
     * Stays at the default until a scan result matches the joined SSID, and keeps its last value
     * when no result matches.
     */
    int devPort = 6000;    //6000 for open network, 5000 for secured network
    /**
     * Null whenever no link is open: onDisconnected and onError clear it, and commandJson refuses
     * to build a command while it is null.
     */
    TcpSocketAsync tcpSocketAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mCtx = MainActivity.this;
        mAct = MainActivity.this;

        lvDevInfo = findViewById(R.id.lvDevInfo);
        lytSetValues = findViewById(R.id.lytSetValues);
        lytIrTest = findViewById(R.id.lytIrTest);
        btnActActions = findViewById(R.id.btnActActions);
        btnActActions.setOnClickListener(this);
        btnActSetValues = findViewById(R.id.btnActSetValues);
        btnActSetValues.setOnClickListener(this);
        btnActIrTest = findViewById(R.id.btnActIrTest);
        btnActIrTest.setOnClickListener(this);
        btnIrTest = findViewById(R.id.btnIrTest);
        btnIrTest.setOnClickListener(this);
        btnSetDeviceTime = findViewById(R.id.btnSetDeviceTime);
        btnSetDeviceTime.setOnClickListener(this);
        //SetValues -> Beep
        swBuzzer = findViewById(R.id.swBuzzer);
        //SetValues -> Relay
        swRelay = findViewById(R.id.swRelay);
        etMaxUnits = findViewById(R.id.etMaxUnits);
        // Phone-style keyboard raw type with bounds 1 to 5000 passed as strings; the text is
        // parsed with Integer.parseInt when the command is sent.
        etMaxUnits.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etMaxUnits.setFilters(new InputFilter[]{new InputFilterMinMax("1", "5000")});
        btnMaxUnits = findViewById(R.id.btnMaxUnits);
        btnMaxUnits.setOnClickListener(this);
        swTimeDelay = findViewById(R.id.swTimeDelay);
        etTimeDelay = findViewById(R.id.etTimeDelay);
        etTimeDelay.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Bounds 1 to 600. sendCMD128 sends this value unscaled, and the list shows it as seconds.
        etTimeDelay.setFilters(new InputFilter[]{new InputFilterMinMax("1", "600")});
        btnTimeDelay = findViewById(R.id.btnTimeDelay);
        btnTimeDelay.setOnClickListener(this);
        swThermo = findViewById(R.id.swThermo);
        etThermoS1Lower = findViewById(R.id.etThermoS1Lower);
        etThermoS1Lower.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Each of the six thermostat fields uses bounds -100 to 100 in whole degrees Celsius;
        // sendCMD124 multiplies each by 100, so -100 is sent as -10000.
        etThermoS1Lower.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        etThermoS1Upper = findViewById(R.id.etThermoS1Upper);
        etThermoS1Upper.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etThermoS1Upper.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        etThermoS2Lower = findViewById(R.id.etThermoS2Lower);
        etThermoS2Lower.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etThermoS2Lower.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        etThermoS2Upper = findViewById(R.id.etThermoS2Upper);
        etThermoS2Upper.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etThermoS2Upper.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        etThermoS3Lower = findViewById(R.id.etThermoS3Lower);
        etThermoS3Lower.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etThermoS3Lower.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        etThermoS3Upper = findViewById(R.id.etThermoS3Upper);
        etThermoS3Upper.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etThermoS3Upper.setFilters(new InputFilter[]{new InputFilterMinMax("-100", "100")});
        btnThermo = findViewById(R.id.btnThermo);
        btnThermo.setOnClickListener(this);
        swLvp = findViewById(R.id.swLvp);
        etLvpLower = findViewById(R.id.etLvpLower);
        etLvpLower.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Bounds 0 to 500 in whole volts; sendCMD126 multiplies by 100, so 220 is sent as 22000.
        etLvpLower.setFilters(new InputFilter[]{new InputFilterMinMax("0", "500")});
        etLvpUpper = findViewById(R.id.etLvpUpper);
        etLvpUpper.setRawInputType(InputType.TYPE_CLASS_PHONE);
        etLvpUpper.setFilters(new InputFilter[]{new InputFilterMinMax("0", "500")});
        btnLvp = findViewById(R.id.btnLvp);
        btnLvp.setOnClickListener(this);

        handler = new Handler();
        // 30 × 1000 = 30000 ms.
        updateInfoInterval = 30 * 1000;     //30 Seconds

        //initialize data
        deviceInfo = new DeviceInfo();
        // An empty SSID makes the first joined network count as a change in updateNetworkStatus,
        // which triggers the first reconnect. A wifiSecState of -1 shows as "Not Available" in the
        // list.
        deviceInfo.connectedSSID = "";
        deviceInfo.wifiSecState = -1;
        deviceInfo.isDevConnected = false;
        deviceInfo.warrantyTimestamp = 0L;
        deviceInfo.deviceTimestamp = 0L;

        //show the initial state
        updateListView();

        //initialize setData
        deviceInfoSet = new DeviceInfo();

        //check permissions
        if (!checkPermissions()) {
            // The switch listeners and the refresh runnable below are attached whether or not the
            // permission is held yet, so they work once the user grants it.
            requestPermissions();
        }

        //set listeners
        //SetValues -> Beep
        swBuzzer.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The buzzer command goes out as soon as the toggle changes; nothing is stored,
                // since its reply only shows a toast.
                sendCMD103();
            }
        });
        //SetValues -> Relay
        swRelay.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Sends the relay position at once; the value is held in deviceInfoSet until the
                // 101 reply confirms it.
                sendCMD101();
            }
        });
        //SetValues -> TimeDelay
        swTimeDelay.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Sends the time-delay enable flag at once; the 127 reply with code 0 copies it
                // into deviceInfo.
                sendCMD127();
            }
        });
        //SetValues -> Thermo
        swThermo.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Sends the thermostat enable flag at once; the 123 reply with code 0 copies it
                // into deviceInfo.
                sendCMD123();
            }
        });
        //SetValues -> LVP
        swLvp.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Sends the low-voltage protection enable flag at once; the 125 reply with code 0
                // copies it into deviceInfo.
                sendCMD125();
            }
        });

        //set updateInfo Runnable
        updateInfoRunnable = new Runnable() {
            @Override
            public void run() {
                // Refreshes or reconnects, then reposts itself, so at most one callback is pending
                // at a time. While the link is down, each run calls reConnect again, retrying
                // every 30 seconds.
                getDeviceInfo();
                handler.postDelayed(updateInfoRunnable, updateInfoInterval);
            }
        };
        // The first run comes only after 30 seconds. The first connection comes earlier, from the
        // Wi-Fi broadcast handled in updateNetworkStatus.
        handler.postDelayed(updateInfoRunnable, updateInfoInterval);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the last one is delivered as soon
        // as the receiver registers, and updateNetworkStatus runs each time the screen starts.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the registration in onStart. Wi-Fi changes that happen while the screen is
        // stopped are seen only through the sticky broadcast on the next start.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        if (tcpSocketAsync != null) {
            // Closes the link before the screen goes away. The refresh callback is removed next so
            // that it cannot reconnect afterwards.
            tcpSocketAsync.disconnect();
        }
        // Without this, the self-reposting runnable would keep running and keep a reference to the
        // destroyed activity.
        handler.removeCallbacks(updateInfoRunnable);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first and shows the refresh item again, since both panels hide
        // it when they open; only when no panel is open does back leave the screen.
        if (lytSetValues.getVisibility() == View.VISIBLE) {
            lytSetValues.setVisibility(View.GONE);
            btnRefresh.setVisible(true);
        } else if (lytIrTest.getVisibility() == View.VISIBLE) {
            lytIrTest.setVisibility(View.GONE);
            btnRefresh.setVisible(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Kept so the panels can hide and show the refresh item.
        btnRefresh = menu.findItem(R.id.action_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Same path the timer uses: send 242 when connected, otherwise reconnect.
            getDeviceInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActActions:
                //actions
                showActionsDialog();
                break;
            case R.id.btnActSetValues:
                //show setValues layout
                updateUIforSetValues();
                btnRefresh.setVisible(false);
                lytSetValues.setVisibility(View.VISIBLE);
                break;
            case R.id.btnActIrTest:
                //show irTest layout
                btnRefresh.setVisible(false);
                lytIrTest.setVisibility(View.VISIBLE);
                break;
            case R.id.btnIrTest:
                // Builds the code from the checked radio buttons and sends it as command 64.
                sendIrTestCode();
                break;
            case R.id.btnMaxUnits:
                sendCMD118();
                break;
            case R.id.btnTimeDelay:
                sendCMD128();
                break;
            case R.id.btnThermo:
                sendCMD124();
                break;
            case R.id.btnLvp:
                sendCMD126();
                break;
            case R.id.btnSetDeviceTime:
                // Sends the phone's current clock as the device time.
                sendCMD244();
                break;
        }
    }

    /**
     * Callbacks from the TCP link. UI work is handed to runOnUiThread, which runs at once on the
     * UI thread or posts otherwise; updateListView posts by itself. The disconnect and error paths
     * both clear tcpSocketAsync and the connected flag.
     */
    TcpSocketAsync.TcpSocketAsyncInterface tcpSocketAsyncInterface = new TcpSocketAsync.TcpSocketAsyncInterface() {
        @Override
        public void onConnected(TcpSocketAsync connection) {
            Log.d(TAG, "onConnected: Connected to: " + connection.getServerIpAddr());
            // The flag is set before getDeviceInfo runs, so that call sends 242 instead of
            // starting another reconnect.
            deviceInfo.isDevConnected = true;
            updateListView();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Starts the query chain on every new connection, so the list fills without
                    // waiting for the timer.
                    getDeviceInfo();
                }
            });
        }

        @Override
        public void onDisconnected(TcpSocketAsync connection) {
            Log.d(TAG, "onDisconnected: Disconnected from: " + connection.getServerIpAddr());
            // Clearing the field stops commandJson from building commands on a closed link, and
            // the false flag makes the next getDeviceInfo reconnect.
            tcpSocketAsync = null;
            deviceInfo.isDevConnected = false;
            updateListView();
        }

        @Override
        public void onMessage(TcpSocketAsync connection, final String message) {
            // The trim and replace calls only tidy the log line; the message reaches
            // parseCMDResponse unchanged.
            Log.d(TAG, "onMessage: Message from: " + connection.getServerIpAddr() + " ->  message = " + message.trim().replace("\n", "").replace("\t", ""));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parsing runs on the UI thread because the branches show toasts and send
                    // follow-up commands.
                    parseCMDResponse(message);
                }
            });
        }

        @Override
        public void onError(TcpSocketAsync connection, int errorCode, String reason) {
            Log.d(TAG, "onError: Error on: " + connection.getServerIpAddr() + " ->  reason = " + reason);
            // Handled the same way as a disconnect; the error code is only logged.
            tcpSocketAsync = null;
            deviceInfo.isDevConnected = false;
            updateListView();
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent can arrive without an action; it is ignored instead of causing a
            // NullPointerException on equals.
            if (action == null) return;

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                updateNetworkStatus();
            }
        }
    };

    /**
     * Keeps the stored SSID in step with the joined network and reconnects only when that SSID
     * changes. It runs on each Wi-Fi broadcast and again after the location permission is granted.
     */
    private void updateNetworkStatus() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            //wifi is off, drop the device connection, and forget the network, so that joining it
            //again reconnects
            if (tcpSocketAsync != null) {
                tcpSocketAsync.disconnect();
            }
            deviceInfo.connectedSSID = "";
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Acts only once association has finished; broadcasts for intermediate supplicant
            // states leave everything unchanged.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                // getSSID can return the name wrapped in double quotes, while ScanResult.SSID is
                // bare; the quotes are removed so the two compare equal in
                // updateWiFiSecurityState.
                String tempSSID = wifiInfo.getSSID().replace("\"", "");
                // A reconnect happens only when the SSID differs from the stored one. Rejoining
                // the same network with Wi-Fi left on does not reconnect through this path.
                if (!tempSSID.equals(deviceInfo.connectedSSID)) {
                    deviceInfo.connectedSSID = tempSSID;
                    // The security check must run before reConnect, because it sets devPort, which
                    // reConnect reads.
                    updateWiFiSecurityState();
                    reConnect();
                }
            }
        }

        // Runs on every path, so the list also shows a cleared SSID after Wi-Fi is turned off.
        updateListView();
    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        // The snackbar stays until its action is tapped, which then sends the permission request.
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), listener).show();
    }

    private boolean checkPermissions() {
        // Only fine location is checked. On recent Android releases, Wi-Fi scan results and the
        // SSID are available only with location permission, and updateWiFiSecurityState depends on
        // them.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets onRequestPermissionsResult tell this request apart from any others.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private void requestPermissions() {
        // True when the user has denied the permission before without choosing not to be asked
        // again, so a rationale is shown first.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request permission
                    ActivityCompat.requestPermissions(mAct, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            });
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(mAct, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the dialog was dismissed without an answer.
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission denied.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted.");
                // With the permission now granted, scan results and the SSID may be readable, so
                // the network check runs again and may trigger the first connection.
                updateNetworkStatus();
            }
        }
    }

    /**
     * Finds the joined SSID among the last scan results and chooses the security state and port
     * from its capabilities. Every matching entry is visited and the last one wins. For example,
     * capabilities "[WPA2-PSK-CCMP][ESS]" contain "WPA" and give port 5000, while "[ESS]" gives
     * 6000. With no match, both values stay as they were.
     */
    private void updateWiFiSecurityState() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        //get security state
        List<ScanResult> netList = wifiManager.getScanResults();
        if (netList != null) {
            for (ScanResult scanResult : netList) {
                if (scanResult.SSID.equals(deviceInfo.connectedSSID)) {
                    if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("WEP")) {
                        deviceInfo.wifiSecState = 1;
                        devPort = 5000;
                    } else {
                        deviceInfo.wifiSecState = 0;
                        devPort = 6000;
                    }
                }
            }
        }
    }

    /**
     * Checks only for empty text and returns false after a toast naming the field; range limits
     * come from the input filters set in onCreate.
     */
    private boolean validateInput(EditText et, String fieldName) {
        if (et.getText().toString().equals("")) {
            Methods.showToasty(mCtx, "e", "Please enter value in '" + fieldName + "' field", Toast.LENGTH_LONG);
            Log.e(TAG, "Please enter value in " + fieldName + " field");
            return false;
        }

        return true;
    }

    /**
     * Reads the mobile-data switch through reflection on TelephonyManager. A missing SIM returns
     * false at once, and any exception, including a missing method, is logged and also yields
     * false.
     */
    private boolean getMobileDataState() {
        try {
            TelephonyManager telephonyService = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyService.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
                return false;
            // getDeclaredMethod throws NoSuchMethodException instead of returning null when the
            // method is absent; the catch below handles that.
            Method getMobileDataEnabledMethod = telephonyService.getClass().getDeclaredMethod("getDataEnabled");

            if (null != getMobileDataEnabledMethod)
                return (boolean) getMobileDataEnabledMethod.invoke(telephonyService);
        } catch (Exception ex) {
            Log.e(TAG, "Error getting mobile data state: ", ex);
        }
        return false;
    }

    private void reConnect() {
        // With mobile data on, no connection is attempted and the user is asked to turn it off.
        if (getMobileDataState()) {
            Methods.showAlert(mCtx, "Disable Mobile Data", "Please disable mobile data (3G/4G/LTE)");
            return;
        }

        if (tcpSocketAsync != null) {
            // The old link is closed before a new one is made, so this activity drives only one
            // link at a time.
            tcpSocketAsync.disconnect();
        }
        // Uses the current devIpAddress and devPort and reports back through
        // tcpSocketAsyncInterface.
        tcpSocketAsync = new TcpSocketAsync(devIpAddress, devPort, 5000, 5000, tcpSocketAsyncInterface);
        tcpSocketAsync.connect();
    }

    /**
     * Shared by the timer, the refresh item and onConnected: a query when connected, a reconnect
     * otherwise. Either way a short toast says which one happened.
     */
    private void getDeviceInfo() {
        if (deviceInfo.isDevConnected) {
            Methods.showToasty(mCtx, "i", "Updating", Toast.LENGTH_SHORT);
            sendCMD242();
        } else {
            Methods.showToasty(mCtx, "i", "Connecting", Toast.LENGTH_SHORT);
            reConnect();
        }
    }

    /**
     * Builds the envelope every command shares. It returns null after a toast if building fails,
     * and at once while no link is open, so every caller must check for null before sending.
     */
    private JSONObject commandJson(int cmd) {
        if (tcpSocketAsync == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            // Every command carries the same cmdId, so replies are matched only by their "cmd"
            // value in parseCMDResponse.
            json.put("cmdId", 1);
            json.put("key", "0");
            json.put("src", 20);
            json.put("dest", 10);
            json.put("dir", 1);
            json.put("deviceId", 10000);
            json.put("userId", 10000);
            // Whole seconds since the epoch. Integer division drops the milliseconds, so
            // 1000000000999 ms becomes 1000000000.
            json.put("requestTime", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            Methods.showToasty(mCtx, "e", "CMD " + cmd + " send json error! msg = " + e.getMessage(), Toast.LENGTH_LONG);
            Log.e(TAG, "CMD " + cmd + " send json error! msg = " + e.getMessage());
            return null;
        }
        return json;
    }

    /**
     * Adds a "data" object holding each map entry to the shared envelope. The LinkedHashMap keeps
     * the insertion order while the entries are copied. A null from commandJson, or a JSON failure
     * here, returns null after a toast, so callers check for null exactly as they do with
     * commandJson.
     */
    private JSONObject commandJsonWithData(int cmd, LinkedHashMap<String, Object> inputData) {
        JSONObject json = commandJson(cmd);
        if (json == null) return null;
        JSONObject data = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : inputData.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            Methods.showToasty(mCtx, "e", "CMD " + cmd + " send json error! msg = " + e.getMessage(), Toast.LENGTH_LONG);
            Log.e(TAG, "CMD " + cmd + " send json error! msg = " + e.getMessage());
            return null;
        }
        return json;
    }

    //64 -> IRTest
    //REQUIRES: ir_data
    //DESCRIPTION: Sends IR code to inbuilt transmitter
    private void sendCMD64(String irCode) {
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("ir_src", 0);
        inputData.put("ir_freq", 38000);
        inputData.put("ir_data", irCode);
        // The three values go into the "data" object; the IR code is passed through as the string
        // chosen in sendIrTestCode.
        JSONObject json = commandJsonWithData(64, inputData);
        if (json == null) return;

        // tcpSocketAsync is non-null here, as commandJson returns null without it. A panel left
        // open when the link drops keeps its buttons enabled.
        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 64 sent: " + json.toString());
    }

    //100 -> Device Status
    //REQUIRES: not required
    //DESCRIPTION: get the current device status including energy (units, voltage etc)
    private void sendCMD100() {
        // Second step of the query chain, sent from the 242 reply. Its own reply fills most of
        // deviceInfo and then sends 119.
        JSONObject json = commandJson(100);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 100 sent: " + json.toString());
    }

    //101 -> Relay Contact OnOff
    //REQUIRES: switch
    //DESCRIPTION: Turn ON/OFF relay to control devices
    private void sendCMD101() {
        // Toggle position 1 sends 1; any other position sends 0.
        int relayState = swRelay.getCheckedTogglePosition() == 1 ? 1 : 0;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("switch", relayState);
        JSONObject json = commandJsonWithData(101, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 101 sent: " + json.toString());
        // Stored only after sending; the 101 reply with code 0 copies it into deviceInfo.
        deviceInfoSet.relayOnOffStatus = relayState != 0;
    }

    //103 -> Emulate User Operation
    //REQUIRES: beep
    //DESCRIPTION: Beep the buzzer
    private void sendCMD103() {
        // Position 1 sends 1; anything else sends 0. The 103 reply only shows a toast.
        int beepState = swBuzzer.getCheckedTogglePosition() == 1 ? 1 : 0;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("beep", beepState);
        JSONObject json = commandJsonWithData(103, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 103 sent: " + json.toString());
    }

    //118 -> Set Max User Units
    //REQUIRES: maxUserKwhr
    //DESCRIPTION: set maximum user KW/hr
    private void sendCMD118() {
        if (!validateInput(etMaxUnits, "Max Allowed Units")) return;
        // Whole units are multiplied by 100: "25" is sent as 2500, and the list shows 25.0 KWHr.
        int maxUnits = Integer.parseInt(etMaxUnits.getText().toString()) * 100;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("maxUserKwhr", maxUnits);
        JSONObject json = commandJsonWithData(118, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 118 sent: " + json.toString());
        // Kept pending until the 118 reply reports code 0.
        deviceInfoSet.maxUserKwhr = maxUnits;
    }

    //119 -> Get Max User Units
    //REQUIRES: not required
    //DESCRIPTION: get maximum user KW/hr
    private void sendCMD119() {
        // Third step of the chain, sent from the 100 reply.
        JSONObject json = commandJson(119);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 119 sent: " + json.toString());
    }

    //120 -> Get Warranty
    //REQUIRES: not required
    //DESCRIPTION: get device warranty date
    private void sendCMD120() {
        // Fourth step of the chain, sent from the 119 reply.
        JSONObject json = commandJson(120);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 120 sent: " + json.toString());
    }

    //123 -> Set Thermostart Status
    //REQUIRES: enableThermostart
    //DESCRIPTION: set Thermostat Status ON/OFF
    private void sendCMD123() {
        // Position 1 means enabled (1); any other position sends 0.
        int status = swThermo.getCheckedTogglePosition() == 1 ? 1 : 0;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("enableThermostart", status);
        JSONObject json = commandJsonWithData(123, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 123 sent: " + json.toString());
        deviceInfoSet.enableThermostat = status != 0;
    }

    //124 -> Set Thermostart Limit
    //REQUIRES: 3 pairs of upper & lower temperature in Celsius
    //DESCRIPTION: set Thermostat temperature limits
    private void sendCMD124() {
        // All six fields are checked before any is parsed. The first empty field stops the send
        // with its own toast, and no command is built.
        if (!validateInput(etThermoS1Lower, "Sensor 1 Lower Limit")) return;
        if (!validateInput(etThermoS1Upper, "Sensor 1 Upper Limit")) return;
        if (!validateInput(etThermoS2Lower, "Sensor 2 Lower Limit")) return;
        if (!validateInput(etThermoS2Upper, "Sensor 2 Upper Limit")) return;
        if (!validateInput(etThermoS3Lower, "Sensor 3 Lower Limit")) return;
        if (!validateInput(etThermoS3Upper, "Sensor 3 Upper Limit")) return;

        // Whole degrees become hundredths: "-5" is sent as -500 and "30" as 3000.
        int s1Lower = Integer.parseInt(etThermoS1Lower.getText().toString()) * 100;
        int s1Upper = Integer.parseInt(etThermoS1Upper.getText().toString()) * 100;
        int s2Lower = Integer.parseInt(etThermoS2Lower.getText().toString()) * 100;
        int s2Upper = Integer.parseInt(etThermoS2Upper.getText().toString()) * 100;
        int s3Lower = Integer.parseInt(etThermoS3Lower.getText().toString()) * 100;
        int s3Upper = Integer.parseInt(etThermoS3Upper.getText().toString()) * 100;

        // Built after parsing, so a closed link makes the method return here without a toast.
        JSONObject json = commandJson(124);
        if (json == null) return;

        JSONObject data = new JSONObject();
        // Pairs go in sensor order 1, 2, 3, the same order the 100 reply uses for its temp array
        // at indexes 0, 1, 2.
        JSONArray thermoStart = new JSONArray();
        try {
            JSONObject pair1 = new JSONObject().put("lowerLimit", s1Lower).put("upperLimit", s1Upper);
            JSONObject pair2 = new JSONObject().put("lowerLimit", s2Lower).put("upperLimit", s2Upper);
            JSONObject pair3 = new JSONObject().put("lowerLimit", s3Lower).put("upperLimit", s3Upper);
            thermoStart.put(pair1);
            thermoStart.put(pair2);
            thermoStart.put(pair3);
            data.put("thermostart", thermoStart);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            Methods.showToasty(mCtx, "e", "CMD 124 send json error! msg = " + e.getMessage(), Toast.LENGTH_LONG);
            Log.e(TAG, "CMD 124 send json error! msg = " + e.getMessage());
            return;
        }

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 124 sent: " + json.toString());
        // All six limits are held until the 124 reply with code 0 copies them into deviceInfo
        // together.
        deviceInfoSet.temp1LowerLimit = s1Lower;
        deviceInfoSet.temp1UpperLimit = s1Upper;
        deviceInfoSet.temp2LowerLimit = s2Lower;
        deviceInfoSet.temp2UpperLimit = s2Upper;
        deviceInfoSet.temp3LowerLimit = s3Lower;
        deviceInfoSet.temp3UpperLimit = s3Upper;
    }

    //125 -> Set Low Voltage Protection Function
    //REQUIRES: enableLowVoltagePrt
    //DESCRIPTION: set Low Voltage Protection Status ON/OFF
    private void sendCMD125() {
        // Position 1 means enabled (1); any other position sends 0.
        int status = swLvp.getCheckedTogglePosition() == 1 ? 1 : 0;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("enableLowVoltagePrt", status);
        JSONObject json = commandJsonWithData(125, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 125 sent: " + json.toString());
        deviceInfoSet.enableLowVolProtect = status != 0;
    }

    //126 -> Set Low Voltage Value
    //REQUIRES: lowerVolLimit, upperVolLimit
    //DESCRIPTION: set Low Voltage Protection Limits
    private void sendCMD126() {
        if (!validateInput(etLvpLower, "LVP Lower Limit")) return;
        if (!validateInput(etLvpUpper, "LVP Upper Limit")) return;

        // Whole volts become hundredths: "180" is sent as 18000, and the list shows 180.0 V.
        int lLimit = Integer.parseInt(etLvpLower.getText().toString()) * 100;
        int uLimit = Integer.parseInt(etLvpUpper.getText().toString()) * 100;

        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("lowerVolLimit", lLimit);
        inputData.put("upperVolLimit", uLimit);
        JSONObject json = commandJsonWithData(126, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 126 sent: " + json.toString());
        // Both limits are held until the 126 reply with code 0 confirms them.
        deviceInfoSet.lowVolLowerLimit = lLimit;
        deviceInfoSet.lowVolUpperLimit = uLimit;
    }

    //127 -> Set Time Delay Function
    //REQUIRES: enableRelayDly
    //DESCRIPTION: set Time Delay Status ON/OFF
    private void sendCMD127() {
        // Position 1 means enabled (1); any other position sends 0.
        int status = swTimeDelay.getCheckedTogglePosition() == 1 ? 1 : 0;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("enableRelayDly", status);
        JSONObject json = commandJsonWithData(127, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 127 sent: " + json.toString());
        deviceInfoSet.enableTimeDelay = status != 0;
    }

    //128 -> Set Time Delay Value
    //REQUIRES: timeDly
    //DESCRIPTION: set Time Delay Value
    private void sendCMD128() {
        if (!validateInput(etTimeDelay, "Time Delay")) return;

        // Sent as typed, with no scaling, unlike the other numeric fields.
        int delay = Integer.parseInt(etTimeDelay.getText().toString());
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("timeDly", delay);
        JSONObject json = commandJsonWithData(128, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 128 sent: " + json.toString());
        deviceInfoSet.timeDelay = delay;
    }

    //242 -> Get Device Info
    //REQUIRES: not required
    //DESCRIPTION: get device info
    private void sendCMD242() {
        // First step of the chain. Its reply fills the firmware and MAC, then sends 100.
        JSONObject json = commandJson(242);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 242 sent: " + json.toString());
    }

    //243 -> Get Device Time
    //REQUIRES: not required
    //DESCRIPTION: get device timestamp
    private void sendCMD243() {
        // Last step of the chain, sent from the 120 reply; its reply stores the device time and
        // sends nothing more.
        JSONObject json = commandJson(243);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 243 sent: " + json.toString());
    }

    //244 -> Set Device Time
    //REQUIRES: timestamp
    //DESCRIPTION: set device timestamp
    private void sendCMD244() {
        // The phone clock in whole seconds; the same value is stored below so the list can show it
        // once the device confirms.
        long timestamp = System.currentTimeMillis() / 1000;
        LinkedHashMap<String, Object> inputData = new LinkedHashMap<>();
        inputData.put("timestamp", timestamp);
        JSONObject json = commandJsonWithData(244, inputData);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 244 sent: " + json.toString());
        deviceInfoSet.deviceTimestamp = timestamp;
    }

    //245 -> Reset
    //REQUIRES: not required
    //DESCRIPTION: reset device
    private void sendCMD245() {
        // Sent only from performActions when Reset was ticked in the actions dialog.
        JSONObject json = commandJson(245);
        if (json == null) return;

        tcpSocketAsync.sendMessage(json.toString());
        Log.i(TAG, "CMD 245 sent: " + json.toString());
    }

    /**
     * Parses one reply and branches on its "cmd". Query replies (242, 100, 119, 120, 243) copy
     * fields into deviceInfo, redraw the list and send the next query in the chain. Set replies
     * copy the pending deviceInfoSet fields only when the code is 0. A cmd with no branch is
     * ignored.
     */
    private void parseCMDResponse(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // On Android, getString turns a number into its text, so both "242" and 242 parse
            // here.
            int cmd = Integer.parseInt(json.getString("cmd"));
            if (cmd == 242) {
                JSONObject msg = json.getJSONObject("msg");
                // Fills only the firmware and MAC, then continues the chain with 100.
                deviceInfo.fwVersion = msg.getString("version");
                deviceInfo.macAddress = msg.getString("mac");
                updateListView();
                sendCMD100();
            } else if (cmd == 100) {
                JSONObject msg = json.getJSONObject("msg");
                JSONObject msgEMeter = msg.getJSONObject("powerMeter");
                // Any non-zero isOnline means online. The values are stored raw; the list scales
                // them, for example voltage 23012 shows as 230.12 V and userKwhr 1234 as 1.234
                // KWHr.
                deviceInfo.emOnline = Integer.parseInt(msgEMeter.getString("isOnline")) != 0;
                deviceInfo.emVoltage = Integer.parseInt(msgEMeter.getString("voltage"));
                deviceInfo.emAmpere = Integer.parseInt(msgEMeter.getString("ampere"));
                deviceInfo.emPower = Integer.parseInt(msgEMeter.getString("power"));
                deviceInfo.emUserKWHr = Integer.parseInt(msgEMeter.getString("userKwhr"));
                deviceInfo.emTotalKWHr = Integer.parseInt(msgEMeter.getString("totalKwhr"));
                // Indexes 0 to 2 are read without a length check. A shorter array throws a
                // JSONException, which leaves the fields set so far updated and skips the redraw
                // and the 119 request.
                JSONArray tempSensors = msg.getJSONArray("temp");
                deviceInfo.temp1Online = Integer.parseInt(tempSensors.getJSONObject(0).getString("isOnline")) != 0;
                deviceInfo.temp1Val = Integer.parseInt(tempSensors.getJSONObject(0).getString("temp"));
                deviceInfo.temp1LowerLimit = Integer.parseInt(tempSensors.getJSONObject(0).getString("lowerLimit"));
                deviceInfo.temp1UpperLimit = Integer.parseInt(tempSensors.getJSONObject(0).getString("upperLimit"));
                deviceInfo.temp2Online = Integer.parseInt(tempSensors.getJSONObject(1).getString("isOnline")) != 0;
                deviceInfo.temp2Val = Integer.parseInt(tempSensors.getJSONObject(1).getString("temp"));
                deviceInfo.temp2LowerLimit = Integer.parseInt(tempSensors.getJSONObject(1).getString("lowerLimit"));
                deviceInfo.temp2UpperLimit = Integer.parseInt(tempSensors.getJSONObject(1).getString("upperLimit"));
                deviceInfo.temp3Online = Integer.parseInt(tempSensors.getJSONObject(2).getString("isOnline")) != 0;
                deviceInfo.temp3Val = Integer.parseInt(tempSensors.getJSONObject(2).getString("temp"));
                deviceInfo.temp3LowerLimit = Integer.parseInt(tempSensors.getJSONObject(2).getString("lowerLimit"));
                deviceInfo.temp3UpperLimit = Integer.parseInt(tempSensors.getJSONObject(2).getString("upperLimit"));
                JSONObject dryContact = msg.getJSONObject("dryContact");
                deviceInfo.dryContact1Status = Integer.parseInt(dryContact.getString("status1")) != 0;
                deviceInfo.dryContact2Status = Integer.parseInt(dryContact.getString("status2")) != 0;
                deviceInfo.dryContact1Count = Integer.parseInt(dryContact.getString("count1"));
                deviceInfo.dryContact2Count = Integer.parseInt(dryContact.getString("count2"));
                JSONObject relay = msg.getJSONObject("relay");
                deviceInfo.relayOnOffStatus = Integer.parseInt(relay.getString("isOn")) != 0;
                deviceInfo.enableThermostat = Integer.parseInt(relay.getString("enableThermostart")) != 0;
                deviceInfo.enableLowVolProtect = Integer.parseInt(relay.getString("enbaleLowVolPrt")) != 0;
                deviceInfo.lowVolLowerLimit = Integer.parseInt(relay.getString("lowerVolLimit"));
                deviceInfo.lowVolUpperLimit = Integer.parseInt(relay.getString("upperVolLimit"));
                deviceInfo.enableTimeDelay = Integer.parseInt(relay.getString("enbaleTimeDly")) != 0;
                deviceInfo.timeDelay = Integer.parseInt(relay.getString("timeDly"));
                // Stored as a number; the list maps 0 to 7 to fixed labels and shows any other
                // value as blank text.
                deviceInfo.jumpersVal = Integer.parseInt(msg.getString("acMode"));
                updateListView();
                // Continues the chain.
                sendCMD119();
            } else if (cmd == 118) {
                // Copies the pending value only on code 0; a non-zero code shows a failure toast
                // and leaves deviceInfo as it was.
                if (parseRespForError(json, "Max Allowed Units") == 0) {
                    deviceInfo.maxUserKwhr = deviceInfoSet.maxUserKwhr;
                    updateListView();
                }
            } else if (cmd == 119) {
                JSONObject msg = json.getJSONObject("msg");
                // Parsed as a long, then narrowed to int, which keeps only the low 32 bits of
                // larger values.
                deviceInfo.maxUserKwhr = (int) Long.parseLong(msg.getString("maxUserKwhr"));
                updateListView();
                sendCMD120();
            } else if (cmd == 120) {
                JSONObject msg = json.getJSONObject("msg");
                // Stored in seconds; a value of 0 or less shows as "Not Started Yet" in the list.
                deviceInfo.warrantyTimestamp = Long.parseLong(msg.getString("warrantyDate"));
                updateListView();
                // The last query of the chain.
                sendCMD243();
            } else if (cmd == 123) {
                if (parseRespForError(json, "Thermostat Status") == 0) {
                    deviceInfo.enableThermostat = deviceInfoSet.enableThermostat;
                    updateListView();
                }
            } else if (cmd == 124) {
                if (parseRespForError(json, "Thermostat Limits") == 0) {
                    deviceInfo.temp1LowerLimit = deviceInfoSet.temp1LowerLimit;
                    deviceInfo.temp1UpperLimit = deviceInfoSet.temp1UpperLimit;
                    deviceInfo.temp2LowerLimit = deviceInfoSet.temp2LowerLimit;
                    deviceInfo.temp2UpperLimit = deviceInfoSet.temp2UpperLimit;
                    deviceInfo.temp3LowerLimit = deviceInfoSet.temp3LowerLimit;
                    deviceInfo.temp3UpperLimit = deviceInfoSet.temp3UpperLimit;
                    updateListView();
                }
            } else if (cmd == 125) {
                if (parseRespForError(json, "LVP Status") == 0) {
                    deviceInfo.enableLowVolProtect = deviceInfoSet.enableLowVolProtect;
                    updateListView();
                }
            } else if (cmd == 126) {
                if (parseRespForError(json, "LVP Limits") == 0) {
                    deviceInfo.lowVolLowerLimit = deviceInfoSet.lowVolLowerLimit;
                    deviceInfo.lowVolUpperLimit = deviceInfoSet.lowVolUpperLimit;
                    updateListView();
                }
            } else if (cmd == 127) {
                if (parseRespForError(json, "Time Delay Status") == 0) {
                    deviceInfo.enableTimeDelay = deviceInfoSet.enableTimeDelay;
                    updateListView();
                }
            } else if (cmd == 128) {
                if (parseRespForError(json, "Time Delay") == 0) {
                    deviceInfo.timeDelay = deviceInfoSet.timeDelay;
                    updateListView();
                }
            } else if (cmd == 243) {
                JSONObject msg = json.getJSONObject("msg");
                // Only this reply and the 244 confirmation change the device time shown in the
                // list.
                deviceInfo.deviceTimestamp = Long.parseLong(msg.getString("timestamp"));
                updateListView();
            } else if (cmd == 244) {
                if (parseRespForError(json, "Device Time") == 0) {
                    deviceInfo.deviceTimestamp = deviceInfoSet.deviceTimestamp;
                    updateListView();
                }
            } else if (cmd == 245) {
                // Reset, IR test and buzzer replies only show the success or failure toast;
                // nothing is stored.
                parseRespForError(json, "Device Reset");
            } else if (cmd == 64) {
                parseRespForError(json, "IR Test Code");
            } else if (cmd == 101) {
                if (parseRespForError(json, "Relay State") == 0) {
                    deviceInfo.relayOnOffStatus = deviceInfoSet.relayOnOffStatus;
                    updateListView();
                }
            } else if (cmd == 103) {
                parseRespForError(json, "Buzzer State");
            }
        } catch (JSONException e) {
            // A malformed reply, a missing key or a non-numeric field ends up in one of these
            // catches. The reply is dropped after its stack trace is printed, and any fields
            // assigned before the failure stay set.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "code" as text and parses it; 0 shows a success toast, and any other value shows a
     * failure toast with the code. The code is returned so callers copy pending values only on 0.
     * A missing or non-numeric code throws, so the caller's copy is skipped.
     */
    private int parseRespForError(JSONObject json, String cmdName) throws JSONException {
        int code = Integer.parseInt(json.getString("code"));
        if (code == 0) {
            Methods.showToasty(mCtx, "s", cmdName + " sent successfully.", Toast.LENGTH_LONG);
        } else {
            Methods.showToasty(mCtx, "e", cmdName + " send failed! code = " + code, Toast.LENGTH_LONG);
        }
        return code;
    }

    /**
     * Fills the set-values panel from deviceInfo, converting stored hundredths back to whole
     * numbers. Integer division truncates toward zero, so 2550 shows as "25" and -550 as "-5". The
     * time delay is shown unscaled, and the buzzer toggle is always reset to position 0.
     */
    private void updateUIforSetValues() {
        //SetValues -> Beep
        swBuzzer.setCheckedTogglePosition(0, false);
        //SetValues -> Relay
        swRelay.setCheckedTogglePosition(deviceInfo.relayOnOffStatus ? 1 : 0, false);
        etMaxUnits.setText(String.valueOf(deviceInfo.maxUserKwhr / 100));
        swTimeDelay.setCheckedTogglePosition(deviceInfo.enableTimeDelay ? 1 : 0, false);
        etTimeDelay.setText(String.valueOf(deviceInfo.timeDelay));
        swThermo.setCheckedTogglePosition(deviceInfo.enableThermostat ? 1 : 0, false);
        etThermoS1Lower.setText(String.valueOf(deviceInfo.temp1LowerLimit / 100));
        etThermoS1Upper.setText(String.valueOf(deviceInfo.temp1UpperLimit / 100));
        etThermoS2Lower.setText(String.valueOf(deviceInfo.temp2LowerLimit / 100));
        etThermoS2Upper.setText(String.valueOf(deviceInfo.temp2UpperLimit / 100));
        etThermoS3Lower.setText(String.valueOf(deviceInfo.temp3LowerLimit / 100));
        etThermoS3Upper.setText(String.valueOf(deviceInfo.temp3UpperLimit / 100));
        swLvp.setCheckedTogglePosition(deviceInfo.enableLowVolProtect ? 1 : 0, false);
        etLvpLower.setText(String.valueOf(deviceInfo.lowVolLowerLimit / 100));
        etLvpUpper.setText(String.valueOf(deviceInfo.lowVolUpperLimit / 100));
    }

    /**
     * Rebuilds the whole list from deviceInfo and sets a new adapter each time. The work is posted
     * with runOnUiThread, so the TCP callbacks can call this directly.
     */
    private void updateListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List list = new ArrayList<>();

                list.add(new Header("App Info"));
                list.add(new ListItem("App Version", "1.4 (5)"));

                list.add(new Header("Connection Info"));
                // An empty SSID, as set at start or when Wi-Fi goes off, shows as "Not Available".
                list.add(new ListItem("WiFi Network", deviceInfo.connectedSSID.equals("") ? "Not Available" : deviceInfo.connectedSSID));
                // 1 means protected, 0 means open; the initial -1, or any other value, shows "Not
                // Available".
                list.add(new ListItem("WiFi Security", deviceInfo.wifiSecState == 1 ? "Password Protected" : deviceInfo.wifiSecState == 0 ? "Open" : "Not Available"));
                list.add(new ListItem("Device Connection", deviceInfo.isDevConnected ? "Connected" : "Not Connected"));

                // The three panel buttons are enabled only while connected, and the device
                // sections are added only then.
                if (deviceInfo.isDevConnected) {
                    btnActActions.setEnabled(true);
                    btnActSetValues.setEnabled(true);
                    btnActIrTest.setEnabled(true);

                    list.add(new Header("Device Info"));
                    // Inserts a colon after every pair of characters that has more text after it,
                    // so "A1B2C3" becomes "A1:B2:C3".
                    list.add(new ListItem("Device MAC", deviceInfo.macAddress == null ? "" : deviceInfo.macAddress.replaceAll(".{2}(?=.)", "$0:")));
                    list.add(new ListItem("Firmware", deviceInfo.fwVersion));
                    // Shown in seconds through Methods.timestampToDateTime; 0 or less, as at
                    // start, shows "Not Available".
                    list.add(new ListItem("Device Time", deviceInfo.deviceTimestamp <= 0 ? "Not Available" : Methods.timestampToDateTime(deviceInfo.deviceTimestamp, "dd-MMM-yy  hh:mm aa")));
                    // Values 0 to 7 each map to a fixed label; anything else shows as an empty
                    // string.
                    list.add(new ListItem("Jumper Setting",
                            deviceInfo.jumpersVal == 0 ? "AUX" : deviceInfo.jumpersVal == 1 ? "CHIGO" : deviceInfo.jumpersVal == 2 ? "TCL" : deviceInfo.jumpersVal == 3 ? "Midea" :
                                    deviceInfo.jumpersVal == 4 ? "LOGGER" : deviceInfo.jumpersVal == 5 ? "FRIDGE" : deviceInfo.jumpersVal == 6 ? "SMART" : deviceInfo.jumpersVal == 7 ? "ULTRA" : ""));

                    list.add(new Header("Energy Meter"));
                    list.add(new ListItem("Online", deviceInfo.emOnline ? "YES" : "NO"));
                    // Raw hundredths: 23012 shows as 230.12 V, and 512 amperes-in-hundredths shows
                    // as 5.12 A.
                    list.add(new ListItem("Voltage", (deviceInfo.emVoltage / 100f) + " V"));
                    list.add(new ListItem("Current", (deviceInfo.emAmpere / 100f) + " A"));
                    list.add(new ListItem("Power", deviceInfo.emPower + " W"));
                    // Raw thousandths: 1234 shows as 1.234 KWHr.
                    list.add(new ListItem("User KWHr", (deviceInfo.emUserKWHr / 1000f) + " KWHr"));
                    list.add(new ListItem("Total KWHr", (deviceInfo.emTotalKWHr / 1000f) + " KWHr"));
                    list.add(new ListItem("Warranty Date", deviceInfo.warrantyTimestamp <= 0 ? "Not Started Yet" : Methods.timestampToDateTime(deviceInfo.warrantyTimestamp, "dd MMM yyyy")));
                    // Stored in hundredths: 2500 shows as 25.0 KWHr.
                    list.add(new ListItem("Max Allowed Units", (deviceInfo.maxUserKwhr / 100f) + " KWHr"));

                    list.add(new Header("Temperature Probes"));
                    // Temperatures are in hundredths: 2550 shows as 25.5°C.
                    list.add(new ListItem("Sensor 1 Status", (deviceInfo.temp1Online ? "Connected, " : "Not Connected, ") + (deviceInfo.temp1Val / 100f) + "\u00B0" + "C"));
                    list.add(new ListItem("Sensor 2 Status", (deviceInfo.temp2Online ? "Connected, " : "Not Connected, ") + (deviceInfo.temp2Val / 100f) + "\u00B0" + "C"));
                    list.add(new ListItem("Sensor 3 Status", (deviceInfo.temp3Online ? "Connected, " : "Not Connected, ") + (deviceInfo.temp3Val / 100f) + "\u00B0" + "C"));

                    list.add(new Header("Dry Contact"));
                    list.add(new ListItem("Dry Contact 1 Status", deviceInfo.dryContact1Status ? "CLOSE" : "OPEN"));
                    list.add(new ListItem("Dry Contact 2 Status", deviceInfo.dryContact2Status ? "CLOSE" : "OPEN"));
                    list.add(new ListItem("Dry Contact 1 Counter", "" + deviceInfo.dryContact1Count));
                    list.add(new ListItem("Dry Contact 2 Counter", "" + deviceInfo.dryContact2Count));

                    list.add(new Header("Buzzer"));
                    // Fixed text; no reply fills this row.
                    list.add(new ListItem("Beep After Duration", "Not Available"));

                    list.add(new Header("Relay"));
                    list.add(new ListItem("Relay Status", deviceInfo.relayOnOffStatus ? "ON" : "OFF"));

                    list.add(new Header("Time Delay"));
                    list.add(new ListItem("Time Delay Status", deviceInfo.enableTimeDelay ? "Enabled" : "Disabled"));
                    list.add(new ListItem("Time Delay Duration", "" + deviceInfo.timeDelay + " Seconds"));

                    list.add(new Header("Thermostat Function"));
                    list.add(new ListItem("Thermostat Status", deviceInfo.enableThermostat ? "Enabled" : "Disabled"));
                    // Limits are in hundredths, the same scale sendCMD124 sends: -500 and 3000
                    // show as -5.0°C and 30.0°C.
                    list.add(new ListItem("Sensor 1 Limits", (deviceInfo.temp1LowerLimit / 100f) + "\u00B0" + "C <-> " + (deviceInfo.temp1UpperLimit / 100f) + "\u00B0" + "C"));
                    list.add(new ListItem("Sensor 2 Limits", (deviceInfo.temp2LowerLimit / 100f) + "\u00B0" + "C <-> " + (deviceInfo.temp2UpperLimit / 100f) + "\u00B0" + "C"));
                    list.add(new ListItem("Sensor 3 Limits", (deviceInfo.temp3LowerLimit / 100f) + "\u00B0" + "C <-> " + (deviceInfo.temp3UpperLimit / 100f) + "\u00B0" + "C"));

                    list.add(new Header("Low Voltage Protection"));
                    list.add(new ListItem("LVP Status", !deviceInfo.enableLowVolProtect ? "Disabled" : "Enabled"));
                    // Limits in hundredths of a volt: 18000 shows as 180.0 V.
                    list.add(new ListItem("LVP Limits", (deviceInfo.lowVolLowerLimit / 100f) + " V <-> " + (deviceInfo.lowVolUpperLimit / 100f) + " V"));
                } else {
                    btnActActions.setEnabled(false);
                    btnActSetValues.setEnabled(false);
                    btnActIrTest.setEnabled(false);
                }

                TwoTextArrayAdapter adapter = new TwoTextArrayAdapter(mCtx, list);
                lvDevInfo.setAdapter(adapter);
                lvDevInfo.invalidate();
            }
        });
    }

    /**
     * The actions ticked in the dialog. Both are cleared each time it opens, as its checkboxes
     * always open unchecked.
     */
    boolean actReset = false;
    /**
     * Set by the dialog's second checkbox.
     */
    boolean actFwUpdate = false;
    /**
     * Shows a dialog with two checkboxes whose indexes follow the list order; ticking only records
     * a flag, and the positive button acts on the flags.
     */
    private void showActionsDialog() {
        actReset = false;
        actFwUpdate = false;
        String[] list = {"Reset", "Update Firmware"};
        boolean[] checked = {false, false};
        AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
        alert.setTitle("Select Actions");
        alert.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Index 0 is the first entry, Reset.
                if (which == 0) {
                    actReset = isChecked;
                }

                // Index 1 is the second entry.
                if (which == 1) {
                    actFwUpdate = isChecked;
                }
            }
        });

        alert.setPositiveButton("Perform Actions", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first, then the chosen actions run.
                dialog.dismiss();
                performActions();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Sends the reset command when Reset was ticked; it goes through commandJson, so nothing is
     * sent while the link is closed.
     */
    private void performActions() {
        if (actReset) {
            sendCMD245();
        }
    }

    /**
     * Picks one stored code string from the checked radio buttons and sends it as command 64. The
     * two mode buttons are checked first, each with its own set of three codes chosen by the other
     * three buttons; with neither mode checked, a third set is chosen by those three buttons
     * alone. Views are looked up on every call.
     */
    private void sendIrTestCode() {
        String irCode = "";
        if (((RadioButton) findViewById(R.id.rbCool16)).isChecked()) {
            if (((RadioButton) findViewById(R.id.rbAux)).isChecked()) {
                irCode = "232811940230069A0230069A023002300230023002300230023002300230069A0230069A0230023002300230023002300230023002300230023002300230069A023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A02300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230069A0230023002300230023002300230069A0230069A023002300230";
            } else if (((RadioButton) findViewById(R.id.rbChigo)).isChecked()) {
                irCode = "17D41CE8021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C021C021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C021C021C0654021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C021C021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C0654021C021C021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C0654021C0654021C1CE8021C";
            } else if (((RadioButton) findViewById(R.id.rbTcl)).isChecked()) {
                irCode = "09C4064001F4043801F4043801F4014001F4014001F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4043801F4014001F4014001F4043801F4014001F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4043801F4043801F4014001F4014001F4014001F4014001F4043801F4014001F4043801F4043801F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4043801F4043801F4014001F4";
            }
        } else if (((RadioButton) findViewById(R.id.rbCool26)).isChecked()) {
            if (((RadioButton) findViewById(R.id.rbAux)).isChecked()) {
                irCode = "232811940230069A0230069A023002300230023002300230023002300230069A0230069A023002300230023002300230023002300230069A02300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A02300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230069A02300230023002300230069A0230069A023002300230069A0230";
            } else if (((RadioButton) findViewById(R.id.rbChigo)).isChecked()) {
                irCode = "17D41CE8021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C021C021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C021C021C0654021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C0654021C0654021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C0654021C0654021C1CE8021C";
            } else if (((RadioButton) findViewById(R.id.rbTcl)).isChecked()) {
                irCode = "09C4064001F4043801F4043801F4014001F4014001F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4043801F4014001F4014001F4043801F4014001F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4043801F4043801F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4043801F4043801F4014001F4043801F4014001F4";
            }
        } else if (((RadioButton) findViewById(R.id.rbAux)).isChecked()) {
            irCode = "232811940230069A0230069A023002300230023002300230023002300230069A0230069A023002300230023002300230023002300230069A02300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230023002300230069A0230069A02300230023002300230069A02300230023002300230069A0230";
        } else if (((RadioButton) findViewById(R.id.rbChigo)).isChecked()) {
            irCode = "17D41CE8021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C0654021C0654021C021C021C021C021C0654021C021C021C021C021C0654021C021C021C021C021C0654021C0654021C0654021C0654021C0654021C021C021C0654021C0654021C021C021C021C021C021C021C021C021C021C021C0654021C021C021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C021C021C0654021C021C021C0654021C021C021C0654021C021C021C0654021C0654021C1CE8021C";
        } else if (((RadioButton) findViewById(R.id.rbTcl)).isChecked()) {
            irCode = "09C4064001F4043801F4043801F4014001F4014001F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4043801F4043801F4014001F4014001F4043801F4014001F4014001F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4043801F4043801F4043801F4014001F4014001F4014001F4014001F4043801F4014001F4043801F4043801F4043801F4043801F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4014001F4043801F4014001F4014001F4043801F4043801F4014001F4";
        }

        // Sent even when no branch matched; sendCMD64 sends nothing while the link is closed.
        sendCMD64(irCode);
    }
}
