/*
 * Tests each drive job over USB, from MainActivity through the real pages, online and offline.
 * Online tests go through connect(), which starts servers, sets English and a new Drive, plugs it
 * over USB and waits for the connected layout. Offline tests go through offline(), which starts
 * LauncherActivity with no server started and takes "Continue offline". Results are checked both
 * in the Drive's parameter table, in tenths for frequencies and currents, and on screen. saved()
 * writes parameter files into Utils.datapath in the serialised form TransferActivity reads.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.DrivePlug;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Drive;
import standin.Servers;

/**
 * The drive jobs over USB, each from MainActivity through the real screens, with the stand-in
 * drive plugged in and the stand-in servers answering (offline: not reachable).
 */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest extends PageTest {
    /**
     * Assigned by connect() or offline(), or set by hand in tests that need the drive prepared
     * before connecting.
     */
    private AppHost host;
    private Drive drive;

    // ---- online

    @Test
    public void connectReadsIdentityAndDefinitionsAndShowsTheConnectedTiles() throws Exception {
        // Afterwards the static Utils fields hold what was read from the drive during connect.
        MainActivity main = connect();

        assertEquals("Connected", text(main, R.id.connection_txt));
        assertEquals(View.GONE, main.findViewById(R.id.disconnected_layout).getVisibility());
        assertNull(host.dialog());
        assertEquals("31323037002A4B190522175C", Utils.drive_micro_uid_string);
        // Identity read at connect: code version 312 and model 1207, with a parameter list of 58
        // entries.
        assertEquals(312, Utils.drive_CodeVersion);
        assertEquals(1207, Utils.drive_ModelNumber);
        assertEquals(58, Utils.drive_parameterlist_size);
    }

    @Test
    public void parametersGroupsSearchOpenGroupAndWriteAValueWithPlusAndMinus() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_parameter_layout).performClick();
        ParameterActivity page = host.runUntil(ParameterActivity.class, 3000);
        host.run(200);
        ListView list = page.findViewById(R.id.parameters_category_list);
        // the history group is not offered
        assertEquals(Arrays.asList("SE", "Mo", "In", "Ou", "Pr"), column(list, 0));

        ((EditText) page.findViewById(R.id.search_param)).setText("mo-0");
        // The search matches without regard to case: "mo-0" finds 8 rows, and row 2 is Mo-03 with
        // value 5.2.
        host.run(200);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Mo-03", "Param_MotorRatedCurrent", "5.2"), rowTexts(list, 2));

        // Back clears the search, so the list shows the groups again before group 0 is opened.
        page.onBackPressed();
        host.run(200);
        clickItem(list, 0);
        // SE-12 is unavailable (Type_Null) and not listed
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("SE", text(page, R.id.parameter_type_txt));
        page.onBackPressed();
        host.run(200);
        // Group 1 is Mo, where row 2 is Mo-03.
        clickItem(list, 1);

        // Mo-03, 5.2 A in 0.1-25.0: the buttons step by 0.1, however the bar moves
        clickItem(list, 2);
        Dialog edit = host.dialog();
        EditText value = edit.findViewById(R.id.dialog_parameter_value);
        assertEquals("5.2", value.getText().toString());
        edit.findViewById(R.id.dialog_add_button).performClick();
        edit.findViewById(R.id.dialog_add_button).performClick();
        edit.findViewById(R.id.dialog_add_button).performClick();
        // Three adds and one minus, each a 0.1 step: 5.2 + 0.3 - 0.1 = 5.4.
        edit.findViewById(R.id.dialog_minus_button).performClick();
        assertEquals("5.4", value.getText().toString());
        edit.findViewById(R.id.dialog_ok_button).performClick();
        host.run(1000);

        // The drive stores tenths, so 5.4 A arrives as 54.
        assertEquals(54, drive.parameter(drive.index("Param_MotorRatedCurrent")));
        assertEquals("Parameters set successfully", ShadowToast.getTextOfLatestToast());
        // The row redraws with the written value.
        assertEquals(Arrays.asList("Mo-03", "Param_MotorRatedCurrent", "5.4"), rowTexts(list, 2));
        assertNull(host.dialog());
    }

    @Test
    public void driveInfoShowsTheServersLabelsWithTheDrivesValues() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_info_layout).performClick();
        DriveInfoActivity page = host.runUntil(DriveInfoActivity.class, 3000);

        ListView list = page.findViewById(R.id.drive_info_listview);
        // Nine rows, their labels from the server and their values from the drive.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Model", "X1207"), rowTexts(list, 0));
        // "Hi-09", "Hi-11" and "SE-01" name parameters: their values are read from the drive
        assertEquals(Arrays.asList("Firmware version", "312"), rowTexts(list, 4));
        assertEquals(Arrays.asList("Running hours", "1520"), rowTexts(list, 6));
        assertEquals(Arrays.asList("Control mode", "0"), rowTexts(list, 8));
    }

    @Test
    public void monitoringStartStopPlusMinusAndTheThreeTabs() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.main_monitor_layout).performClick();
        MonitoringActivity page = host.runUntil(MonitoringActivity.class, 3000);
        host.run(1500);
        assertNull(host.dialog());
        // Before start the output is 0.0 Hz and the reference 25.0 Hz.
        assertEquals("0.0Hz", text(page, R.id.monitoring_output_F_value));
        assertEquals("25.0Hz", text(page, R.id.monitoring_output_FR_value));
        assertEquals("Stopped", text(page, R.id.monitoring_state));

        // Start and stop get a real touch down and up through press rather than performClick.
        press(page.findViewById(R.id.monitoring_drive_start_button));
        host.run(1000);
        assertTrue(drive.running());
        String early = text(page, R.id.monitoring_output_F_value);
        assertEquals("Running", text(page, R.id.monitoring_state));
        host.run(5000);
        // Read 1 s after start, the output lies between 0 and the reference as the drive ramps; 5
        // s later it has reached 25.0 Hz.
        assertFalse(early.equals("0.0Hz") || early.equals("25.0Hz"));
        assertEquals("25.0Hz", text(page, R.id.monitoring_output_F_value));

        int ref = drive.index("Param_RefFreq");
        page.findViewById(R.id.monitoring_drive_plus_button).performClick();
        host.run(300);
        page.findViewById(R.id.monitoring_drive_plus_button).performClick();
        host.run(300);
        page.findViewById(R.id.monitoring_drive_minus_button).performClick();
        host.run(500);
        // Two pluses and one minus leave a net step of one: 250 tenths becomes 251, shown as
        // 25.1Hz.
        assertEquals(251, drive.parameter(ref));
        assertEquals("25.1Hz", text(page, R.id.monitoring_output_FR_value));

        press(page.findViewById(R.id.monitoring_drive_stop_button));
        // 6 s of host time lets the drive ramp down to zero.
        host.run(6000);
        assertFalse(drive.running());
        assertEquals(0, drive.frequency());
        assertEquals("0.0Hz", text(page, R.id.monitoring_output_F_value));
        assertEquals("Stopped", text(page, R.id.monitoring_state));

        // inputs and outputs: I1 12.0 mA, V1 5 V, V2 0 V
        page.findViewById(R.id.monitoring_inputoutput_button).performClick();
        host.run(1500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.monitoring_inputoutput_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.monitoring_dashboard_layout).getVisibility());
        assertEquals("12.0", text(page, R.id.monitoring_I1_value));
        assertEquals("5.0", text(page, R.id.monitoring_V1_value));
        assertEquals("0.0", text(page, R.id.monitoring_V2_value));

        // feedback: the PID set point 50.0 % as a fraction, no feedback while stopped
        page.findViewById(R.id.monitoring_feedback_button).performClick();
        host.run(1500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.monitoring_feedback_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.monitoring_inputoutput_layout).getVisibility());
        assertEquals("0.5", text(page, R.id.monitoring_setpoint_value));
        assertEquals("0.0", text(page, R.id.monitoring_feedback_value));

        page.findViewById(R.id.monitoring_dashboard_button).performClick();
        host.run(1500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.monitoring_dashboard_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.monitoring_feedback_layout).getVisibility());
        // Back on the dashboard, the reference still shows 25.1Hz.
        assertEquals("25.1Hz", text(page, R.id.monitoring_output_FR_value));
        assertNull(host.dialog());
    }

    @Test
    public void monitoringInFeedbackModeShowsTheSetPointOnItsBar() throws Exception {
        host = serve(Servers.INSTALLED_VERSION);
        chooseLanguage(host, "En");
        drive = new Drive();
        // Set at the keypad before connecting: with Param_ControllerSelect at 1, the reference
        // slot shows the set point.
        keypad(drive, drive.index("Param_ControllerSelect"), 1);
        connect(host).findViewById(R.id.main_monitor_layout).performClick();
        MonitoringActivity page = host.runUntil(MonitoringActivity.class, 3000);
        // The label and value change once samples arrive; this polls up to 5 s for 50.0.
        for (int t = 0; t < 5000 && !text(page, R.id.monitoring_output_FR_value).equals("50.0"); t += 100) {
            host.run(100);
        }
        assertEquals("Set Point", text(page, R.id.monitoring_output_FR_txt));
        assertEquals("50.0", text(page, R.id.monitoring_output_FR_value));
        // The bar's progress reads 50 for a set point of 50.0.
        assertEquals(50, ((ProgressBar) page.findViewById(R.id.monitoring_output_FR_progress)).getProgress());
    }

    @Test
    public void alarmsShowTheDrivesFaultCountersAndLastFault() throws Exception {
        MainActivity main = connect();
        // drive.fault(2) is raised before the page opens, so the counters and last fault it reads
        // include it.
        drive.fault(2);
        main.findViewById(R.id.main_alarm_layout).performClick();
        AlarmActivity page = host.runUntil(AlarmActivity.class, 3000);

        assertNull(host.dialog());
        assertEquals("2", text(page, R.id.alarm_shortcircuit_value));
        assertEquals("8", text(page, R.id.alarm_overcurrent_value));
        assertEquals("1", text(page, R.id.alarm_overheat_value));
        assertEquals("4", text(page, R.id.alarm_overvoltage_value));
        assertEquals("0", text(page, R.id.alarm_overpower_value));
        // The last fault shows its code and its name on two lines.
        assertEquals("OC\nOvercurrent", text(page, R.id.alarm_lasterror_error_txt));
    }

    @Test
    public void transferSavesSendsBackSendsDefaultsRefusesAnotherModelDeletesAndShares() throws Exception {
        servers = Servers.start(Servers.INSTALLED_VERSION);
        host = new AppHost();
        // Same as connect() but built by hand, so the reference can be set to 300 tenths (30.0 Hz)
        // on the drive before connecting.
        chooseLanguage(host, "En");
        drive = new Drive();
        int ref = drive.index("Param_RefFreq");
        keypad(drive, ref, 300);
        MainActivity main = connect(host);
        // a file another drive model saved, in the app's folder
        saved("fan_parameters_2024,3,9.txt", 1300, 100);

        main.findViewById(R.id.main_transfer_layout).performClick();
        TransferActivity page = host.runUntil(TransferActivity.class, 3000);
        // the user looks at the list a while: the tile's read is checked again 8 s after the click,
        // and a save before then lengthens the list it checks (see the report)
        host.run(8000);
        ListView list = page.findViewById(R.id.transfer_archive_list);
        // Default Parameters comes first, then saved files listed by the part of the name before
        // _parameters; the other model's file is still shown.
        assertEquals(Arrays.asList("Default Parameters", "fan"), column(list, 0));

        page.findViewById(R.id.transfer_save_layout).performClick();
        host.run(500);
        Dialog name = host.dialog();
        ((EditText) name.findViewById(R.id.save_name)).setText("pump");
        name.findViewById(R.id.ok_save_name).performClick();
        host.run(200);
        // Saving added a pump row holding the drive's values read now, including the reference at
        // 300.
        assertEquals(3, list.getAdapter().getCount());

        clickItem(list, 0);
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(1000);
        // Defaults set the reference to 250 tenths, 25.0 Hz.
        assertEquals(250, drive.parameter(ref));
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());

        clickItem(list, position(list, "pump"));
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(1000);
        // Sending pump brings back 300, so the saved file held the values read at save time.
        assertEquals(300, drive.parameter(ref));

        clickItem(list, position(list, "fan"));
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(1000);
        assertEquals("This file belongs to another drive model or version.", ShadowToast.getTextOfLatestToast());
        // The model 1300 file is refused and leaves the reference at 300.
        assertEquals(300, drive.parameter(ref));
        // the marked row scrolled into view again, drawn on the view of an unmarked row
        View row = list.getAdapter().getView(position(list, "fan"), list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.transfer_delete_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.transfer_share_button).getVisibility());

        // Delete asks for confirmation first; OK removes the file from Utils.datapath and its row
        // from the list.
        rowView(list, position(list, "fan")).findViewById(R.id.transfer_delete_button).performClick();
        host.run(100);
        ((TwoButtonDialog) host.dialog()).ok_button.performClick();
        host.run(200);
        assertFalse(new File(Utils.datapath, "fan_parameters_2024,3,9.txt").exists());
        assertEquals(Arrays.asList("Default Parameters", "pump"), column(list, 0));

        // Row 1 is now pump; selecting it shows its share button.
        clickItem(list, 1);
        rowView(list, 1).findViewById(R.id.transfer_share_button).performClick();
        host.run(100);
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // the other app gets the saved file through the app's FileProvider
        assertEquals("com.quadefen.ximaindustryapp.provider", stream.getAuthority());
        // The Uri's last segment is the saved file's name in datapath.
        assertEquals(new File(Utils.datapath).list()[0], stream.getLastPathSegment());
    }

    // ---- offline

    @Test
    public void offlineSetParametersAsksThePasswordRefusesAWrongOneThenWritesTheValue() throws Exception {
        MainActivity main = offline();
        main.findViewById(R.id.main_offline_setparameters_layout).performClick();
        host.run(1000);

        EditText password = host.dialog().findViewById(R.id.password_dialog_txt);
        // A wrong password is refused as soon as it is typed, without pressing OK, and
        // MainActivity stays in front.
        password.setText("1111");
        host.run(200);
        assertEquals("Password is incorrect!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof MainActivity);
        // Typing the drive's userPassword opens OfflineParameterActivity.
        password.setText(String.valueOf(drive.userPassword));

        OfflineParameterActivity page = host.runUntil(OfflineParameterActivity.class, 2000);
        host.run(200);
        ListView list = page.findViewById(R.id.parameters_category_list);
        // Offline groups are plain strings and include Hi, unlike the online list.
        assertEquals(Arrays.asList("SE", "Mo", "In", "Ou", "Pr", "Hi"), column(list));
        clickItem(list, 1);
        assertEquals(8, list.getAdapter().getCount());
        // Offline names drop the leading zero: Mo-3 instead of Mo-03.
        assertEquals("Mo-3", list.getAdapter().getItem(2));

        clickItem(list, 2);
        Dialog edit = host.dialog();
        EditText value = edit.findViewById(R.id.dialog_parameter_value);
        assertEquals("5.2", value.getText().toString());
        assertEquals("Mo-3", ((TextView) edit.findViewById(R.id.dialog_parameter_name)).getText().toString());
        edit.findViewById(R.id.dialog_add_button).performClick();
        edit.findViewById(R.id.dialog_add_button).performClick();
        edit.findViewById(R.id.dialog_add_button).performClick();
        edit.findViewById(R.id.dialog_minus_button).performClick();
        assertEquals("5.4", value.getText().toString());
        // a field left empty and Done: the value stays
        value.setText("");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("5.4", value.getText().toString());
        edit.findViewById(R.id.dialog_ok_button).performClick();
        host.run(500);

        // The offline write reaches the same table: 5.4 stored as 54.
        assertEquals(54, drive.parameter(drive.index("Param_MotorRatedCurrent")));
        assertEquals("Parameters set successfully", ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());
    }

    @Test
    public void offlineTransferSendsASavedFileToTheDrive() throws Exception {
        MainActivity main = offline();
        int ref = drive.index("Param_RefFreq");
        // saved from this drive on an earlier day, with the reference at 30.0 Hz
        saved("pump_parameters_2024,3,9.txt", 1207, 300);

        main.findViewById(R.id.disconnected_transfer_layout).performClick();
        TransferActivity page = host.runUntil(TransferActivity.class, 2000);
        ListView list = page.findViewById(R.id.transfer_archive_list);
        // no drive list to save or take defaults from
        assertEquals(View.GONE, page.findViewById(R.id.transfer_save_layout).getVisibility());
        // Offline, only the saved pump file is listed, without a Default Parameters row.
        assertEquals(Arrays.asList("pump"), column(list, 0));

        clickItem(list, 0);
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(1000);
        // The file's reference of 300 reached the drive.
        assertEquals(300, drive.parameter(ref));
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());

        // the same file picked from the phone's downloads
        keypad(drive, ref, 250);
        // The reference goes back to 250 first, so reading 300 afterwards shows the picked file
        // was sent.
        File pump = new File(Utils.datapath, "pump_parameters_2024,3,9.txt");
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/17");
        // The shadow resolver serves pump's bytes for the downloads Uri.
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new FileInputStream(pump));
        page.findViewById(R.id.transfer_upload_file_txt).performClick();
        host.run(100);
        // The last outside intent is the picker request, and its result carries the picked Uri.
        shadowOf(page).receiveResult(host.external.get(host.external.size() - 1), Activity.RESULT_OK, new Intent().setData(picked));
        host.run(1000);
        assertEquals(300, drive.parameter(ref));

        // the file cut short, as a broken-off copy leaves it, is refused
        Files.write(pump.toPath(), Arrays.copyOf(Files.readAllBytes(pump.toPath()), 200));
        page.findViewById(R.id.transfer_upload_layout).performClick();
        host.run(1000);
        assertEquals("This file belongs to another drive model or version.", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** Servers up, the drive plugged in, MainActivity connected to it. */
    private MainActivity connect() throws Exception {
        host = serve(Servers.INSTALLED_VERSION);
        chooseLanguage(host, "En");
        drive = new Drive();
        // Each call sets up fresh servers and a fresh Drive before connecting.
        return connect(host);
    }

    /**
     * Plugs the drive over USB, starts MainActivity, presses connect and polls up to 10 s of host
     * time for the connected layout.
     */
    private MainActivity connect(AppHost host) {
        DrivePlug.usb(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.connect_button_layout).performClick();
        for (int t = 0; t < 10000 && main.findViewById(R.id.connected_layout).getVisibility() != View.VISIBLE; t += 100) {
            host.run(100);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_layout).getVisibility());
        return main;
    }

    /**
     * The app as it starts with the servers out of reach: the launcher's error dialog, "Continue
     * offline", MainActivity in offline mode; the drive is plugged in.
     */
    private MainActivity offline() {
        // No serve() here: no server is started, so the launcher's requests get no answer and its
        // error dialog appears.
        host = new AppHost();
        // Only the language is stored; with no phone, the launcher has no user to sign in.
        stored(host, "En", null);
        drive = new Drive();
        DrivePlug.usb(drive);
        host.start(LauncherActivity.class);
        MainActivity main = continueOffline(host);
        assertTrue(Utils.OFFLINE_MODE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_offline_setparameters_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.disconnected_transfer_layout).getVisibility());
        return main;
    }

    /**
     * A parameter file as TransferActivity saves it, left in the app's folder: this drive's
     * values with Param_RefFreq at refFreq, and the info row of a drive of the given model.
     */
    private void saved(String name, int model, int refFreq) throws Exception {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        // 58 rows, one per parameter, each holding the value, three fixed fields and the flags.
        for (int i = 0; i < 58; i++) {
            // flags: 1 decimal, 0x40 unavailable (SE-12), 0x20 read only (the history)
            String flags = i == 11 ? "64" : i >= 44 ? "32" : "1";
            // Every value but the reference is taken from the drive now, so only Param_RefFreq
            // differs from the drive.
            int value = i == drive.index("Param_RefFreq") ? refFreq : drive.parameter(i);
            rows.add(new ArrayList<>(Arrays.asList(String.valueOf(value), "0", "65535", "0", flags)));
        }
        // The info row: code version 312, the given model, the drive's UID and a save time; model
        // 1207 matches this drive and 1300 does not.
        rows.add(new ArrayList<>(Arrays.asList("312", String.valueOf(model), "31323037002A4B190522175C", "2024-3-9 10:00:00")));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(Utils.datapath, name)))) {
            // Written as one serialised object, the form in which the file is read back.
            out.writeObject(rows);
        }
    }

    /** A tap on a button: down, held while the drive's samples come, up. */
    private void press(View button) {
        // Both events share the down time, and the 300 ms hold lets the drive's samples arrive
        // between them.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.run(300);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private View rowView(ListView list, int position) {
        // Child indexes count from the first visible row, so the list position is offset by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void clickItem(ListView list, int position) {
        // Clicks with the row's view, position and id, then runs 300 ms so the page can respond.
        list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
        host.run(300);
    }

    /** The visible texts of one row as the list's adapter draws it. */
    private static List<String> rowTexts(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        // getView with no view to reuse builds a fresh row, so a row off screen can still be read.
        AppHost.texts(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    /** Column i of each row, for adapters of rows that are lists. */
    private static List<String> column(ListView list, int i) {
        List<String> column = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Each item is a List, and column i is the toString of its i-th element.
            column.add(((List<?>) list.getAdapter().getItem(p)).get(i).toString());
        }
        return column;
    }

    /** The rows, for adapters of plain strings. */
    private static List<String> column(ListView list) {
        List<String> column = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            column.add(list.getAdapter().getItem(p).toString());
        }
        return column;
    }

    private static int position(ListView list, String name) {
        // Gives -1 when no row has that name.
        return column(list, 0).indexOf(name);
    }
}
