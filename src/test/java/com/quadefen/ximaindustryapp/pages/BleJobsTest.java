package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.DrivePlug;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.BluetoothDevicesDialog;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Drive;
import standin.Servers;

/**
 * The drive jobs over Bluetooth LE, from MainActivity through the app's screens: the stand-in
 * drive is reachable only over BLE (no USB device, so UsbService broadcasts NO_USB), a scan lists
 * it, picking it connects, and each job runs on the drive's GATT link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest extends PageTest {
    /**
     * A new host per test; app time moves only through its run and runUntil calls below.
     */
    private AppHost host;
    private Drive drive;

    @Before
    public void setUp() {
        host = new AppHost();
        drive = new Drive();
        // Attached before any activity starts, so the app's first look for a drive finds it only
        // over BLE.
        DrivePlug.ble(drive);
    }

    /** MainActivity as LauncherActivity leaves it for an English user, the servers answering. */
    private MainActivity startMain() throws Exception {
        // Kept in the field inherited from PageTest and started with the installed version, so the
        // servers report no newer app.
        servers = Servers.start(Servers.INSTALLED_VERSION);
        chooseLanguage(host, "En");
        MainActivity main = host.start(MainActivity.class);
        // Half a second of app time for MainActivity to finish starting before a tile is clicked.
        host.run(500);
        return main;
    }

    /** The connect tile: a 5 s scan, the device dialog, the drive picked. */
    private void pickDrive(View tile) {
        tile.performClick();
        // The 5 s scan plus a 500 ms margin, so the device dialog is up when host.dialog() reads
        // it.
        host.run(5500);
        BluetoothDevicesDialog devices = (BluetoothDevicesDialog) host.dialog();
        assertEquals("X1207", row(devices.dialog_devices_listview, 0, R.id.listview_bluetooth_devices_name_txt));
        // The shadow's item click fires the list's listener, which starts the connection to the
        // picked device.
        shadowOf(devices.dialog_devices_listview).performItemClick(0);
    }

    /** Scan, pick and connect, up to the connected tiles. */
    private MainActivity connect() throws Exception {
        return connect(startMain());
    }

    /**
     * Takes any MainActivity, so it also serves one reached by logging out and in again.
     */
    private MainActivity connect(MainActivity main) {
        pickDrive(main.findViewById(R.id.connect_button_layout));
        // the server calls run on real threads: give them app time enough
        for (int t = 0; t < 20000 && main.findViewById(R.id.connected_layout).getVisibility() != View.VISIBLE; t += 100) {
            // Steps of 100 ms, at most 200 of them (20 s), ending as soon as connected_layout is
            // visible; nothing is asserted on timeout, so the caller's own asserts report it.
            host.run(100);
        }
        // A further 500 ms after the layout switches, before the caller checks the screen.
        host.run(500);
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Row 4 of the SE list is the reference frequency (25.0 Hz): 30.3 typed and Done writes 30.3. */
    private void writeReferenceFrequency(ListView list, String name) {
        // Opens the edit dialog of row 4; the 500 ms lets it show before host.dialog() reads it.
        tapRow(list, 4);
        host.run(500);
        Dialog edit = host.dialog();
        assertEquals(name, text(edit.getWindow().getDecorView(), R.id.dialog_parameter_name));
        assertEquals("25.0", text(edit.getWindow().getDecorView(), R.id.dialog_parameter_value));

        EditText value = edit.findViewById(R.id.dialog_parameter_value);
        // The parameter is kept in 0.1 Hz units, so 30.3 typed should reach the drive as 303 (30.3
        // × 10).
        value.setText("30.3");
        // Done on the keyboard comes before OK; the assert after it checks the typed text was
        // kept.
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("30.3", value.getText().toString());
        edit.findViewById(R.id.dialog_ok_button).performClick();
        host.run(1000);

        // Checked on the drive itself, as its raw 0.1 Hz value, not on the screen.
        assertEquals(303, drive.parameter(drive.index("Param_RefFreq")));
        assertEquals("Parameters set successfully", ShadowToast.getTextOfLatestToast());
    }

    private static String row(ListView list, int position, int id) {
        // The row view is built fresh from the adapter with no view to reuse, so rows off screen
        // can be read too.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** A tap on a list row, scrolled into view first (the listeners read the row's views). */
    private void tapRow(ListView list, int position) {
        // setSelection scrolls the row into view; without it getChildAt below can return null for
        // an off-screen row.
        list.setSelection(position);
        host.run(100);
        // Children are counted from the first visible row: position 4 with row 1 first visible is
        // child 3.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        host.run(100);
    }

    private static List<String> showingDialogs() {
        List<String> showing = new ArrayList<>();
        // The shadow keeps dialogs once shown, so only those still showing are collected.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                AppHost.texts(dialog.getWindow().getDecorView(), texts);
                // Each showing dialog becomes one string of its texts joined by " | ", so a failed
                // assert prints what is on screen.
                showing.add(String.join(" | ", texts));
            }
        }
        return showing;
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (0, 0) with no meta state; the start button is
        // driven by this DOWN and UP pair.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void scanListsTheDriveAndPickingItConnects() throws Exception {
        MainActivity main = connect();

        // The link is BLE alone: the USB flag stays false while the Bluetooth service reports a
        // connection.
        assertFalse(Utils.usb_device_connected_status);
        assertTrue(Utils.bluetoothService.checkConnection());
        assertEquals("Connected", text(main, R.id.connection_txt));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.disconnected_layout).getVisibility());
        // Model number and code version are both read from the drive once connected.
        assertEquals(1207, Utils.drive_ModelNumber);
        assertEquals(312, Utils.drive_CodeVersion);
        // the scan's and the parameter read's wait dialogs are gone once connected
        assertEquals(List.of(), showingDialogs());
    }

    @Test
    public void parametersReadOneAndWriteIt() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_parameter_layout).performClick();
        ParameterActivity page = host.runUntil(ParameterActivity.class, 3000);
        ListView list = page.findViewById(R.id.parameters_category_list);

        // group SE, its fifth row: SE-05, the reference frequency (0.1 Hz)
        tapRow(list, 0);
        // Position 4 of group SE is SE-05, showing the drive's starting 25.0.
        assertEquals("SE-05", row(list, 4, R.id.alarmlog_listview_name));
        assertEquals("25.0", row(list, 4, R.id.param_value));
        writeReferenceFrequency(list, "SE-05");
        // The list row is built again from the adapter and must show the written value.
        assertEquals("30.3", row(list, 4, R.id.param_value));
    }

    @Test
    public void connectsAfterLoggingOutAndInAgain() throws Exception {
        MainActivity first = startMain();
        register("09120000701", "Omid Sadeghi", "Yazd", "Kavir Motors");
        first.findViewById(R.id.menu_logout_layout).performClick();
        // Logging out brings LoginActivity to the front within a second.
        LoginActivity login = host.runUntil(LoginActivity.class, 1000);
        enterCode(sendCode(host, login, "09120000701"), receivedCode("09120000701"));
        MainActivity main = host.runUntil(MainActivity.class, ANSWER);
        host.run(500);

        // Connects from the second MainActivity, the one the new login opened.
        connect(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void monitoringValuesMoveAfterStart() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_monitor_layout).performClick();
        MonitoringActivity page = host.runUntil(MonitoringActivity.class, 3000);
        // Two seconds for the monitoring page to fill in before the stopped state is checked.
        host.run(2000);
        assertEquals("Stopped", text(page, R.id.monitoring_state));
        assertEquals("0.0Hz", text(page, R.id.monitoring_output_F_value));

        View start = page.findViewById(R.id.monitoring_drive_start_button);
        // The button is held 300 ms of app time before release.
        touch(start, MotionEvent.ACTION_DOWN);
        host.run(300);
        touch(start, MotionEvent.ACTION_UP);
        host.run(1000);
        String early = text(page, R.id.monitoring_output_F_value);
        host.run(1000);

        assertTrue(drive.running());
        assertEquals("Running", text(page, R.id.monitoring_state));
        assertEquals("25.0Hz", text(page, R.id.monitoring_output_FR_value));
        assertNotEquals("0.0Hz", early);
        // Sampled one second after the release and again a second later: the output must be off
        // zero and still changing between the two samples.
        assertNotEquals(early, text(page, R.id.monitoring_output_F_value));
    }

    @Test
    public void alarmsShowTheDriveHistory() throws Exception {
        drive.fault(4); // overvoltage: last error 4, its counter 4 -> 5
        MainActivity main = connect();
        main.findViewById(R.id.main_alarm_layout).performClick();
        AlarmActivity page = host.runUntil(AlarmActivity.class, 3000);
        host.run(200);

        // The fault above leaves overvoltage at 5; overcurrent, untouched by it, shows the drive's
        // 7.
        assertEquals("5", text(page, R.id.alarm_overvoltage_value));
        assertEquals("7", text(page, R.id.alarm_overcurrent_value));
        assertEquals("OV\nOvervoltage", text(page, R.id.alarm_lasterror_error_txt));
    }

    @Test
    public void transferSavesAFileAndSendsItBack() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_transfer_layout).performClick();
        TransferActivity page = host.runUntil(TransferActivity.class, 3000);

        page.findViewById(R.id.transfer_save_layout).performClick();
        host.run(1000);
        // Save asks for a name in a dialog; "pump" becomes both the new list row and the file name
        // prefix.
        Dialog name = host.dialog();
        ((EditText) name.findViewById(R.id.save_name)).setText("pump");
        name.findViewById(R.id.ok_save_name).performClick();
        host.run(200);
        ListView files = page.findViewById(R.id.transfer_archive_list);
        // Two rows after saving, the new one at position 1.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("pump", row(files, 1, R.id.transfer_listview_txt));
        // Exactly one file in the app's data folder whose name starts with pump_parameters_ and
        // ends with .txt.
        File[] saved = new File(Utils.datapath).listFiles((dir, n) -> n.startsWith("pump_parameters_") && n.endsWith(".txt"));
        assertEquals(1, saved.length);

        // someone changes the reference at the drive; sending the file puts the saved value back
        int ref = drive.index("Param_RefFreq");
        keypad(drive, ref, 400);
        assertEquals(400, drive.parameter(ref));
        // Selects the saved row; upload then sends it, with 3 s of app time for the writes.
        tapRow(files, 1);
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(3000);

        // 250 raw is the saved 25.0 Hz, so sending the file replaced the keypad's 400 (40.0 Hz).
        assertEquals(250, drive.parameter(ref));
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineSetParametersOverBluetooth() {
        // no server answers: LauncherActivity offers to go on offline
        stored(host, "En", null);
        // The stored language is En with no phone, and this test starts no servers, so the
        // launcher reaches its offline choice.
        host.start(LauncherActivity.class);
        // continueOffline returns the MainActivity that takes the launcher's place.
        MainActivity main = continueOffline(host);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_offline_setparameters_layout).getVisibility());

        // the offline tile connects first (scan, pick), then reads the groups
        pickDrive(main.findViewById(R.id.main_offline_setparameters_layout));
        // Up to 5 s of app time after the pick for the offline parameter page to come up.
        OfflineParameterActivity page = host.runUntil(OfflineParameterActivity.class, 5000);
        ListView list = page.findViewById(R.id.parameters_category_list);
        tapRow(list, 0);
        // The offline page names the same parameter SE-5, without the zero the online page shows.
        writeReferenceFrequency(list, "SE-5");
    }
}
