package com.quadefen.ximaindustryapp.services;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.quadefen.ximaindustryapp.dialogs.BluetoothDevicesDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The drive over Bluetooth LE. The drive's bytes arrive as notifications of the read
 * characteristic ("6e43"), UsbService.Protocol's frames go out as writes of the send
 * characteristic ("6e42"). Commands, frames and replies are all the Protocol's.
 */
public class BluetoothService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_MTU_CHANGED = "com.example.bluetooth.le.ACTION_MTU_CHANGED";

    /** Client characteristic configuration descriptor: writing it turns notifications on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_PERIOD = 5000;
    private static final int MTU = 512;
    /**
     * Command to the BLE bridge itself, not the drive: Protocol.frame(BRIDGE_SET_UART,
     * [baud as 4 bytes big-endian, parity as UsbService.Parity]). The bridge switches its UART and
     * answers nothing; it goes back to the normal link when the BLE link drops.
     */
    public static final byte BRIDGE_SET_UART = (byte) 0xB1;

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UsbService.Protocol protocol = new UsbService.Protocol(new UsbService.Protocol.Link() {
        @Override
        public void send(byte[] data) {
            BluetoothService.this.send(data);
        }
    });

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readChar, sendChar;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /** frames waiting for the send characteristic, one write in flight at a time */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    /** the bridge's UART is at the boot link speed */
    private boolean bootLink = false;

    private boolean scanning = false;
    private final ArrayList<BluetoothDevice> scannedDevices = new ArrayList<>();

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setHandler(Handler handler) {
        protocol.setHandler(handler);
    }

    /** Asks the user to turn Bluetooth on when it is off (answered in the activity's onActivityResult). */
    public void initializeBluetooth(Activity activity) {
        Utils.bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (Utils.bluetoothAdapter != null && !Utils.bluetoothAdapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Utils.REQUEST_ENABLE_BT);
        }
    }

    public boolean checkConnection() {
        return connectionState == BluetoothProfile.STATE_CONNECTED && sendChar != null;
    }

    // ---- scanning and connecting

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!scannedDevices.contains(result.getDevice())) {
                scannedDevices.add(result.getDevice());
            }
        }
    };

    /**
     * enable: scans for SCAN_PERIOD, then lists the devices found in BluetoothDevicesDialog; a
     * pick connects. Otherwise stops a running scan.
     */
    public void scanDevice(final Context context, boolean enable) {
        Utils.bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!enable) {
            if (scanning) {
                scanning = false;
                Utils.bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            return;
        }
        if (scanning) return;
        if (!Utils.bluetoothAdapter.isEnabled()) {
            initializeBluetooth((Activity) context);
            return;
        }
        scanning = true;
        scannedDevices.clear();
        Utils.bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scanning) return;
                scanDevice(context, false);
                showDevices(context, new ArrayList<>(scannedDevices));
            }
        }, SCAN_PERIOD);
    }

    private void showDevices(Context context, final ArrayList<BluetoothDevice> devices) {
        final BluetoothDevicesDialog dialog = new BluetoothDevicesDialog(context, devices);
        dialog.dialog_devices_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                connect(devices.get(position));
            }
        });
        dialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Utils.waitdialog != null) {
                    Utils.waitdialog.dismiss();
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) { }
    }

    void connect(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
        }
        Utils.bluetoothDevice = device;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * The set-up runs one GATT operation at a time: connected -> discover services -> (MainActivity
     * picks the characteristics and reads "6e43") -> data available -> (MainActivity enables its
     * notifications) -> MTU request -> MTU changed, after which MainActivity goes on.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                g.close();
                if (gatt == g) {
                    gatt = null;
                }
                readChar = null;
                sendChar = null;
                bootLink = false;
                clearSending();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate(ACTION_DATA_AVAILABLE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            g.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            broadcastUpdate(ACTION_MTU_CHANGED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writeDone();
        }
    };

    /** The Protocol runs on the main thread; GATT calls back on a binder thread. */
    private void received(final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                protocol.onReceive(data);
            }
        });
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (gatt == null) return null;
        return gatt.getServices();
    }

    public void setReadChar(BluetoothGattCharacteristic characteristic) {
        readChar = characteristic;
    }

    public BluetoothGattCharacteristic get_readChar() {
        return readChar;
    }

    public void setSendChar(BluetoothGattCharacteristic characteristic) {
        sendChar = characteristic;
    }

    /** A characteristic that cannot be read (notify only) answers at once, so the set-up goes on. */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!gatt.readCharacteristic(characteristic)) {
            broadcastUpdate(ACTION_DATA_AVAILABLE);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public void disconnected() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    // ---- sending: one write in flight; a frame longer than Utils.bluetooth_packet_size goes out
    // in pieces, each after the previous write completes

    /** Protocol's link. */
    private synchronized void send(byte[] data) {
        pending.add(data);
        if (!Utils.bluetooth_sending_data_status) {
            writeNext();
        }
    }

    private void writeNext() {
        byte[] data = pending.poll();
        if (data == null) return;
        if (data.length > Utils.bluetooth_packet_size) {
            // the same state UpgradeActivity sets for a long YModem frame
            Utils.bluetooth_ymodem_send_data_status = true;
            Utils.bluetooth_ymodem_send_data = data;
            Utils.bluetooth_ymodem_last_sending_data = 0;
            data = Arrays.copyOfRange(data, 0, Utils.bluetooth_packet_size);
        }
        writePiece(data);
    }

    private void writePiece(byte[] piece) {
        Utils.bluetooth_sending_data_status = true;
        sendChar.setValue(piece);
        gatt.writeCharacteristic(sendChar);
    }

    /** A write completed: the next piece of the frame in progress, else the next frame. */
    private synchronized void writeDone() {
        Utils.bluetooth_sending_data_status = false;
        if (Utils.bluetooth_ymodem_send_data_status) {
            int from = Utils.bluetooth_ymodem_last_sending_data + Utils.bluetooth_packet_size;
            if (from < Utils.bluetooth_ymodem_send_data.length) {
                Utils.bluetooth_ymodem_last_sending_data = from;
                writePiece(Arrays.copyOfRange(Utils.bluetooth_ymodem_send_data, from,
                        Math.min(from + Utils.bluetooth_packet_size, Utils.bluetooth_ymodem_send_data.length)));
                return;
            }
            Utils.bluetooth_ymodem_send_data_status = false;
        }
        writeNext();
    }

    private synchronized void clearSending() {
        pending.clear();
        Utils.bluetooth_sending_data_status = false;
        Utils.bluetooth_ymodem_send_data_status = false;
    }

    /** Raw bytes to the drive ("Upload", YModem frames and their first pieces). */
    public void sendData(byte[] data) {
        protocol.write(data);
    }

    /** Drops the bytes the parser holds and whatever waits to be sent. */
    public void flushUart() {
        clearSending();
        protocol.reset();
    }

    // ---- the drive's commands, all UsbService.Protocol's

    public void SendCommand(byte command, int value, int situation) {
        protocol.SendCommand(command, value, situation);
    }

    public void getDriveID() {
        protocol.getDriveID();
    }

    public void getPass() {
        protocol.getPass();
    }

    public void getGroupParams(int group) {
        protocol.getGroupParams(group);
    }

    public void getAllParameters(Context context, int start, int count, boolean history) {
        protocol.getAllParameters(context, start, count, history);
    }

    public void getAllParametersValues(Context context, int start, int count, boolean history) {
        protocol.getAllParametersValues(context, start, count, history);
    }

    public void getSingleParameter(Context context, int index) {
        protocol.getSingleParameter(context, index);
    }

    public void getSingleParameterWithType(Context context, int index) {
        protocol.getSingleParameterWithType(context, index);
    }

    public void setParameters(Context context, int index, int value) {
        protocol.setParameters(context, index, value);
    }

    public void setAllParameters(Context context, int start, int count, ArrayList<ArrayList<String>> params) {
        protocol.setAllParameters(context, start, count, params);
    }

    public void setMonitorParams(byte[] ids) {
        protocol.setMonitorParams(ids);
    }

    public void getHistoryParameters(Context context) {
        protocol.getHistoryParameters(context);
    }

    /** GO_TO_BOOT on the normal link (once), then as setAppBaudrate. */
    public void goToBoot() {
        if (!bootLink) {
            protocol.goToBoot();
        }
        setAppBaudrate();
    }

    /**
     * The boot link over the bridge, like UsbService's reopening at 115200 / Parity 0: the bridge's
     * UART switches, then "MTData" asks the boot loader for the drive number.
     */
    public void setAppBaudrate() {
        byte[] payload = new byte[5];
        System.arraycopy(UsbService.intToByteArray(115200), 0, payload, 0, 4);
        payload[4] = 0;
        send(UsbService.Protocol.frame(BRIDGE_SET_UART, payload));
        bootLink = true;
        protocol.write("MTData".getBytes());
    }
}
