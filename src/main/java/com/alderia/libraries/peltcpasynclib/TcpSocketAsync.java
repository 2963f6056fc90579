/*
 * Keeps one TCP connection to an IPv4 server and exchanges brace-delimited JSON messages with it,
 * reporting events through TcpSocketAsyncInterface. connect() checks the address, then on a
 * background thread opens the socket, builds the streams, starts the byte-by-byte read loop and a
 * repeating heartbeat posted on a Handler, and calls onConnected. The read loop counts braces
 * until they balance and hands each complete object to processReceivedJson, which resets
 * heartbeatBalance on a heartbeat reply (cmd 20) and passes anything else to onMessage. Each
 * heartbeat sent raises heartbeatBalance, and once it exceeds 1 the read loop disconnects.
 * disconnect() closes the socket, interrupts the reader, cancels pending heartbeats and calls
 * onDisconnected.
 */
package com.alderia.libraries.peltcpasynclib;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpSocketAsync {

    /**
     * Error codes passed to onError: connect reports 1 to 4 and disconnect reports 5.
     */
    public static final int ERROR_INVALID_IP_ADDRESS = 1;
    public static final int ERROR_INVALID_PORT = 2;
    public static final int ERROR_CONNECT_TIMEOUT = 3;
    public static final int ERROR_GENERAL_IO_EXCEPTION = 4;
    public static final int ERROR_DISCONNECT_FAILURE = 5;
    public static final int ERROR_READ_TIMEOUT = 6;

    private Socket socket;
    private String mServerIpAddr;
    private int mServerPort;
    private int mConnTimeout;
    private int mReadTimeout;
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;
    private TcpSocketAsyncInterface tcpSocketAsyncInterface;
    private TcpSocketAsync thisInstance;
    private ByteArrayOutputStream byteArrayOutputStream;
    private Thread readThread;
    /**
     * Ends the read loop when true; the loop sets it after seeing its own interrupt flag.
     */
    private boolean shouldStopReadThread;
    private Handler handler;
    private int heartbeatInterval;
    /**
     * Bytes taken into the current message; zero means the next byte must be '{'.
     */
    private int msgReadByteCount;
    /**
     * Count of '{' minus '}' in the current message; the message is complete when it returns to
     * zero.
     */
    private int jsonBracketsBalance;
    /**
     * Heartbeats sent without a reply since the last reset; above 1 the read loop disconnects.
     */
    private int heartbeatBalance;
    private boolean isConnected = false;
    private String LOGTAG = "TCPSOCKETASYNC";

    // CONSTRUCTOR
    public TcpSocketAsync(String ipAddr, int port, int connTimeout, int readTimeout, TcpSocketAsyncInterface tcpSocketAsyncInterface) {
        // Handler() binds to the Looper of the constructing thread, so construct on a thread that
        // has one; heartbeats then run on that thread.
        handler = new Handler();
        // Inside the anonymous Runnables, this means the Runnable, so callbacks receive
        // thisInstance instead.
        thisInstance = this;
        mServerIpAddr = ipAddr;
        mServerPort = port;
        mConnTimeout = connTimeout;
        mReadTimeout = readTimeout;
        isConnected = false;
        shouldStopReadThread = false;
        msgReadByteCount = 0;
        jsonBracketsBalance = 0;
        heartbeatBalance = 0;
        // Milliseconds between heartbeats, as postDelayed expects.
        heartbeatInterval = 5000;
        this.tcpSocketAsyncInterface = tcpSocketAsyncInterface;
    }

    public void connect() {
        // Checks if IP Address is valid or not.
        if (!isValidIpAddr(mServerIpAddr)) {
            tcpSocketAsyncInterface.onError(thisInstance, ERROR_INVALID_IP_ADDRESS, "Ip Address is not valid!");
            return;
        }

        // Cleared before each attempt so a stop flag left from an earlier connection does not end
        // the new read loop at once.
        isConnected = false;
        shouldStopReadThread = false;

        // Socket.connect blocks, and Android rejects network calls on the main thread, so the
        // connection is made on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SocketTimeoutException is caught before IOException, its superclass, so a
                // connect timeout is reported as ERROR_CONNECT_TIMEOUT rather than the general
                // code.
                try {
                    // CONNECT USING SOCKET
                    InetSocketAddress iNetSocketAddress = new InetSocketAddress(mServerIpAddr, mServerPort);
                    socket = new Socket();
                    socket.connect(iNetSocketAddress, mConnTimeout);
                    // Each blocking read now throws SocketTimeoutException after mReadTimeout ms
                    // with no data, which lets the read loop run its heartbeat check; 0 means
                    // reads wait forever.
                    socket.setSoTimeout(mReadTimeout);

                    // IF EXCEPTION IS NOT THROWN ABOVE, SOCKET CONNECTED SUCCESSFULLY.

                    // CONSTRUCT THE DATA STREAMS
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());
                    // The streams and the buffer must exist before the read loop starts, since the
                    // loop reads dataInputStream and writes into byteArrayOutputStream.
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    startReadMessageLoop();

                    isConnected = true;
                    // The first heartbeat goes out heartbeatInterval ms after connecting, then one
                    // every interval.
                    startHeartBeatRunnable();
                    // call interface function to notify observer
                    tcpSocketAsyncInterface.onConnected(thisInstance);

                } catch (SocketTimeoutException e) {
                    // call interface function to notify observer
                    tcpSocketAsyncInterface.onError(thisInstance, ERROR_CONNECT_TIMEOUT, e.getMessage());
                    e.printStackTrace();
                    Log.d(LOGTAG, "socket connect failed! ex msg -> " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    // call interface function to notify observer
                    tcpSocketAsyncInterface.onError(thisInstance, ERROR_INVALID_PORT, e.getMessage());
                    e.printStackTrace();
                    Log.d(LOGTAG, "socket connect failed! ex msg -> " + e.getMessage());
                } catch (IOException e) {
                    // call interface function to notify observer
                    tcpSocketAsyncInterface.onError(thisInstance, ERROR_GENERAL_IO_EXCEPTION, e.getMessage());
                    e.printStackTrace();
                    Log.d(LOGTAG, "socket connect failed! ex msg -> " + e.getMessage());
                }
            }
        }).start();
    }

    // Synchronized, and the socket cleared once closed: the read thread, woken by the close,
    // calls this again, and must not report a second disconnect.
    public synchronized void disconnect() {
        // Cleared even when no socket is open.
        isConnected = false; // reset flag
        if (socket != null) {
            try {
                socket.close();
                socket = null;
                // The interrupt alone does not unblock a socket read; the close above makes the
                // pending read throw, and the loop then finds the interrupt and stops.
                stopReadMessageLoop();
                // Passing null removes every pending runnable, including the self-reposting
                // heartbeat.
                handler.removeCallbacksAndMessages(null);

                // call interface function to notify observer
                tcpSocketAsyncInterface.onDisconnected(thisInstance);
                // Once cleared, a later sendMessage finds a null stream and calls disconnect,
                // which does nothing because socket is already null.
                dataOutputStream = null;
                dataInputStream = null;
            } catch (IOException e) {
                // call interface function to notify observer
                tcpSocketAsyncInterface.onError(thisInstance, ERROR_DISCONNECT_FAILURE, e.getMessage());
                e.printStackTrace();
                Log.d(LOGTAG, "socket disconnect failed! ex msg -> " + e.getMessage());
            }
        }
    }

    private boolean isValidIpAddr(String ipAddr) {
        String PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        return Pattern.compile(PATTERN).matcher(ipAddr).matches();
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getServerIpAddr() {
        return mServerIpAddr;
    }

    private String createLanHeartbeatCmdJson() {
        JSONObject jsonObject = new JSONObject();
        String cmdMessage = "";
        try {
            jsonObject.put("cmd", 20);
            jsonObject.put("src", 20);
            jsonObject.put("dest", 10);
            jsonObject.put("dir", 1);
            jsonObject.put("deviceId", 2000);
            jsonObject.put("userId", 3);
            // Unix time in seconds.
            jsonObject.put("requestTime", System.currentTimeMillis() / 1000);
            cmdMessage = jsonObject.toString();
        }
        catch (JSONException e) {
            // Used only if building the object throws; it carries a fixed requestTime and gives
            // deviceId and userId as strings.
            cmdMessage = "{\"cmd\":20,\"src\":20,\"dest\":10,\"dir\":1,\"deviceId\":\"2000\",\"userId\":\"3\",\"requestTime\":342152345}";
        }
        return cmdMessage;
    }

    private void startHeartBeatRunnable() {
        // The runnable reposts itself, so heartbeats repeat until disconnect removes all
        // callbacks; with no replies, heartbeatBalance reaches 2 at the second heartbeat (10 s)
        // and the next loop pass disconnects.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // sendMessage writes on a new thread, so the Handler's thread is not blocked by
                // the socket.
                sendMessage(createLanHeartbeatCmdJson());
                heartbeatBalance++;
                Log.d(LOGTAG, "heartbeat cmd sent to: " + mServerIpAddr);
                handler.postDelayed(this, heartbeatInterval);
            }
        }, heartbeatInterval);
    }

    /**
     * Starts one thread per call and writes the bytes with no delimiter, so the receiver relies on
     * balanced braces; a missing stream or a failed write triggers disconnect.
     */
    public void sendMessage(String sendMsgStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dataOutputStream != null) {
                        synchronized (this) {
                            dataOutputStream.write(sendMsgStr.getBytes());
                        }
                    } else {
                        Log.d(LOGTAG, "socket write failed! dataOutputStream is null");
                        disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(LOGTAG, "socket write failed! ex msg -> " + e.getMessage());
                    disconnect();
                }
            }
        }).start();
    }

    private void startReadMessageLoop() {
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!shouldStopReadThread) {
                    try {
                        // check if the dataInputStream is still valid
                        if (dataInputStream != null) {
                            byte[] byteArray = new byte[1];
                            // A return of -1 means the peer closed the connection; it is turned
                            // into an IOException so the catch below disconnects.
                            if (dataInputStream.read(byteArray, 0, 1) < 0) {
                                throw new IOException("end of stream"); // the device closed the link
                            }
                            // Check for invalid data and reset accordingly
                            if (msgReadByteCount == 0 && byteArray[0] != '{') {
                                if (heartbeatBalance > 1) {
                                    Log.d(LOGTAG, "disconnecting due to heartbeatBalance > 1 -- 1");
                                    resetReadMessage();
                                    disconnect();
                                }
                                resetReadMessage();
                                clearDataInputStreamOfSocket();
                                Log.d(LOGTAG, "resetReadMessage due to bad response!");
                                continue;
                            }
                            msgReadByteCount++;
                            // append data to byteArrayOutputStream
                            byteArrayOutputStream.write(byteArray);
                            // Braces are counted wherever they appear, for example {"a":{"b":1}}
                            // gives 1, 2, 1, 0 and is emitted at its final '}'.
                            if (byteArray[0] == '{') {
                                jsonBracketsBalance++;
                            } else if (byteArray[0] == '}') {
                                jsonBracketsBalance--;
                            }
                            if (jsonBracketsBalance == 0) {
                                // Decoding the whole message at once keeps multibyte characters
                                // intact across single-byte reads.
                                String jsonStr = new String(byteArrayOutputStream.toByteArray());
                                processReceivedJson(jsonStr);
                                resetReadMessage();
                            }
                        } else {
                            Log.d(LOGTAG, "socket read failed! dataInputStream is null");
                            resetReadMessage();
                            disconnect();
                        }
                    } catch (SocketTimeoutException e) {
                        // read timeout is expected; keep looping
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(LOGTAG, "socket read failed! ex msg -> " + e.getMessage());
                        resetReadMessage();
                        disconnect();
                    }
                    // Checked on every pass, including passes that ended in a read timeout.
                    if (heartbeatBalance > 1) {
                        Log.d(LOGTAG, "disconnecting due to heartbeatBalance > 1 -- 2");
                        resetReadMessage();
                        disconnect();
                    }
                    // Thread.interrupted also clears the flag; the interrupt comes from
                    // stopReadMessageLoop.
                    if (Thread.interrupted()) {
                        shouldStopReadThread = true;
                    }
                }
            }
        });
        readThread.start();
    }

    private void stopReadMessageLoop() {
        if (readThread != null) {
            readThread.interrupt();
        }
    }

    private void resetReadMessage() {
        heartbeatBalance = 0;
        msgReadByteCount = 0;
        jsonBracketsBalance = 0;
        // Empties the buffer for the next message.
        byteArrayOutputStream.reset();
    }

    private void clearDataInputStreamOfSocket() {
        try {
            // available() counts only bytes already received, so data arriving after this read is
            // not removed.
            if (dataInputStream != null && dataInputStream.available() > 0) {
                byte[] inByte = new byte[dataInputStream.available()];
                int bytesRead = dataInputStream.read(inByte);
                Log.d(LOGTAG, "clearDataInputStreamOfSocket -> bytesRead: " + bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOGTAG, "socket read (while clearing) failed! ex msg -> " + e.getMessage());
        }
    }

    private void processReceivedJson(String jsonTxt) {
        try {
            JSONObject jsonObject = new JSONObject(jsonTxt);
            // A missing or non-numeric cmd throws JSONException, and the message is logged and
            // dropped instead of reaching onMessage.
            int cmd = jsonObject.getInt("cmd");
            if (cmd == 20) {
                Log.d(LOGTAG, "heartbeat json processed for: " + mServerIpAddr);
                heartbeatBalance = 0;
            } else {
                tcpSocketAsyncInterface.onMessage(thisInstance, jsonTxt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOGTAG, "Json parsing failed! ex msg -> " + e.getMessage());
        }
    }

    // INTERFACE DEFINITION
    public interface TcpSocketAsyncInterface {
        /**
         * Receives the raw JSON text of each complete object whose cmd is not 20; called on the
         * read thread.
         */
        void onMessage(TcpSocketAsync tcpSocketAsync, String message);
        void onConnected(TcpSocketAsync tcpSocketAsync);
        void onDisconnected(TcpSocketAsync tcpSocketAsync);
        void onError(TcpSocketAsync tcpSocketAsync, int errorCode, String errorMessage);
    }
}
