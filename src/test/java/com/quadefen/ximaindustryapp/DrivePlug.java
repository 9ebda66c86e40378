package com.quadefen.ximaindustryapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.felhr.usbserial.UsbSerialDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import standin.Drive;

/**
 * Plugs a stand-in drive into the app under Robolectric: over USB (a serial adapter device the
 * UsbManager lists, with the drive at the far end of the felHR85 stand-in's line), or over
 * Bluetooth LE (a device a scan finds, answering as a GATT peripheral with the read "6e43"
 * (notify) and send "6e42" (write) characteristics through the drive's {@link Drive.Bridge}).
 */
public final class DrivePlug {
    public static final String USB_NAME = "/dev/bus/usb/001/002";
    private static final String SERIAL = "A10K1207";
    public static final String BLE_ADDRESS = "C4:4F:33:12:07:2A";
    public static final UUID SERVICE = UUID.fromString("00006e40-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("00006e43-0000-1000-8000-00805f9b34fb");
    public static final UUID SEND = UUID.fromString("00006e42-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private DrivePlug() {
    }

    /**
     * Attaches the drive as a USB serial adapter with permission granted. The far end is static:
     * set UsbSerialDevice.farEnd = null after the test.
     */
    public static UsbDevice usb(Drive drive) {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = new UsbDevice.Builder(USB_NAME, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                new UsbConfiguration[0], SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbSerialDevice.farEnd = drive;
        return device;
    }

    /**
     * Makes the drive reachable over Bluetooth LE: the adapter is on, the permissions are
     * granted, a scan finds the device, and connecting to it reaches the drive's GATT server.
     */
    public static BluetoothDevice ble(Drive drive) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(BLE_ADDRESS);
        shadowOf(device).setName("X1207");
        shadowOf(device).setGattConnectionInterceptor(gatt -> serve(drive, gatt));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    /** A new connection: the drive's service, its callbacks in front of the app's, then connected. */
    private static void serve(Drive drive, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic send = new BluetoothGattCharacteristic(SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(read);
        service.addCharacteristic(send);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        Peripheral peripheral = new Peripheral(drive, gatt, shadow.getGattCallback(), read);
        shadow.setGattCallback(peripheral);
        peripheral.main.post(() -> shadow.notifyConnection(BLE_ADDRESS));
    }

    /**
     * Sits between Robolectric's GATT and the app's callback: writes of the send characteristic
     * go to the bridge, the bridge's bytes come back as notifications (once the app enabled them
     * through the 0x2902 descriptor), on the main looper.
     */
    private static final class Peripheral extends BluetoothGattCallback {
        final Handler main = new Handler(Looper.getMainLooper());
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic read;
        final Drive.Bridge bridge;
        boolean connected, notifying;

        Peripheral(Drive drive, BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic read) {
            this.gatt = gatt;
            this.app = app;
            this.read = read;
            this.bridge = new Drive.Bridge(drive, chunk -> main.post(() -> {
                if (connected && notifying) {
                    read.setValue(chunk);
                    app.onCharacteristicChanged(gatt, read, chunk);
                }
            }));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                notifying = false;
                bridge.disconnected();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(SEND)) {
                bridge.write(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == read) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            bridge.mtuChanged(mtu);
            app.onMtuChanged(g, mtu, status);
        }
    }
}
