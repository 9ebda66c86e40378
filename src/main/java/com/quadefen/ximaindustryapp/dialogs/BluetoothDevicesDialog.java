/*
 * Builds a non-cancelable, full-width dialog that lists the names of the Bluetooth devices it is
 * given, or shows a no-device message when there are none. The constructor inflates the layout and
 * applies the chosen font to the buttons and texts. It sets localized texts looked up in
 * Utils.Lang_prefs, falling back to bundled string resources, and hides the progress bar and OK
 * button. Callers then use the public view fields to attach listeners, reveal the progress bar or
 * OK button, and show the dialog.
 */
package com.quadefen.ximaindustryapp.dialogs;

import android.app.ActionBar;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.BluetoothDeviceAdapter;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.util.ArrayList;

public class BluetoothDevicesDialog extends Dialog {
    public Button ok_button;
    public Button cancel_button;
    public TextView dialog_title;
    public TextView title_txt;
    public ProgressBar dialog_devices_progressbar;
    public LinearLayout title_layout;
    private TextView dialog_no_device_txt;
    /**
     * Holds the same list object the caller passed in, not a copy. The names handed to the adapter
     * are built in this list's order, so index i here matches name i.
     */
    final ArrayList<BluetoothDevice> bluetoothDevices;
    /**
     * Stays null when the device list is empty, because the adapter is only created when there is
     * at least one name.
     */
    BluetoothDeviceAdapter adapter;

    public ListView dialog_devices_listview;


    public BluetoothDevicesDialog(Context context, final ArrayList<BluetoothDevice> devices) {
        super(context);
        bluetoothDevices = devices;

        // Window features must be requested before setContentView; Android rejects a feature
        // request once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_devices);
        this.setCancelable(false);
        // The dialog fills the screen width and wraps its height. With the transparent window and
        // root backgrounds set next, only the layout's own inner views are visible.
        this.getWindow().setLayout(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        main_layout.setBackgroundColor(Color.TRANSPARENT);

        ok_button = (Button) findViewById(R.id.dialog_ok_button);
        cancel_button = (Button) findViewById(R.id.dialog_cancel_button);
        dialog_title = (TextView) findViewById(R.id.dialog_title_txt);
        title_layout = (LinearLayout) findViewById(R.id.dialog_title_layout);
        // Uses the same view id as dialog_title, so title_txt and dialog_title refer to one
        // TextView.
        title_txt = (TextView) findViewById(R.id.dialog_title_txt);
        dialog_no_device_txt = (TextView) findViewById(R.id.dialog_no_device_txt);

        dialog_devices_progressbar = (ProgressBar) findViewById(R.id.dialog_devices_progressbar);
        dialog_devices_listview = (ListView) findViewById(R.id.dialog_devices_listview);


        ok_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        cancel_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        dialog_title.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        dialog_no_device_txt.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));

        // The progress bar and OK button start hidden, and the no-device text stays hidden unless
        // the list turns out empty.
        dialog_devices_progressbar.setVisibility(View.GONE);
        ok_button.setVisibility(View.GONE);
        dialog_no_device_txt.setVisibility(View.GONE);


        // Each text is read from Utils.Lang_prefs by key, and the bundled resource string is used
        // when the key is absent.
        dialog_no_device_txt.setText(Utils.Lang_prefs.getString("bluetooth_device_no_device_txt", context.getResources().getString(R.string.FA_bluetooth_device_no_device_txt)));
        dialog_title.setText(Utils.Lang_prefs.getString("bluetooth_device_dialog_title", context.getResources().getString(R.string.FA_bluetooth_device_dialog_title)));
        ok_button.setText(Utils.Lang_prefs.getString("bluetooth_device_dialog_ok", context.getResources().getString(R.string.FA_bluetooth_device_dialog_ok)));
        cancel_button.setText(Utils.Lang_prefs.getString("bluetooth_device_dialog_cancel", context.getResources().getString(R.string.FA_bluetooth_device_dialog_cancel)));

        ArrayList<String> lists = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            lists.add(devices.get(i).getName());
        }
        // With zero devices, lists.size() is 0, so no adapter is set; the list view is removed and
        // the no-device message takes its place.
        if (lists.size() > 0) {
            adapter = new BluetoothDeviceAdapter(context, R.layout.listview_bluetooth_devices, lists);
            dialog_devices_listview.setAdapter(adapter);
        } else {
            dialog_no_device_txt.setVisibility(View.VISIBLE);
            dialog_devices_listview.setVisibility(View.GONE);
        }


    }
}
