/*
 * Checks the first steps of MainActivity's connect tile with no drive answering. Over USB, the
 * port must be opened at the drive's baud rate and the first two commands written to it. Over BLE,
 * one scanned device must be listed and exactly one GATT connection opened when it is picked. No
 * launcher runs here, so setUp loads the language preferences and English resources the pages
 * read.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.BluetoothDevicesDialog;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.LanguagePack;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** MainActivity's connect tile, over USB and over Bluetooth LE, with no drive answering. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Utils.Lang_prefs is a static the pages read; it is set here because no LauncherActivity
        // runs.
        Utils.Lang_prefs = host.app.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE);
        LanguagePack.set_language_resources(host.app, "En");
    }

    @Test
    public void usbTileOpensThePortAndSendsTheConnectCommands() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // mName, set by reflection, gives the otherwise empty device a path.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // true grants permission for the device, so nothing stands between the click and opening
        // the port.
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        List<UsbService.Protocol.Packet> sent = new ArrayList<>();
        UsbService.Protocol.Parser parser = new UsbService.Protocol.Parser();
        // farEnd receives each chunk the app writes to the port; the parser turns the bytes into
        // packets in the order sent.
        UsbSerialDevice.farEnd = (port, data) -> sent.addAll(parser.feed(data));

        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.connect_button_layout).performClick();
        host.run(100);

        assertNotNull(UsbService.serialPort);
        // 125000 baud, the rate the port must be opened at.
        assertEquals(125000, UsbService.serialPort.getBaudRate());
        assertEquals(Utils.WR_MONITOR_MODE, sent.get(0).command);
        // The monitor-mode command goes first, then RD_XIMA_PARAMS_1.
        assertEquals(Utils.RD_XIMA_PARAMS_1, sent.get(1).command);
    }

    @Test
    public void bleScanResultIsListedAndPickingItConnects() {
        // Scan and connect need these runtime permissions granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // RSSI -50, timestamp 0 and no scan record are enough for the scanner shadow to report the
        // device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));

        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.connect_button_layout).performClick();
        // The scan plus a margin before the device dialog is read.
        host.run(6000);

        BluetoothDevicesDialog dialog = (BluetoothDevicesDialog) host.dialog();
        assertEquals(1, dialog.dialog_devices_listview.getAdapter().getCount());
        shadowOf(dialog.dialog_devices_listview).performItemClick(0);
        host.run(100);
        // Exactly one GATT connection opened on the picked device.
        assertTrue(shadowOf(device).getBluetoothGatts().size() == 1);
    }
}
