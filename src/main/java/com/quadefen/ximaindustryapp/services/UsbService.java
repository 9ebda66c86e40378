package com.quadefen.ximaindustryapp.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.quadefen.ximaindustryapp.pages.UpgradeActivity;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The drive over a USB serial adapter (felHR85's UsbSerial). MainActivity starts and binds it;
 * findSerialPortDevice lists the attached devices (broadcasting NO_USB when there are none, else
 * asking the user's permission), connectDevice opens one at the current BAUD_RATE and Parity.
 * The drive's command set is {@link Protocol}, which BluetoothService uses over GATT as well.
 *
 * <p><b>Frame</b> (every command and reply on the normal link, 125000 baud, Parity 1):
 * <pre>
 *   0x5A | command (1) | length (2) | payload (length bytes, at most 2048) | checksum (1)
 * </pre>
 * checksum is the low byte of the sum of all bytes from command to the end of the payload.
 * Numbers are big-endian unless said otherwise: u8/u16 unsigned, i16/i32 signed. A reply carries
 * its request's command code. Frames may arrive split or several in one read; a frame with a
 * wrong checksum is dropped and reading resumes at the next 0x5A.
 *
 * <p><b>Commands</b>, request payload → reply payload. "generic" is the payload SendCommand
 * sends: value i32, situation i16.
 * <ul>
 * <li>RD_XIMA_PARAMS_1 A6, generic → uid (12 bytes), code version u16, model number u16.</li>
 * <li>RD_PASS A0, generic → user password u16, default password u16.</li>
 * <li>CMD_RD_GROUPS AA, generic with value = first group → n u8, then n times: start index u16,
 *     name length u8, name (ASCII, "NAME-..."). OfflineParameterActivity lists all groups but the
 *     last two and sizes each group up to the next group's start index.</li>
 * <li>RD_PARAM A1, start u16, count u16 (0xFFFF: to the table's end) → one or more frames in
 *     order, each: start u16 (index of its first record), n u8, n records. An answer with fewer
 *     than count records (the table ended first, or count 0) ends with a frame of n = 0 whose
 *     start is the index after the last record sent.</li>
 * <li>CMD_RD_PARAM_RANGE B0, index u16 → index u16, one record.</li>
 * <li>WR_PARAM A2, index u16, value i32 → index u16, value i32 (the value the drive now holds).</li>
 * <li>WR_MONITOR_CONFIG A4, four channel ids (u8) → reference step mode u8 (0 or 4: plus/minus
 *     repeat while held, 7: one step a tap).</li>
 * <li>WR_MONITOR_MODE A3, generic with situation = mode (0 none, 2 burst) → mode u8.</li>
 * <li>RD_MONITOR A8, never asked: while the mode is burst the drive sends, every 50-100 ms, the
 *     four configured channels as four i16 little-endian (8 bytes). Channel ids as the screens
 *     pick them: 0 output current, 1 output frequency, 16 reference frequency, 13 set point,
 *     5 drive state (0 stop, 50 error, else running), 12 I1, 10 V1, 11 V2, 8 digital I/O (bits
 *     0-4 D1-D5, bit 6 relay, bit 7 out), 14 feedback, 4 (shown nowhere).</li>
 * <li>MONITORING_START_RUN AE, generic with value = 0x04 run / 0x01 stop → no reply.</li>
 * <li>MONITORING_START_DELTA AF, generic with situation = +1 / -1 (reference one step up/down)
 *     → no reply.</li>
 * <li>GO_TO_BOOT A9, generic → no reply; the drive restarts in its boot loader.</li>
 * </ul>
 * A record is value i32, min i32, max i32, default i32, flags u16 (flags &amp; 0x60: 0 editable,
 * 0x20 read only, 0x40 or 0x60 unavailable; with those bits clear, flags = decimals 0-2).
 *
 * <p><b>Boot loader</b> (115200 baud, Parity 0): plain text, no frames. It answers "MTData" with
 * its drive number and "\r\n" (e.g. "42\r\n"). On "Upload" it becomes a YModem receiver (it
 * sends 'C' and so on) for the new program.
 */
public class UsbService extends Service {

    public static final String ACTION_USB_PERMISSION = "com.felhr.usbservice.USB_PERMISSION";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";

    public static boolean SERVICE_CONNECTED = false;
    // 125000 with Parity 1 is the drive's normal link, 115200 with Parity 0 its boot loader
    public static int BAUD_RATE = 125000;
    public static int Parity = 1;
    public static UsbSerialDevice serialPort;

    private final IBinder binder = new UsbBinder();
    private UsbManager usbManager;
    // the device connectDevice waits on while the user is asked for permission
    private UsbDevice pendingDevice;

    private final Protocol protocol = new Protocol(new Protocol.Link() {
        @Override
        public void send(byte[] data) {
            if (serialPort != null) {
                serialPort.write(data);
            }
        }
    });

    private final UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            protocol.onReceive(data);
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    if (pendingDevice != null) {
                        openPort(pendingDevice);
                        pendingDevice = null;
                    }
                } else {
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                findSerialPortDevice();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (serialPort != null) {
                    serialPort.close();
                    serialPort = null;
                }
                sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
            }
        }
    };

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler handler) {
        protocol.setHandler(handler);
    }

    /**
     * Lists the attached USB devices. None: NO_USB is broadcast. Otherwise the user is asked for
     * permission on the first one, or USB_PERMISSION_GRANTED is broadcast if it is already held.
     */
    public HashMap<String, UsbDevice> findSerialPortDevice() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices.isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
        } else {
            UsbDevice device = devices.values().iterator().next();
            if (usbManager.hasPermission(device)) {
                sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
            } else {
                requestUserPermission(device);
            }
        }
        return devices;
    }

    /** Opens the device at BAUD_RATE and Parity now, or once the user grants permission. */
    public void connectDevice(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            openPort(device);
        } else {
            pendingDevice = device;
            requestUserPermission(device);
        }
    }

    private void requestUserPermission(UsbDevice device) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, flags));
    }

    private void openPort(UsbDevice device) {
        serialPort = UsbSerialDevice.createUsbSerialDevice(device, usbManager.openDevice(device));
        if (serialPort != null && serialPort.open()) {
            serialPort.setBaudRate(BAUD_RATE);
            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
            serialPort.setParity(Parity);
            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            // bytes left from the previous link are no part of this one
            protocol.reset();
            serialPort.read(readCallback);
        } else {
            serialPort = null;
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
        }
    }

    /** Four bytes, big-endian: byte 3 is the low byte. */
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public void SendCommand(byte command, int value, int situation) {
        protocol.SendCommand(command, value, situation);
    }

    public void get_pass() {
        protocol.getPass();
    }

    public void get_group_params(int group) {
        protocol.getGroupParams(group);
    }

    public void gotToBoot() {
        protocol.goToBoot();
    }

    public void write(byte[] data) {
        protocol.write(data);
    }

    public void getAllParameters(Context context, int start, int count, boolean history) {
        protocol.getAllParameters(context, start, count, history);
    }

    public void setParameters(Context context, int index, int value) {
        protocol.setParameters(context, index, value);
    }

    public void getSingleParameterWithType(Context context, int index) {
        protocol.getSingleParameterWithType(context, index);
    }

    public void setAllParameters(Context context, int start, int count, ArrayList<ArrayList<String>> params) {
        protocol.setAllParameters(context, start, count, params);
    }

    public void setMonitorParams(byte[] ids) {
        protocol.setMonitorParams(ids);
    }

    /**
     * The drive's command set (see the class comment) over any link: builds the requests, parses
     * the replies into the Utils fields the screens read and posts the message MainActivity's
     * handler switches on (what 0, obj the String). Also the boot loader's text, the YModem
     * hand-off after "Upload" and the burst monitoring. Call it from the main thread.
     */
    public static class Protocol {

        /** Where a Protocol's outgoing bytes go (the serial port, or the BLE send characteristic). */
        public interface Link {
            void send(byte[] data);
        }

        public static final byte START = 0x5A;
        public static final int MAX_PAYLOAD = 2048;
        private static final byte[] UPLOAD = "Upload".getBytes(StandardCharsets.US_ASCII);

        private final Link link;
        private Handler handler;
        private final Parser parser = new Parser();
        private final StringBuilder bootText = new StringBuilder();

        // the RD_PARAM read in progress: rows so far, what was asked, what to fill and post
        private ArrayList<ArrayList<String>> readRows;
        private int readStart, readCount;
        private boolean readValues;
        private String readDoneMessage;

        // setAllParameters' writes still to send, each {index, value}; null when none is running
        private ArrayDeque<int[]> writeQueue;

        public Protocol(Link link) {
            this.link = link;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        /** Forgets partly received input, for a link that was just (re)opened. */
        public void reset() {
            parser.clear();
            bootText.setLength(0);
        }

        /** Raw bytes ("MTData", "Upload", YModem frames); "Upload" starts the YModem hand-off. */
        public void write(byte[] raw) {
            link.send(raw);
            if (Arrays.equals(raw, UPLOAD)) {
                Utils.program_started = true;
                post("ymodem");
            }
        }

        /** Every byte from the drive, in any chunks. */
        public void onReceive(byte[] data) {
            if (Utils.program_started) {
                UpgradeActivity.ymodem.onReceiveData(data);
            } else if (Utils.programming) {
                // the boot loader's lines, e.g. the drive number "42\r\n"
                bootText.append(new String(data, StandardCharsets.US_ASCII));
                int end;
                while ((end = bootText.indexOf("\r\n")) >= 0) {
                    post(bootText.substring(0, end + 2));
                    bootText.delete(0, end + 2);
                }
            } else {
                for (Packet packet : parser.feed(data)) {
                    handle(packet.command, packet.payload);
                }
            }
        }

        /** One frame as the class comment of UsbService lays it out. */
        public static byte[] frame(byte command, byte[] payload) {
            byte[] frame = new byte[payload.length + 5];
            frame[0] = START;
            frame[1] = command;
            frame[2] = (byte) (payload.length >> 8);
            frame[3] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 4, payload.length);
            frame[frame.length - 1] = checksum(frame, 1, frame.length - 1);
            return frame;
        }

        private static byte checksum(byte[] bytes, int from, int to) {
            int sum = 0;
            for (int i = from; i < to; i++) {
                sum += bytes[i] & 0xFF;
            }
            return (byte) sum;
        }

        /** A checked frame's command code and payload. */
        public static class Packet {
            public final byte command;
            public final byte[] payload;

            Packet(byte command, byte[] payload) {
                this.command = command;
                this.payload = payload;
            }
        }

        /** Takes bytes in any chunks and returns the complete frames whose checksum is right. */
        public static class Parser {
            private byte[] buffer = new byte[0];

            public List<Packet> feed(byte[] data) {
                byte[] bytes = Arrays.copyOf(buffer, buffer.length + data.length);
                System.arraycopy(data, 0, bytes, buffer.length, data.length);
                List<Packet> packets = new ArrayList<>();
                int pos = 0;
                while (pos < bytes.length) {
                    if (bytes[pos] != START) {
                        pos++;
                        continue;
                    }
                    if (bytes.length - pos < 4) {
                        break;
                    }
                    int length = ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
                    if (length > MAX_PAYLOAD) {
                        pos++;
                        continue;
                    }
                    if (bytes.length - pos < length + 5) {
                        break;
                    }
                    int end = pos + 4 + length;
                    if (checksum(bytes, pos + 1, end) == bytes[end]) {
                        packets.add(new Packet(bytes[pos + 1], Arrays.copyOfRange(bytes, pos + 4, end)));
                        pos = end + 1;
                    } else {
                        pos++;
                    }
                }
                buffer = Arrays.copyOfRange(bytes, pos, bytes.length);
                return packets;
            }

            public void clear() {
                buffer = new byte[0];
            }
        }

        // ---- requests ----

        public void SendCommand(byte command, int value, int situation) {
            send(command, ByteBuffer.allocate(6).putInt(value).putShort((short) situation).array());
        }

        public void getDriveID() {
            SendCommand(Utils.RD_XIMA_PARAMS_1, 0, 0);
        }

        public void getPass() {
            SendCommand(Utils.RD_PASS, 0, 0);
        }

        public void getGroupParams(int group) {
            SendCommand(Utils.CMD_RD_GROUPS, group, 0);
        }

        public void goToBoot() {
            SendCommand(Utils.GO_TO_BOOT, 0, 0);
        }

        /** Reads count rows into Utils.driver_parametersList; history posts "getHistoryParameters" instead of "getAllParameters". */
        public void getAllParameters(Context context, int start, int count, boolean history) {
            readParameters(start, count, false, history);
        }

        /** As getAllParameters, and fills Utils.driver_parametersListValues too. */
        public void getAllParametersValues(Context context, int start, int count, boolean history) {
            readParameters(start, count, true, history);
        }

        /** The fault counters and last error are parameters: all of them are read. */
        public void getHistoryParameters(Context context) {
            getAllParameters(context, 0, Utils.drive_parameterlist_size, true);
        }

        public void getSingleParameter(Context context, int index) {
            send(Utils.CMD_RD_PARAM_RANGE, ByteBuffer.allocate(2).putShort((short) index).array());
        }

        public void getSingleParameterWithType(Context context, int index) {
            getSingleParameter(context, index);
        }

        public void setParameters(Context context, int index, int value) {
            writeQueue = null;
            writeParameter(index, value);
        }

        /**
         * Writes column 0 of params row i to parameter start + i, one at a time, skipping the rows
         * whose flags (column 4) mark them read only or unavailable. A negative count (no
         * definitions loaded) writes every row.
         */
        public void setAllParameters(Context context, int start, int count, ArrayList<ArrayList<String>> params) {
            int rows = count < 0 ? params.size() : Math.min(count, params.size());
            ArrayDeque<int[]> writes = new ArrayDeque<>();
            for (int i = 0; i < rows; i++) {
                ArrayList<String> row = params.get(i);
                if ((Integer.parseInt(row.get(4)) & 0x60) == 0) {
                    writes.add(new int[]{start + i, Integer.parseInt(row.get(0))});
                }
            }
            if (writes.isEmpty()) {
                post("SetAllParamsDone");
            } else {
                writeQueue = writes;
                int[] write = writeQueue.poll();
                writeParameter(write[0], write[1]);
            }
        }

        public void setMonitorParams(byte[] ids) {
            send(Utils.WR_MONITOR_CONFIG, ids);
        }

        private void readParameters(int start, int count, boolean values, boolean history) {
            readRows = new ArrayList<>();
            readStart = start;
            readCount = count & 0xFFFF;
            readValues = values;
            readDoneMessage = history ? "getHistoryParameters" : "getAllParameters";
            send(Utils.RD_PARAM, ByteBuffer.allocate(4).putShort((short) start).putShort((short) count).array());
        }

        private void writeParameter(int index, int value) {
            send(Utils.WR_PARAM, ByteBuffer.allocate(6).putShort((short) index).putInt(value).array());
        }

        private void send(byte command, byte[] payload) {
            link.send(frame(command, payload));
        }

        private void post(String message) {
            if (handler != null) {
                handler.obtainMessage(0, message).sendToTarget();
            }
        }

        // ---- replies ----

        private void handle(byte command, byte[] payload) {
            ByteBuffer p = ByteBuffer.wrap(payload);
            if (command == Utils.RD_XIMA_PARAMS_1) {
                // only the first reply goes on; the connect loop may have asked more than once
                boolean first = Utils.drive_micro_uid_string.equals("");
                byte[] uid = new byte[12];
                p.get(uid);
                StringBuilder uidString = new StringBuilder();
                for (byte b : uid) {
                    uidString.append(String.format("%02X", b));
                }
                Utils.drive_micro_uid = uid;
                Utils.drive_micro_uid_string = uidString.toString();
                Utils.drive_CodeVersion = p.getShort() & 0xFFFF;
                Utils.drive_ModelNumber = p.getShort() & 0xFFFF;
                Utils.last_drive_ModelNumber = Utils.drive_ModelNumber;
                if (first) {
                    post("GetUidDone");
                }
            } else if (command == Utils.RD_PASS) {
                Utils.password_user = p.getShort() & 0xFFFF;
                Utils.password_default = p.getShort() & 0xFFFF;
                post("RD_PASS");
            } else if (command == Utils.CMD_RD_GROUPS) {
                ArrayList<ArrayList<String>> groups = new ArrayList<>();
                int n = p.get() & 0xFF;
                for (int i = 0; i < n; i++) {
                    int start = p.getShort() & 0xFFFF;
                    byte[] name = new byte[p.get() & 0xFF];
                    p.get(name);
                    groups.add(new ArrayList<>(Arrays.asList(new String(name, StandardCharsets.US_ASCII), String.valueOf(start))));
                }
                Utils.driver_paramGroups = groups;
                // online, the groups are read while connecting and only the wait dialog shown
                // meanwhile (over Bluetooth) waits for them
                if (Utils.OFFLINE_MODE) {
                    post("CMD_RD_GROUPS");
                } else if (Utils.waitdialog != null) {
                    Utils.waitdialog.dismiss();
                }
            } else if (command == Utils.RD_PARAM) {
                int start = p.getShort() & 0xFFFF;
                int n = p.get() & 0xFF;
                // only the next part of the read in progress counts
                if (readRows == null || start != readStart + readRows.size()) {
                    return;
                }
                for (int i = 0; i < n && readRows.size() < readCount; i++) {
                    readRows.add(record(p));
                }
                if (n == 0 || readRows.size() == readCount) {
                    Utils.driver_parametersList = readRows;
                    if (readValues) {
                        ArrayList<String> values = new ArrayList<>();
                        for (ArrayList<String> row : readRows) {
                            values.add(row.get(0));
                        }
                        Utils.driver_parametersListValues = values;
                    }
                    readRows = null;
                    post(readDoneMessage);
                }
            } else if (command == Utils.CMD_RD_PARAM_RANGE) {
                int index = p.getShort() & 0xFFFF;
                ArrayList<String> row = record(p);
                Utils.offline_single_driver_parametersList = new ArrayList<>(Arrays.asList(row.get(0), row.get(1), row.get(2), row.get(4)));
                if (index < Utils.driver_parametersList.size()) {
                    Utils.driver_parametersList.set(index, row);
                }
                if (index < Utils.driver_parametersListValues.size()) {
                    Utils.driver_parametersListValues.set(index, row.get(0));
                }
                post("getAllParameters");
            } else if (command == Utils.WR_PARAM) {
                if (writeQueue == null) {
                    post("SetParamsDone");
                } else if (writeQueue.isEmpty()) {
                    writeQueue = null;
                    post("SetAllParamsDone");
                } else {
                    int[] write = writeQueue.poll();
                    writeParameter(write[0], write[1]);
                }
            } else if (command == Utils.WR_MONITOR_CONFIG) {
                Utils.MONITORING_START_DELTA_state = p.get() & 0xFF;
                post("ConfigMonitorParamsDone");
            } else if (command == Utils.WR_MONITOR_MODE) {
                int mode = p.get() & 0xFF;
                if (mode == Utils.MONITORING_MODE_BURST) {
                    post("StartMonitor");
                } else if (Utils.MONITORING_COMMAND_STATUS == 6) {
                    // the monitoring screen asked to stop (status 6); connecting also sends mode none
                    Utils.MONITORING_COMMAND_STATUS = Utils.MONITORING_MODE_NONE;
                    post("StopMonitor");
                }
            } else if (command == Utils.RD_MONITOR) {
                Utils.dashboard_data = Arrays.copyOf(payload, 8);
                actOnMonitoringCommand();
            }
        }

        /** [value, min, max, default, flags] as decimal strings. */
        private static ArrayList<String> record(ByteBuffer p) {
            ArrayList<String> row = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                row.add(String.valueOf(p.getInt()));
            }
            row.add(String.valueOf(p.getShort() & 0xFFFF));
            return row;
        }

        /**
         * The buttons of MonitoringActivity set MONITORING_COMMAND_STATUS; each burst sample sends
         * what a press asks once: 1 run, 2 stop, 3 reference up, 4 reference down.
         */
        private void actOnMonitoringCommand() {
            int status = Utils.MONITORING_COMMAND_STATUS;
            if (status == 1) {
                SendCommand(Utils.MONITORING_START_RUN, Utils.MONITORING_START_RUN_COMMAND, 0);
                Utils.MONITORING_COMMAND_STATUS = 11;
            } else if (status == 2) {
                SendCommand(Utils.MONITORING_START_RUN, Utils.MONITORING_STOP_RUN_COMMAND, 0);
                Utils.MONITORING_COMMAND_STATUS = 22;
            } else if (status == 3 || status == 4) {
                SendCommand(Utils.MONITORING_START_DELTA, 0, status == 3 ? 1 : -1);
                Utils.MONITORING_COMMAND_STATUS = Utils.MONITORING_MODE_NONE;
            }
        }
    }
}
