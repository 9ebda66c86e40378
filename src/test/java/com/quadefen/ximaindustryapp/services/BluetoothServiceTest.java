/*
 * Checks how BluetoothService splits long frames into pieces and queues them, with Robolectric
 * shadows in place of a real device. Each test connects through the service, then swaps the shadow
 * GATT callback for one that only records what was written. It then releases write completions one
 * at a time into the service's own callback. That way the test decides when each next piece may go
 * out and can check every write in order. The static Utils flags are reset before each test
 * because the service and the tests share them.
 */
package com.quadefen.ximaindustryapp.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The piecewise rule: a frame longer than Utils.bluetooth_packet_size goes out in pieces, the next
 * one only after the previous write completes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private BluetoothService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback serviceCallback;
    private BluetoothGattCharacteristic sendChar;
    /** what reached the send characteristic, one entry a write */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void connect() {
        // These Utils fields are static and outlive a test; the second test sets the ymodem flag,
        // so both are cleared here to keep each test independent.
        Utils.bluetooth_sending_data_status = false;
        Utils.bluetooth_ymodem_send_data_status = false;
        // The permission is granted before the service is set up and connects, so connect runs
        // under a granted BLUETOOTH_CONNECT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.setupService(BluetoothService.class);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        service.connect(device);
        // The shadow device records each GATT that connect opened; after one connect the first
        // entry is that connection.
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        // The shadow completes a write inside writeCharacteristic; a recording callback holds the
        // completions back, and the test hands them to the service's callback one at a time.
        serviceCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // One entry is added for each writeCharacteristic call, holding the value at that
                // moment.
                written.add(c.getValue());
            }
        });
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sendChar = new BluetoothGattCharacteristic(UUID.fromString("00006e42-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(sendChar);
        // The characteristic is handed over directly, so no service discovery has to run for the
        // service to find it.
        service.setSendChar(sendChar);
    }

    /**
     * Reports a successful write to the service's original callback, which is what lets it send
     * its next piece or frame.
     */
    private void completeWrite() {
        serviceCallback.onCharacteristicWrite(gatt, sendChar, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * The i * 7 + 1 pattern, wrapped into a byte, makes neighbouring pieces differ, so a piece
     * taken from the wrong offset fails the array comparison.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + 1);
        return data;
    }

    @Test
    public void longFrameGoesOutPiecewiseAndTheNextFrameWaits() {
        // 1029 bytes split as 400 + 400 + 229, so three writes are expected.
        byte[] frame = bytes(1029);
        byte[] next = {1, 2, 3};
        service.sendData(frame);
        service.sendData(next);

        // Only the first piece goes out at once; the second sendData must wait behind the
        // unfinished frame.
        assertEquals(1, written.size());
        assertArrayEquals(Arrays.copyOfRange(frame, 0, 400), written.get(0));
        completeWrite();
        assertEquals(2, written.size());
        assertArrayEquals(Arrays.copyOfRange(frame, 400, 800), written.get(1));
        completeWrite();
        assertEquals(3, written.size());
        assertArrayEquals(Arrays.copyOfRange(frame, 800, 1029), written.get(2));
        completeWrite();
        assertEquals(4, written.size());
        assertArrayEquals(next, written.get(3));
        // With nothing left queued, this completion writes nothing more, so the count stays at 4.
        completeWrite();
        assertEquals(4, written.size());
    }

    @Test
    public void continuesTheFrameUpgradeActivityStarted() {
        // UpgradeActivity.onDataReady: keeps the whole frame in Utils and sends its first piece
        byte[] frame = bytes(1029);
        Utils.bluetooth_ymodem_send_data_status = true;
        Utils.bluetooth_ymodem_send_data = frame;
        // An offset of 0 with the first piece already sent means the service should continue at
        // byte 400.
        Utils.bluetooth_ymodem_last_sending_data = 0;
        service.sendData(Arrays.copyOfRange(frame, 0, Utils.bluetooth_packet_size));

        assertEquals(1, written.size());
        completeWrite();
        completeWrite();
        assertEquals(3, written.size());
        assertArrayEquals(Arrays.copyOfRange(frame, 400, 800), written.get(1));
        assertArrayEquals(Arrays.copyOfRange(frame, 800, 1029), written.get(2));
        // After the 229-byte tail completes, no further piece is written and the service clears
        // the ymodem flag.
        completeWrite();
        assertEquals(3, written.size());
        assertEquals(false, Utils.bluetooth_ymodem_send_data_status);
    }
}
