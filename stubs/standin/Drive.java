/*
 * A plain stand-in for the motor drive the app talks to, written for this project from its callers
 * (services/UsbService, services/BluetoothService and the screens). It is no rebuilt drive: it
 * answers UsbService.Protocol's frames from a parameter table held in memory (taken from
 * stubs/standin/drive-data.json, like the stand-in servers' answers), runs a small simulation of
 * a motor (run/stop, set point, output frequency ramping toward it, current), sends the monitor
 * channels while burst monitoring is on, and has a boot loader that takes a program by YModem at
 * its UART's speed.
 * It plugs in at the far end of the felHR85 serial stand-in (it is a UsbSerialDevice.FarEnd), or
 * behind its Bluetooth LE bridge ({@link Bridge}). Ticks run on the main looper, so Robolectric's
 * looper clock drives the simulation.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.felhr.usbserial.UsbSerialDevice;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadefen.ximaindustryapp.services.BluetoothService;
import com.quadefen.ximaindustryapp.services.UsbService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Drive implements UsbSerialDevice.FarEnd {

    /** The application's link; the boot loader speaks plain text and YModem on the other. */
    public static final int NORMAL_BAUD = 125000, NORMAL_PARITY = 1, BOOT_BAUD = 115200, BOOT_PARITY = 0;
    /** Run state step and monitor sample period. */
    public static final long TICK_MS = 100;
    /** The drive's own UID. */
    public static final byte[] UID = {0x31, 0x32, 0x30, 0x37, 0x00, 0x2A, 0x4B, 0x19, 0x05, 0x22, 0x17, 0x5C};

    // the command codes, as the class comment of UsbService lists them
    private static final byte RD_PASS = (byte) 0xA0, RD_PARAM = (byte) 0xA1, WR_PARAM = (byte) 0xA2,
            WR_MONITOR_MODE = (byte) 0xA3, WR_MONITOR_CONFIG = (byte) 0xA4, RD_XIMA_PARAMS_1 = (byte) 0xA6,
            RD_MONITOR = (byte) 0xA8, GO_TO_BOOT = (byte) 0xA9, CMD_RD_GROUPS = (byte) 0xAA,
            MONITORING_START_RUN = (byte) 0xAE, MONITORING_START_DELTA = (byte) 0xAF, CMD_RD_PARAM_RANGE = (byte) 0xB0;
    private static final int RUN = 0x04, STOP = 0x01, MODE_BURST = 2, STATE_RUN = 1, STATE_ERROR = 50;
    private static final int RECORDS_PER_FRAME = 16;

    /** One end of the drive's serial line: its settings, and where the drive's bytes go. */
    public interface Line {
        int baudRate();

        int parity();

        void send(byte[] data);
    }

    private final int codeVersion, modelNumber, driveNumber;
    private final String[] names;
    private final int[] value, min, max, def, flags;
    /** [name "XX-Title", start index] */
    private final List<Object[]> groups = new ArrayList<>();
    private final JsonObject faultNames;

    public int userPassword = 1234, defaultPassword = 5678;
    /** the reference step mode WR_MONITOR_CONFIG answers: 0 or 4 repeat while held, 7 one step a tap */
    public int stepMode = 4;
    /** what the drive's terminals see: D1-D5 as bits 0-4, I1 in 0.1 mA, V1 and V2 in volts */
    public int inputs = 0, i1 = 120, v1 = 5, v2 = 0;
    /** set to have the boot loader answer the next YModem block with CAN CAN (the switch then clears) */
    public boolean cancelTransfer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UsbService.Protocol.Parser parser = new UsbService.Protocol.Parser();
    private Line line;

    private boolean running, ticking;
    private int frequency, fault, monitorMode;
    private byte[] channels = new byte[4];

    private boolean boot;
    private final StringBuilder bootText = new StringBuilder();
    private YModemReceiver receiver;
    /** When the boot loader's UART has taken in the last bytes sent to it (main looper clock). */
    private long bootLineFree;
    private String receivedName;
    private byte[] receivedFile;

    /** A drive as stubs/standin/drive-data.json describes it. */
    public Drive() {
        try {
            JsonObject data = Servers.driveData();
            codeVersion = data.get("codeVersion").getAsInt();
            modelNumber = data.get("modelNumber").getAsInt();
            driveNumber = data.getAsJsonObject("firmware").get("driveNumber").getAsInt();
            List<JsonElement> params = new ArrayList<>();
            data.getAsJsonArray("parameters").forEach(params::add);
            int n = params.size();
            names = new String[n];
            value = new int[n];
            min = new int[n];
            max = new int[n];
            def = new int[n];
            flags = new int[n];
            for (int i = 0; i < n; i++) {
                JsonObject p = params.get(i).getAsJsonObject();
                names[i] = p.get("ParamName").getAsString();
                value[i] = p.get("value").getAsInt();
                min[i] = p.get("min").getAsInt();
                max[i] = p.get("max").getAsInt();
                def[i] = p.get("default").getAsInt();
                // low bits: decimals ("Type_1Des" -> 1); 0x20 read only; 0x40 unavailable
                flags[i] = p.get("Decimals").getAsString().charAt(5) - '0';
                if (p.has("readOnly") && p.get("readOnly").getAsBoolean()) {
                    flags[i] |= 0x20;
                }
                if (p.get("ParamType").getAsString().equals("Type_Null")) {
                    flags[i] |= 0x40;
                }
            }
            for (Map.Entry<String, JsonElement> group : data.getAsJsonObject("groups").entrySet()) {
                for (int i = 0; i < n; i++) {
                    if (params.get(i).getAsJsonObject().get("GroupParam").getAsString().startsWith(group.getKey() + "-")) {
                        groups.add(new Object[]{group.getKey() + "-" + group.getValue().getAsString(), i});
                        break;
                    }
                }
            }
            // two closing entries at the table's end: the app sizes each group up to the next start
            groups.add(new Object[]{"END-", n});
            groups.add(new Object[]{"END-", n});
            JsonObject faults = null;
            for (JsonElement desc : data.getAsJsonArray("paramDesc")) {
                if (desc.getAsJsonObject().get("Name").getAsString().equals("Faults Description")) {
                    faults = desc.getAsJsonObject().getAsJsonObject("Table");
                }
            }
            faultNames = faults;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- what tests read and do

    /** The index of the parameter with this ParamName, or -1. */
    public int index(String paramName) {
        return Arrays.asList(names).indexOf(paramName);
    }

    public int parameter(int index) {
        return value[index];
    }

    public boolean running() {
        return running;
    }

    /** Output frequency in 0.1 Hz. */
    public int frequency() {
        return frequency;
    }

    public boolean inBoot() {
        return boot;
    }

    /** The last file the boot loader received completely (trimmed to its size), or null. */
    public byte[] receivedFile() {
        return receivedFile;
    }

    public String receivedName() {
        return receivedName;
    }

    /**
     * Trips with a fault code of the data file's "Faults Description" (1 SC, 2 OC, 3 OH, 4 OV,
     * 5 OP, ...): the output stops at once, the drive state reads error until a stop command
     * resets it, the last errors shift (Value_LastError1..3) and the code's counter
     * (Value_FaultCount + its short name), if there is one, counts it.
     */
    public void fault(int code) {
        running = false;
        frequency = 0;
        fault = code;
        int last1 = index("Value_LastError1"), last2 = index("Value_LastError2"), last3 = index("Value_LastError3");
        value[last3] = value[last2];
        value[last2] = value[last1];
        value[last1] = code;
        JsonElement text = faultNames.get(String.valueOf(code));
        if (text != null) {
            String name = text.getAsString();
            int counter = index("Value_FaultCount" + name.substring(name.lastIndexOf('*') + 1));
            if (counter >= 0) {
                value[counter]++;
            }
        }
    }

    // ---- the line

    /** The felHR85 stand-in's far end: bytes the app wrote to the port. */
    @Override
    public void onWrite(final UsbSerialDevice port, byte[] data) {
        receive(new Line() {
            @Override
            public int baudRate() {
                return port.getBaudRate();
            }

            @Override
            public int parity() {
                return port.getParity();
            }

            @Override
            public void send(byte[] bytes) {
                port.deliver(bytes);
            }
        }, data);
    }

    /**
     * Bytes that reached the drive over this line. Bytes sent at settings the drive is not
     * listening at (normal link for the application, boot link for the boot loader) are noise
     * to it and get no answer.
     */
    public void receive(Line from, byte[] data) {
        line = from;
        if (!boot) {
            if (!onNormalLink(from)) {
                parser.clear();
                return;
            }
            for (UsbService.Protocol.Packet packet : parser.feed(data)) {
                handle(packet.command, ByteBuffer.wrap(packet.payload));
            }
        } else if (from.baudRate() == BOOT_BAUD && from.parity() == BOOT_PARITY) {
            if (receiver != null) {
                // the program comes in as fast as the UART brings it: 10 bits a byte
                bootLineFree = Math.max(SystemClock.uptimeMillis(), bootLineFree) + data.length * 10_000L / BOOT_BAUD;
                final YModemReceiver to = receiver;
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        to.receive(data);
                    }
                }, bootLineFree);
            } else {
                bootText(new String(data, StandardCharsets.US_ASCII));
            }
        }
    }

    private static boolean onNormalLink(Line line) {
        return line.baudRate() == NORMAL_BAUD && line.parity() == NORMAL_PARITY;
    }

    private void reply(byte command, byte[] payload) {
        line.send(UsbService.Protocol.frame(command, payload));
    }

    // ---- the application's commands

    private void handle(byte command, ByteBuffer p) {
        int size = value.length;
        switch (command) {
            case RD_XIMA_PARAMS_1:
                reply(command, ByteBuffer.allocate(16).put(UID).putShort((short) codeVersion).putShort((short) modelNumber).array());
                break;
            case RD_PASS:
                reply(command, ByteBuffer.allocate(4).putShort((short) userPassword).putShort((short) defaultPassword).array());
                break;
            case CMD_RD_GROUPS: {
                int first = Math.max(0, Math.min(p.getInt(), groups.size()));
                ByteBuffer out = ByteBuffer.allocate(UsbService.Protocol.MAX_PAYLOAD);
                out.put((byte) (groups.size() - first));
                for (Object[] group : groups.subList(first, groups.size())) {
                    byte[] name = ((String) group[0]).getBytes(StandardCharsets.US_ASCII);
                    out.putShort((short) (int) (Integer) group[1]).put((byte) name.length).put(name);
                }
                reply(command, Arrays.copyOf(out.array(), out.position()));
                break;
            }
            case RD_PARAM: {
                int start = p.getShort() & 0xFFFF;
                int count = p.getShort() & 0xFFFF;
                int end = count == 0xFFFF ? size : Math.min(size, start + count);
                int i = start;
                while (i < end) {
                    int n = Math.min(RECORDS_PER_FRAME, end - i);
                    ByteBuffer out = ByteBuffer.allocate(3 + 18 * n).putShort((short) i).put((byte) n);
                    for (int k = i; k < i + n; k++) {
                        record(out, k);
                    }
                    reply(command, out.array());
                    i += n;
                }
                if (count == 0xFFFF || i - start < count) {
                    reply(command, ByteBuffer.allocate(3).putShort((short) i).put((byte) 0).array());
                }
                break;
            }
            case CMD_RD_PARAM_RANGE: {
                int index = p.getShort() & 0xFFFF;
                if (index < size) {
                    reply(command, record(ByteBuffer.allocate(20).putShort((short) index), index).array());
                }
                break;
            }
            case WR_PARAM: {
                int index = p.getShort() & 0xFFFF;
                int v = p.getInt();
                // a value out of range, or a read-only or unavailable parameter, keeps what it holds
                if (index < size && (flags[index] & 0x60) == 0 && v >= min[index] && v <= max[index]) {
                    value[index] = v;
                }
                reply(command, ByteBuffer.allocate(6).putShort((short) index).putInt(index < size ? value[index] : 0).array());
                break;
            }
            case WR_MONITOR_CONFIG:
                p.get(channels);
                reply(command, new byte[]{(byte) stepMode});
                break;
            case WR_MONITOR_MODE:
                p.getInt();
                monitorMode = p.getShort() & 0xFF;
                reply(command, new byte[]{(byte) monitorMode});
                schedule();
                break;
            case MONITORING_START_RUN: {
                int order = p.getInt();
                if (order == RUN && fault == 0) {
                    running = true;
                } else if (order == STOP) {
                    running = false;
                    fault = 0;
                }
                schedule();
                break;
            }
            case MONITORING_START_DELTA: {
                p.getInt();
                int step = p.getShort();
                int index = setPointIndex();
                int v = value[index] + step;
                if (v >= min[index] && v <= max[index]) {
                    value[index] = v;
                }
                break;
            }
            case GO_TO_BOOT:
                // the drive restarts in its boot loader
                boot = true;
                running = false;
                frequency = 0;
                monitorMode = 0;
                parser.clear();
                bootText.setLength(0);
                receiver = null;
                break;
            default:
                break;
        }
    }

    private ByteBuffer record(ByteBuffer out, int index) {
        return out.putInt(value[index]).putInt(min[index]).putInt(max[index]).putInt(def[index]).putShort((short) flags[index]);
    }

    // ---- the motor

    /** The parameter plus and minus move: the frequency reference, or the PID set point in PID control. */
    private int setPointIndex() {
        return value[index("Param_ControlMode")] == 0 ? index("Param_RefFreq") : index("Param_PidSetpoint");
    }

    /** The frequency the drive runs toward while running, in 0.1 Hz. */
    private int reference() {
        int maxFreq = value[index("Param_MaxFreq")];
        if (value[index("Param_ControlMode")] == 0) {
            return Math.max(value[index("Param_MinFreq")], Math.min(maxFreq, value[index("Param_RefFreq")]));
        }
        // PID control, no process attached: the output follows the set point (0.1 %)
        return value[index("Param_PidSetpoint")] * maxFreq / 1000;
    }

    private void schedule() {
        if (!ticking && !boot && (monitorMode == MODE_BURST || running || frequency != 0)) {
            ticking = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ticking = false;
                    tick();
                    schedule();
                }
            }, TICK_MS);
        }
    }

    /**
     * One step: the output frequency ramps toward the reference while running and toward 0 when
     * stopped (Param_AccelTime/DecelTime, 0.1 s from 0 to Param_MaxFreq), then the four
     * configured channels go out while burst monitoring is on.
     */
    private void tick() {
        if (boot) {
            return;
        }
        int maxFreq = value[index("Param_MaxFreq")];
        int target = running ? reference() : 0;
        if (frequency < target) {
            frequency = Math.min(target, frequency + Math.max(1, maxFreq / value[index("Param_AccelTime")]));
        } else if (frequency > target) {
            frequency = Math.max(target, frequency - Math.max(1, maxFreq / value[index("Param_DecelTime")]));
        }
        if (monitorMode == MODE_BURST && line != null && onNormalLink(line)) {
            ByteBuffer out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            for (byte id : channels) {
                out.putShort((short) channel(id));
            }
            reply(RD_MONITOR, out.array());
        }
    }

    /** A monitor channel's value, as the screens scale it. */
    private int channel(int id) {
        int maxFreq = value[index("Param_MaxFreq")];
        switch (id) {
            case 0: // output current, 0.1 A: magnetizing part plus load rising with the frequency
                int rated = value[index("Param_MotorRatedCurrent")];
                return frequency == 0 ? 0 : rated * 3 / 10 + rated * 7 * frequency / (10 * value[index("Param_MotorRatedFreq")]);
            case 1: // output frequency, 0.1 Hz
                return frequency;
            case 16: // reference frequency, 0.1 Hz
                return reference();
            case 13: // PID set point, % (the parameter holds 0.1 %)
                return value[index("Param_PidSetpoint")] / 10;
            case 14: // feedback, %: the process follows the output
                return frequency * 100 / maxFreq;
            case 5: // drive state
                return fault != 0 ? STATE_ERROR : running || frequency != 0 ? STATE_RUN : 0;
            case 12:
                return i1;
            case 10:
                return v1;
            case 11:
                return v2;
            case 8: { // D1-D5, relay (on while running), output (on at the reference)
                int band = value[index("Param_FreqReachedBand")];
                boolean reached = running && Math.abs(frequency - reference()) <= band;
                return (inputs & 0x1F) | (running ? 0x40 : 0) | (reached ? 0x80 : 0);
            }
            default:
                return 0;
        }
    }

    // ---- the boot loader

    private void bootText(String text) {
        bootText.append(text);
        int at;
        while (true) {
            int mt = bootText.indexOf("MTData");
            int up = bootText.indexOf("Upload");
            if (mt >= 0 && (up < 0 || mt < up)) {
                bootText.delete(0, mt + 6);
                line.send((driveNumber + "\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (up >= 0) {
                bootText.setLength(0);
                startReceiver();
                return;
            } else {
                break;
            }
        }
        // keep only what may still start a word
        at = Math.max(0, bootText.length() - 5);
        bootText.delete(0, at);
    }

    private void startReceiver() {
        receiver = new YModemReceiver(new YModemReceiver.Host() {
            @Override
            public void send(byte[] data) {
                line.send(data);
            }

            @Override
            public boolean cancel() {
                boolean cancel = cancelTransfer;
                cancelTransfer = false;
                return cancel;
            }

            @Override
            public void received(String name, byte[] file) {
                receivedName = name;
                receivedFile = file;
            }

            @Override
            public void ended(boolean complete) {
                receiver = null;
                if (complete) {
                    // the new program starts
                    boot = false;
                    parser.clear();
                }
            }
        });
        receiver.start();
    }

    /**
     * The drive's Bluetooth LE bridge: the app's writes of the send characteristic reach the
     * drive's serial line through it, and the drive's bytes go back as notifications of at most
     * MTU - 3 bytes. A BluetoothService.BRIDGE_SET_UART frame [baud i32, parity u8] is for the
     * bridge itself: it switches its UART and answers nothing. It goes back to the normal link
     * when the Bluetooth link drops.
     */
    public static class Bridge implements Line {

        /** Sends one notification of the read characteristic. */
        public interface Notifier {
            void notify(byte[] chunk);
        }

        private final Drive drive;
        private final Notifier notifier;
        private int baud = NORMAL_BAUD, parity = NORMAL_PARITY, mtu = 23;

        public Bridge(Drive drive, Notifier notifier) {
            this.drive = drive;
            this.notifier = notifier;
        }

        /** One write of the send characteristic. */
        public void write(byte[] data) {
            List<UsbService.Protocol.Packet> packets = new UsbService.Protocol.Parser().feed(data);
            if (data.length == 10 && packets.size() == 1 && packets.get(0).command == BluetoothService.BRIDGE_SET_UART) {
                ByteBuffer p = ByteBuffer.wrap(packets.get(0).payload);
                baud = p.getInt();
                parity = p.get();
            } else {
                drive.receive(this, data);
            }
        }

        public void mtuChanged(int mtu) {
            this.mtu = mtu;
        }

        public void disconnected() {
            baud = NORMAL_BAUD;
            parity = NORMAL_PARITY;
            mtu = 23;
        }

        @Override
        public int baudRate() {
            return baud;
        }

        @Override
        public int parity() {
            return parity;
        }

        @Override
        public void send(byte[] data) {
            for (int i = 0; i < data.length; i += mtu - 3) {
                notifier.notify(Arrays.copyOfRange(data, i, Math.min(data.length, i + mtu - 3)));
            }
        }
    }
}
