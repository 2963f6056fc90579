/*
 * Stand-in for the Wi-Fi energy meter and relay device, which is not here. A small TCP server on
 * one address, on both ports the app uses (6000 on an open network, 5000 on a secured one). It reads
 * the app's back-to-back JSON objects by counting braces, prints each command on a line, and answers
 * every command as the app's protocol reads it. It keeps what the set commands change, refuses a
 * limit pair whose lower value is above its upper one, and goes back to its start values on reset
 * (245). Its meter and probe readings are fixed start values.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStandIn implements Closeable {

    /** Every command received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<>());

    private boolean relayOn;
    private boolean thermostat;
    private boolean lowVoltageProtection;
    private int lowerVolLimit;
    private int upperVolLimit;
    private boolean timeDelayOn;
    private int timeDelay;
    private int maxUserKwhr;
    private long clockOffset;
    private final int[][] tempLimits = new int[3][2];

    public DeviceStandIn(String address) throws IOException {
        reset();
        for (int port : new int[]{6000, 5000}) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address));
            sockets.add(server);
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        sockets.add(socket);
                        Thread serve = new Thread(() -> serve(socket));
                        serve.setDaemon(true);
                        serve.start();
                    }
                } catch (IOException closed) {
                    // server closed
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
    }

    private synchronized void reset() {
        relayOn = true;
        thermostat = false;
        lowVoltageProtection = true;
        lowerVolLimit = 18000;
        upperVolLimit = 20000;
        timeDelayOn = false;
        timeDelay = 30;
        maxUserKwhr = 50000;
        clockOffset = 0;
        for (int[] pair : tempLimits) {
            pair[0] = 1800;
            pair[1] = 3000;
        }
    }

    private void serve(Socket socket) {
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            StringBuilder text = new StringBuilder();
            int depth = 0;
            int b;
            while ((b = in.read()) != -1) {
                if (depth == 0 && b != '{') continue;
                text.append((char) b);
                if (b == '{') depth++;
                if (b == '}' && --depth == 0) {
                    JSONObject command = new JSONObject(text.toString());
                    text.setLength(0);
                    System.out.println("device <- " + command);
                    received.add(command);
                    out.write(answer(command).toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | JSONException e) {
            // link closed, or a command that is not JSON: the device drops the link
        }
    }

    private synchronized JSONObject answer(JSONObject command) throws JSONException {
        int cmd = command.getInt("cmd");
        JSONObject data = command.optJSONObject("data");
        JSONObject reply = new JSONObject().put("cmd", cmd);
        JSONObject msg = new JSONObject();
        int code = 0;
        switch (cmd) {
            case 20:
                return reply;
            case 242:
                msg.put("version", "2.1.0").put("mac", "A4CF12B3C9D0");
                break;
            case 100:
                msg.put("powerMeter", new JSONObject().put("isOnline", 1).put("voltage", 23012).put("ampere", 152)
                        .put("power", 349).put("userKwhr", 12345).put("totalKwhr", 67890));
                JSONArray temp = new JSONArray();
                int[] readings = {2550, 2710, 0};
                for (int i = 0; i < 3; i++) {
                    temp.put(new JSONObject().put("isOnline", i < 2 ? 1 : 0).put("temp", readings[i])
                            .put("lowerLimit", tempLimits[i][0]).put("upperLimit", tempLimits[i][1]));
                }
                msg.put("temp", temp);
                msg.put("dryContact", new JSONObject().put("status1", 1).put("status2", 0).put("count1", 7).put("count2", 2));
                msg.put("relay", new JSONObject().put("isOn", relayOn ? 1 : 0).put("enableThermostart", thermostat ? 1 : 0)
                        .put("enbaleLowVolPrt", lowVoltageProtection ? 1 : 0).put("lowerVolLimit", lowerVolLimit)
                        .put("upperVolLimit", upperVolLimit).put("enbaleTimeDly", timeDelayOn ? 1 : 0).put("timeDly", timeDelay));
                msg.put("acMode", 2);
                break;
            case 119:
                msg.put("maxUserKwhr", maxUserKwhr);
                break;
            case 120:
                msg.put("warrantyDate", 1767225600L);
                break;
            case 243:
                msg.put("timestamp", System.currentTimeMillis() / 1000 + clockOffset);
                break;
            case 64:
            case 103:
                break;
            case 101:
                relayOn = data.getInt("switch") != 0;
                break;
            case 118:
                maxUserKwhr = data.getInt("maxUserKwhr");
                break;
            case 123:
                thermostat = data.getInt("enableThermostart") != 0;
                break;
            case 124:
                JSONArray pairs = data.getJSONArray("thermostart");
                for (int i = 0; i < 3; i++) {
                    JSONObject pair = pairs.getJSONObject(i);
                    if (pair.getInt("lowerLimit") > pair.getInt("upperLimit")) code = 1;
                }
                for (int i = 0; i < 3 && code == 0; i++) {
                    tempLimits[i][0] = pairs.getJSONObject(i).getInt("lowerLimit");
                    tempLimits[i][1] = pairs.getJSONObject(i).getInt("upperLimit");
                }
                break;
            case 125:
                lowVoltageProtection = data.getInt("enableLowVoltagePrt") != 0;
                break;
            case 126:
                if (data.getInt("lowerVolLimit") > data.getInt("upperVolLimit")) {
                    code = 1;
                } else {
                    lowerVolLimit = data.getInt("lowerVolLimit");
                    upperVolLimit = data.getInt("upperVolLimit");
                }
                break;
            case 127:
                timeDelayOn = data.getInt("enableRelayDly") != 0;
                break;
            case 128:
                timeDelay = data.getInt("timeDly");
                break;
            case 244:
                clockOffset = data.getLong("timestamp") - System.currentTimeMillis() / 1000;
                break;
            case 245:
                reset();
                break;
            default:
                code = 2;
        }
        return msg.length() > 0 ? reply.put("msg", msg) : reply.put("code", code);
    }

    @Override
    public void close() throws IOException {
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                socket.close();
            }
        }
    }
}
