/*
 * Tests the drive firmware upgrade from MainActivity's tiles through UpgradeActivity, plus the
 * boot file download page. Each test gets a fresh host, English texts and a new Drive from open().
 * DrivePlug then attaches the drive over USB or BLE. A test presses a tile and confirms the
 * go-to-boot dialog (confirmBoot), which yields drive number 42 and three server versions. It
 * picks a server version, a stored copy or the user's own file, and waits in upgraded() for the
 * success toast and the return to MainActivity. The result is checked against the bytes and file
 * name the Drive's boot loader recorded, and, where files are stored, against the path stored()
 * builds.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;
import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.DrivePlug;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.BluetoothDevicesDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Drive;
import standin.Servers;

/**
 * The drive's firmware upgrade: MainActivity's boot set-up (connected and disconnected upgrade
 * tiles, USB and Bluetooth) reaches UpgradeActivity with the drive number from the boot loader;
 * the program, downloaded, stored, or the user's own, goes to the drive by YModem. Also the boot
 * file download. The stand-in drive keeps the file its boot loader received.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends PageTest {
    /**
     * The toast text upgraded() waits for; the cancelled-transfer test asserts it never appeared.
     */
    private static final String SUCCESS = "Drive Upgraded Successfully";

    /**
     * Replaced for every test in open(); tests read the activity stack, the front dialog and the
     * outside intents through it.
     */
    private AppHost host;
    /**
     * Records the file and file name its boot loader received and whether it is in boot, which the
     * assertions compare with server firmware.
     */
    private Drive drive;

    @Before
    public void open() throws Exception {
        // Servers, English texts and a fresh Drive are set before any test opens a page, so
        // asserted strings match the EN resources.
        host = serve(Servers.INSTALLED_VERSION);
        chooseLanguage(host, "En");
        drive = new Drive();
    }

    @Test
    public void connectedUsbDriveBootsAndTakesTheNewestVersion() throws Exception {
        DrivePlug.usb(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.connect_button_layout).performClick();
        // Connecting is asynchronous; waitFor steps host time 100 ms at a time, for up to 20 s,
        // until the connected layout shows.
        waitFor(() -> main.findViewById(R.id.connected_layout).getVisibility() == View.VISIBLE, 20000);

        main.findViewById(R.id.main_upgrade_layout).performClick();
        UpgradeActivity upgrade = confirmBoot();
        assertTrue(drive.inBoot());
        // Booting stores the number read from the boot loader as the last connected drive; the
        // boot file download test relies on this key.
        assertEquals("42", host.app.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE).getString(Utils.PREFS_LAST_DRIVE_CONNECTED, null));
        // Rows follow the server's version list; with no row chosen, the upload below sends the
        // newest, 2.0.
        assertEquals(List.of("1.0", "1.1", "2.0"), rows(upgrade));

        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        upgraded();
        // The drive got the server's 2.0 bytes under saved.dfw, the name the app gives the file it
        // sends.
        assertArrayEquals(Servers.firmware("2.0"), drive.receivedFile());
        assertEquals("saved.dfw", drive.receivedName());
        // the transfer outlasts the 1 s start check: no failure is reported beside the success
        host.run(1000);
        assertFalse(ShadowToast.showedToast("Upgrade failed"));
        // The drive has left its boot loader once the transfer ends.
        assertFalse(drive.inBoot());
        // the download is kept for later
        assertArrayEquals(Servers.firmware("2.0"), Files.readAllBytes(stored("2.0").toPath()));
    }

    @Test
    public void disconnectedTileBootsDriveAndInstallsTheChosenVersion() throws Exception {
        UpgradeActivity upgrade = bootFromDisconnectedTile();
        // Row 1 is 1.1, and a chosen row replaces the newest version as the one sent.
        shadowOf(list(upgrade)).performItemClick(1);
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        upgraded();
        assertArrayEquals(Servers.firmware("1.1"), drive.receivedFile());
    }

    @Test
    public void storedCopyIsInstalled() throws Exception {
        File copy = stored("1.0");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), Servers.firmware("1.0"));
        UpgradeActivity upgrade = bootFromDisconnectedTile();
        // Writing the file at stored("1.0") before UpgradeActivity opens gives that row the stored
        // label next to its version.
        assertEquals(List.of("1.0 " + upgrade.getString(R.string.EN_Upgrade_stored_txt), "1.1", "2.0"), rows(upgrade));

        shadowOf(list(upgrade)).performItemClick(0);
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        // A stored copy brings up a choice dialog; its OK button carries the stored-file text and
        // installs the local copy.
        TwoButtonDialog choice = (TwoButtonDialog) host.dialog();
        assertEquals(upgrade.getString(R.string.EN_restore_boot_file_message), message(choice));
        assertEquals(upgrade.getString(R.string.EN_stored_boot_file_message), choice.ok_button.getText().toString());
        choice.ok_button.performClick();
        upgraded();
        assertArrayEquals(Servers.firmware("1.0"), drive.receivedFile());
    }

    @Test
    public void ownFileIsUploaded() throws Exception {
        UpgradeActivity upgrade = bootFromDisconnectedTile();
        // 33000 bytes is a multiple of neither 1024 nor 128, so the last YModem block is only
        // partly filled.
        byte[] own = new byte[33000];
        for (int i = 0; i < own.length; i++) {
            // Neighbouring bytes differ (3, 10, 17, ...), so a shifted or cut transfer fails the
            // byte comparison.
            own[i] = (byte) (i * 7 + 3);
        }
        // kept by the picker's app, not in the app's data folder
        File file = new File(host.app.getCacheDir(), "own_build.dfw");
        Files.write(file.toPath(), own);

        upgrade.findViewById(R.id.upgrade_upload_file_layout).performClick();
        host.run(100);
        // The last outside intent is the picker request sent by the upload-file tile.
        Intent pick = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the file picker answers with its document's content Uri
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        Intent picked = new Intent().setData(Uri.parse("content://" + Picker.AUTHORITY + "/document/own_build.dfw"));
        // The shadow resolver serves the file's bytes for that Uri, while Picker answers only the
        // display-name query.
        shadowOf(upgrade.getContentResolver()).registerInputStream(picked.getData(), new FileInputStream(file));
        // The picker's result goes to the activity as if the user chose the file, and the upload
        // starts from it.
        shadowOf(upgrade).receiveResult(pick, Activity.RESULT_OK, picked);
        upgraded();
        assertArrayEquals(own, drive.receivedFile());
    }

    @Test
    public void offlineListsThisDrivesStoredVersionsAndInstallsOnlyAChosenOne() throws Exception {
        File copy = stored("1.0");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), Servers.firmware("1.0"));
        // This name contains 42_ inside it but starts with another drive number; the list must
        // leave it out.
        Files.write(new File(copy.getParentFile(), "142_3.0").toPath(), Servers.firmware("1.1"));
        // what an earlier install left to send
        Files.write(new File(copy.getParentFile().getParentFile(), "saved.dfw").toPath(), Servers.firmware("1.1"));
        // Set directly before MainActivity starts, so the page lists stored copies only and no
        // server versions.
        Utils.OFFLINE_MODE = true;
        DrivePlug.usb(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.main_disconnected_upgrade_layout).performClick();
        ((TwoButtonDialog) host.dialog()).ok_button.performClick();
        UpgradeActivity upgrade = host.runUntil(UpgradeActivity.class, 10000);
        host.run(500);
        // Only drive 42's stored 1.0 is listed.
        assertEquals(List.of("1.0 " + upgrade.getString(R.string.EN_Upgrade_stored_txt)), rows(upgrade));

        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        // Upload with no row chosen sends nothing, even though saved.dfw from an earlier install
        // exists; 5 s of host time gives any transfer room to begin.
        host.run(5000);
        assertNull(drive.receivedFile());

        shadowOf(list(upgrade)).performItemClick(0);
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        upgraded();
        assertArrayEquals(Servers.firmware("1.0"), drive.receivedFile());
    }

    @Test
    public void connectedBluetoothDriveIsUpgraded() throws Exception {
        DrivePlug.ble(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.connect_button_layout).performClick();
        // 6 s of host time lets the Bluetooth scan fill the device dialog before it is read.
        host.run(6000);
        // Picks the first scanned device.
        shadowOf(((BluetoothDevicesDialog) host.dialog()).dialog_devices_listview).performItemClick(0);
        waitFor(() -> main.findViewById(R.id.connected_layout).getVisibility() == View.VISIBLE, 20000);

        main.findViewById(R.id.main_upgrade_layout).performClick();
        UpgradeActivity upgrade = confirmBoot();
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        upgraded();
        assertArrayEquals(Servers.firmware("2.0"), drive.receivedFile());
        assertFalse(drive.inBoot());
    }

    @Test
    public void disconnectedTileOverBluetoothUpgradesDriveLeftInBoot() throws Exception {
        // a broken-off upgrade left the drive in its boot loader
        atDrive(drive, UsbService.Protocol.frame(Utils.GO_TO_BOOT, new byte[0]));
        // The drive already sits in its boot loader, and the tile path over BLE still reaches the
        // confirmation.
        disconnectedTileOverBluetooth();
        UpgradeActivity upgrade = confirmBoot();
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        upgraded();
        assertArrayEquals(Servers.firmware("2.0"), drive.receivedFile());
        assertFalse(drive.inBoot());
    }

    @Test
    public void driveNumberLeftEmptyOverUsbAsksToGoToBootAgain() throws Exception {
        DrivePlug.usb(drive);
        // the drive does not answer (switched off)
        UsbSerialDevice.farEnd = null;
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.main_disconnected_upgrade_layout).performClick();
        // With no answer from the drive, the drive number never comes and the manual entry dialog
        // appears.
        leaveDriveNumberEmpty();
    }

    @Test
    public void driveNumberLeftEmptyOverBluetoothAsksToGoToBootAgain() throws Exception {
        // the drive runs its program: the boot loader's "MTData" reaches no boot loader
        disconnectedTileOverBluetooth();
        leaveDriveNumberEmpty();
    }

    @Test
    public void bootFileDownloadStoresTheChosenVersionOfTheLastDrive() throws Exception {
        // a former boot stored the drive number
        Utils.Lang_prefs.edit().putString(Utils.PREFS_LAST_DRIVE_CONNECTED, "42").commit();
        // Utils.Lang_prefs, written just above, was set by chooseLanguage in open(); no drive is
        // plugged for this test.
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.main_download_file_layout).performClick();
        BootFileDownloadActivity download = host.runUntil(BootFileDownloadActivity.class, 1000);
        // Rows appear after the server replies; three children means every version is drawn.
        waitFor(() -> list(download).getChildCount() == 3, 5000);
        assertEquals(List.of("1.0", "1.1", "2.0"), rows(download));

        shadowOf(list(download)).performItemClick(2);
        // Clicking 2.0 starts its download, and waiting until no dialog shows marks its end.
        waitFor(() -> host.dialog() == null, 5000);
        host.run(200);
        // The row gains the stored label, and the file sits at stored("2.0"), where
        // UpgradeActivity looks for copies.
        assertEquals(List.of("1.0", "1.1", "2.0 " + download.getString(R.string.EN_Upgrade_stored_txt)), rows(download));
        assertArrayEquals(Servers.firmware("2.0"), Files.readAllBytes(stored("2.0").toPath()));
    }

    @Test
    public void transferCancelledByTheDriveEndsInTheFailureMessage() throws Exception {
        UpgradeActivity upgrade = bootFromDisconnectedTile();
        // With cancelTransfer set the drive breaks off the transfer; the app must then show the
        // installation error dialog.
        drive.cancelTransfer = true;
        upgrade.findViewById(R.id.upgrade_upload_layout).performClick();
        String failure = upgrade.getString(R.string.EN_installation_error_message);
        waitFor(() -> host.dialog() instanceof TwoButtonDialog && failure.equals(message(host.dialog())), 20000);

        assertFalse(ShadowToast.showedToast(SUCCESS));
        // The drive recorded no file, because the transfer never completed.
        assertNull(drive.receivedFile());
        assertEquals(View.INVISIBLE, upgrade.findViewById(R.id.upgrade_progressbar_layout).getVisibility());
        // UpgradeActivity stays in front, with no return to MainActivity as on success.
        assertSame(upgrade, host.front());
    }

    /** MainActivity opened with the drive on USB, its disconnected upgrade tile pressed and the boot confirmed. */
    private UpgradeActivity bootFromDisconnectedTile() {
        DrivePlug.usb(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.main_disconnected_upgrade_layout).performClick();
        return confirmBoot();
    }

    /** The disconnected tile with the drive on BLE: the boot confirmed, a scan, the drive picked, the confirmation again. */
    private void disconnectedTileOverBluetooth() {
        DrivePlug.ble(drive);
        MainActivity main = host.start(MainActivity.class);
        host.run(500);
        main.findViewById(R.id.main_disconnected_upgrade_layout).performClick();
        ((TwoButtonDialog) host.dialog()).ok_button.performClick();
        host.run(6000);
        shadowOf(((BluetoothDevicesDialog) host.dialog()).dialog_devices_listview).performItemClick(0);
        // once connected, the tile is pressed again for the user
        waitFor(() -> host.dialog() instanceof TwoButtonDialog, 5000);
    }

    /**
     * Going to boot confirmed each time it is asked until, no drive number coming, it is asked by
     * hand; OK with the field empty closes that dialog and asks to go to boot again.
     */
    private void leaveDriveNumberEmpty() {
        // Polls for up to 30 s of host time and confirms each go-to-boot dialog as it comes, until
        // the manual drive-number dialog is in front.
        for (int t = 0; t < 30000 && !(host.dialog() instanceof DialogBoxTextInput); t += 100) {
            if (host.dialog() instanceof TwoButtonDialog) {
                ((TwoButtonDialog) host.dialog()).ok_button.performClick();
            }
            host.run(100);
        }
        DialogBoxTextInput manual = (DialogBoxTextInput) host.dialog();
        // Pressed with the field left empty.
        manual.ok_button.performClick();
        assertFalse(manual.isShowing());
        // The dialog now in front asks again to go to boot.
        assertEquals(host.app.getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_txt), message(host.dialog()));
    }

    /** Confirms the go-to-boot dialog; UpgradeActivity opens with the drive number and lists the versions. */
    private UpgradeActivity confirmBoot() {
        TwoButtonDialog dialog = (TwoButtonDialog) host.dialog();
        assertEquals(host.app.getString(R.string.EN_TwoButtonDialog_gotoboot_pressed_txt), message(dialog));
        dialog.ok_button.performClick();
        UpgradeActivity upgrade = host.runUntil(UpgradeActivity.class, 10000);
        // Utils.drive_number is static app state set once the boot loader has answered.
        assertEquals(42, Utils.drive_number);
        // Three drawn rows means the server's three versions have arrived.
        waitFor(() -> list(upgrade).getChildCount() == 3, 5000);
        return upgrade;
    }

    /** Runs until the transfer ends in the success message, which leads back to MainActivity. */
    private void upgraded() {
        // Allows up to 30 s of host time for the YModem transfer to finish.
        waitFor(() -> ShadowToast.showedToast(SUCCESS), 30000);
        host.runUntil(MainActivity.class, 1000);
    }

    private void waitFor(BooleanSupplier condition, long millis) {
        // The condition is checked before each 100 ms step; the final assert fails the test if it
        // is still false after millis.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            host.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Where UpgradeActivity and BootFileDownloadActivity keep a downloaded version of drive 42. */
    private File stored(String version) {
        // Chosen by external storage state: the external files folder when mounted, otherwise the
        // internal files folder.
        File folder = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? host.app.getExternalFilesDir("String") : host.app.getFilesDir();
        // For example, stored("2.0") gives programs/42_2.0 inside that folder.
        return new File(folder, "programs/42_" + version);
    }

    private static ListView list(Activity activity) {
        // UpgradeActivity and BootFileDownloadActivity share this list id, so one helper serves
        // both.
        return activity.findViewById(R.id.upgrade_archive_list);
    }

    /** The texts of each shown row of the version list. */
    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Reads only child views drawn so far, which is why callers first wait for the child
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppHost.texts(list.getChildAt(i), texts);
            // Joins one row's texts with spaces; a stored 1.0 row reads "1.0" followed by the
            // stored label.
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static String message(Dialog dialog) {
        // The dialogs used here show their message in the dialog_data view.
        return ((TextView) dialog.findViewById(R.id.dialog_data)).getText().toString();
    }

    /** The file picker's documents provider, as far as the app asks it: each document's name. */
    public static class Picker extends ContentProvider {
        static final String AUTHORITY = "picker.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One column, DISPLAY_NAME, whatever the projection asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The name is the Uri's last segment, own_build.dfw for the picked document.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every document reports the generic binary type.
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not answered: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
