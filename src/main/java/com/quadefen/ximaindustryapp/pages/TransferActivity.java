/*
 * Lets the user save the connected drive's full parameter set to a named file, list and delete
 * saved files, and send a saved file, a picked file or a default set back to the drive. Saving
 * starts in getallparameters, which has the USB or Bluetooth service read every parameter into
 * Utils.driver_parametersList. The start_showParams callback then opens the name dialog, and
 * writeParamsToFile serializes those rows plus a drive info row. Sending reads a file with
 * readParamsFromFile, checks its info row against the connected drive and passes the remaining
 * rows to setAllParameters, with setParamDialog as the completion callback. State is shared
 * through static Utils fields, among them the progress dialog that each step replaces and the
 * callbacks dismiss.
 */
package com.quadefen.ximaindustryapp.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.TransferSavedfileAdapter;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself in onCreate as MainActivity's parameter callbacks and as the adapter's delete
 * listener, so those static hooks point at the most recently created instance.
 */
public class TransferActivity extends AppCompatActivity implements MainActivity.onSetParams, MainActivity.onGetParams,
        TransferSavedfileAdapter.OnTransferDataDelete {
    /**
     * Request code for the file picker; onActivityResult acts only on results that carry it.
     */
    private static final int UPLOAD_FILE_REQUEST = 7;
    private ImageView home_img;
    private LinearLayout transfer_upload_layout, transfer_save_layout, transfer_upload_file_layout;
    private TextView transfer_text_txt, transfer_upload_txt, transfer_save_txt, transfer_upload_file_txt;
    private ListView savedfile_listview;
    /**
     * Filled by create_default_parameters from the drive's current list and sent when the first
     * row is chosen while online.
     */
    private ArrayList<ArrayList<String>> default_params = new ArrayList<>();
    /**
     * Name text of the last tapped row; update_list flags the row whose name equals it with
     * "true".
     */
    private String chosen_param = "";
    /**
     * Position in the list view, which includes the default row when online, so it is then one
     * more than the matching index in saved_parameters_name_list.
     */
    private int selected_item = 0;
    /**
     * Full file names of the saved parameter files, in the order update_list adds their rows.
     */
    private ArrayList<String> saved_parameters_name_list = new ArrayList<>();
    /**
     * Set false before each send and true by setParamDialog; the timeout after a picked-file send
     * dismisses the dialog only while it is still false.
     */
    private boolean writing_done = false;
    /**
     * JSON array text from the launching intent's "data" extra; its objects supply GroupParam,
     * ParamName and Decimals for each saved row, matched by index.
     */
    private String driveParams;
    /**
     * Rows for the adapter, each holding name, date text and a "true" or "false" selection flag.
     */
    private ArrayList<ArrayList<String>> saved_file_List = new ArrayList<>();
    private TransferSavedfileAdapter savedfile_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        home_img = findViewById(R.id.home_img);
        TextView connection_txt = findViewById(R.id.connection_txt);

        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string", getResources().getString(R.string.FA_connected_status_string)));


        // Static hook the adapter uses to report a delete request, answered by
        // onTransferDataDeleteSuccess.
        TransferSavedfileAdapter.onTransferDataDelete = this;
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });





        ImageView imageview_xima_logo = findViewById(R.id.imageview_xima_icon);
        imageview_xima_logo.setImageResource(R.drawable.xima_icon);


        // Static hooks through which start_showParams and setParamDialog reach this activity from
        // outside this class.
        MainActivity.on_set_params = this;
        MainActivity.on_get_params = this;

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            driveParams =  intent.getExtras().get("data").toString();
        }
        // Must run before the listeners below, because it assigns the views they are attached to.
        setup_layout();

        savedfile_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The name comes from the tapped row's text view, so it matches the first column
                // update_list put in that row.
                chosen_param = ((TextView) view.findViewById(R.id.transfer_listview_txt)).getText().toString();
                selected_item = pos;
                // update_list installs a new adapter to redraw the flags, which resets the scroll
                // position; setSelection brings the tapped row back into view.
                update_list();
                savedfile_listview.setSelection(pos);

            }
        });

        transfer_save_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving starts by reading every parameter from the drive; the name dialog opens
                // only once start_showParams is called back.
                getallparameters(Utils.drive_parameterlist_size);

            }

        });

        transfer_upload_file_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // The folder URI is only a starting hint for the picker; the chosen file comes
                // back through onActivityResult.
                Uri uri = Uri.parse(Utils.datapath + File.separator);
                i.setDataAndType(uri, "text/*");
                startActivityForResult(i, UPLOAD_FILE_REQUEST);
            }
        });

        transfer_upload_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writing_done = false;
                boolean success = true;
                ArrayList<ArrayList<String>> param = new ArrayList<>();
                ArrayList<String> desc = new ArrayList<>();

                // The default set is built from the live drive list, so it carries no info row and
                // skips the version check below.
                if (selected_item == 0 && !Utils.OFFLINE_MODE) {
                    param = new ArrayList<>(default_params);

                }
                else {
                    // when online, list position 0 is the default parameters entry
                    if (!Utils.OFFLINE_MODE) {
                        // The file index is the list position minus one, so position 2 opens the
                        // second saved file.
                        param = readParamsFromFile(TransferActivity.this, Uri.fromFile(new File(Utils.datapath, saved_parameters_name_list.get(selected_item - 1))));
                    }
                    else {
                        param = readParamsFromFile(TransferActivity.this, Uri.fromFile(new File(Utils.datapath, saved_parameters_name_list.get(selected_item))));
                    }

                    // The last row of a saved file is the drive info row: code version, model
                    // number, UID, save time. It is compared as strings with the connected drive's
                    // values and removed before sending, so only parameter rows reach the drive.
                    // A file that cannot be read is refused the same way.
                    desc = param == null ? null : param.get(param.size() - 1);
                    if (desc == null || !desc.get(0).equals(String.valueOf(Utils.drive_CodeVersion)) || !desc.get(1).equals(String.valueOf(Utils.drive_ModelNumber))) {
                        success = false;
                        Toasty.error(TransferActivity.this, Utils.Lang_prefs.getString("Transfer_set_parameters_error", getResources().getString(R.string.FA_Transfer_set_parameters_error)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        param.remove(param.size() - 1);
                    }
                }

                // Online, the count sent is the drive's parameter count; offline, no drive size is
                // known and the count is the number of rows left after the info row is removed.
                if (success) {
                    Handler handler = new Handler();

                    Utils.waitdialog = new CustomProgressDialog(TransferActivity.this, Utils.Lang_prefs.getString("Transfer_changing_parameters", getResources().getString(R.string.FA_Transfer_changing_parameters)), true);
                    try {
                        // If the dialog cannot be shown, the error is ignored and the parameters
                        // are still sent.
                        Utils.waitdialog.show();
                    } catch (Exception e) {}
                    if (Utils.usb_device_connected_status) {
                        Utils.usbService.setAllParameters(TransferActivity.this, 0, Utils.OFFLINE_MODE ? param.size() : Utils.drive_parameterlist_size, param);

                    } else if (!Utils.OFFLINE_MODE){
                        Utils.bluetoothService.setAllParameters(TransferActivity.this, 0, Utils.drive_parameterlist_size, param);
                    }
                    else {
                        Utils.bluetoothService.setAllParameters(TransferActivity.this, 0, param.size(), param);
                    }
                }
            }
        });

        // Offline there is no default row and no save button, so only saved or picked files can be
        // sent.
        if (!Utils.OFFLINE_MODE) {
            create_default_parameters();
        }
        else {
            transfer_save_layout.setVisibility(View.GONE);
        }
        // Builds the first list view contents; it needs savedfile_listview from setup_layout.
        update_list();
    }

    /**
     * Looks up the views used by onCreate's listeners and applies the shared layout direction, the
     * chosen font and translated labels, falling back to the bundled FA strings when Lang_prefs
     * lacks a key.
     */
    public void setup_layout () {
        transfer_upload_layout = findViewById(R.id.transfer_upload_layout);
        transfer_save_layout = findViewById(R.id.transfer_save_layout);
        transfer_upload_file_layout = findViewById(R.id.transfer_upload_file_layout);

        transfer_upload_layout.setLayoutDirection(Utils.layout_direction);
        transfer_save_layout.setLayoutDirection(Utils.layout_direction);
        transfer_upload_file_layout.setLayoutDirection(Utils.layout_direction);

        transfer_text_txt = findViewById(R.id.transfer_text_txt);
        transfer_upload_txt = findViewById(R.id.transfer_upload_txt);
        transfer_upload_file_txt = findViewById(R.id.transfer_upload_file_txt);
        transfer_save_txt = findViewById(R.id.transfer_save_txt);

        savedfile_listview = findViewById(R.id.transfer_archive_list);

        transfer_text_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        transfer_upload_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        transfer_save_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        transfer_upload_file_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        transfer_text_txt.setText(Utils.Lang_prefs.getString("Transfer_page_title_txt", getResources().getString(R.string.FA_Transfer_page_title_txt)));
        transfer_upload_txt.setText(Utils.Lang_prefs.getString("Transfer_upload_txt", getResources().getString(R.string.FA_Transfer_upload_txt)));
        transfer_save_txt.setText(Utils.Lang_prefs.getString("Transfer_save_txt", getResources().getString(R.string.FA_Transfer_save_txt)));
        transfer_upload_file_txt.setText(Utils.Lang_prefs.getString("Transfer_upload_file_txt", getResources().getString(R.string.FA_Transfer_upload_file_txt)));
    }

    /**
     * Asks for a file name; on OK it writes the rows that getallparameters collected in
     * Utils.driver_parametersList to Utils.datapath and refreshes the list.
     */
    public void save_file(final String driveParams) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_name);
        ConstraintLayout dialog_layout = dialog.findViewById(R.id.dialog_layout);
        dialog_layout.setLayoutDirection(Utils.layout_direction);

        TextView dialog_title_txt = dialog.findViewById(R.id.dialog_title_txt);

        dialog_title_txt.setText(Utils.Lang_prefs.getString("file_name", getResources().getString(R.string.FA_file_name)));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText text = dialog.findViewById(R.id.save_name);
        ImageView ok_button = dialog.findViewById(R.id.ok_save_name);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Calendar c = Calendar.getInstance();
                // Calendar.MONTH counts from zero, hence the +1. A name of "pump" gives
                // "pump_parameters_Y,M,D", and update_list later shows the date part as "Y / M /
                // D". The same name saved twice on one day gives the same path, so the second
                // write replaces the first file's contents.
                String path = text.getText().toString() + "_parameters_" + c.get(Calendar.YEAR) + ',' + String.valueOf(c.get(Calendar.MONTH) + 1) + ',' + c.get(Calendar.DAY_OF_MONTH);
                writeParamsToFile(TransferActivity.this, Utils.driver_parametersList ,  driveParams, Utils.datapath + "/" + path + ".txt");
                update_list();
            }
        });

        ImageView close_dialog_button = dialog.findViewById(R.id.dialog_exit_button);
        close_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Adds the info row to the list that is passed in (here Utils.driver_parametersList itself),
     * adds three JSON columns to each row and writes the whole list with Java object
     * serialization. Nothing is written while the drive UID string is empty.
     */
    public void writeParamsToFile(Context context, ArrayList<ArrayList<String>> params, String params_json, String path) {
        if (!Utils.drive_micro_uid_string.equals("")) {
            Calendar c = Calendar.getInstance();
            String date_now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);

            // last row holds the drive info: code version, model number, UID and save time
            ArrayList<String> written_driverinfo = new ArrayList<>();
            written_driverinfo.add(String.valueOf(Utils.drive_CodeVersion));
            written_driverinfo.add(String.valueOf(Utils.drive_ModelNumber));
            written_driverinfo.add(Utils.drive_micro_uid_string);
            written_driverinfo.add(date_now);
            // The info row goes last, which is why the readers take element size() - 1 and remove
            // it before sending.
            params.add(written_driverinfo);
            try {
                JSONArray jsonArray = new JSONArray(params_json);
                // Row i takes its extra columns from JSON object i, and the loop also covers the
                // info row. Any JSONException ends the loop at that row, and the file is still
                // written with the columns added so far.
                for (int i = 0; i < params.size(); i++) {
                    params.get(i).add(jsonArray.getJSONObject(i).get("GroupParam").toString());
                    params.get(i).add(jsonArray.getJSONObject(i).get("ParamName").toString());
                    params.get(i).add(jsonArray.getJSONObject(i).get("Decimals").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Opening in append mode and closing at once creates the file if it is missing,
                // without truncating it.
                new FileWriter(path, true).close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            ObjectOutput out;
            try {
                // A FileOutputStream without the append flag replaces any earlier contents of the
                // file.
                out = new ObjectOutputStream(new FileOutputStream(path));
                out.writeObject(params);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Toasty.error(this, "Drive UID Error!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds both the displayed rows and saved_parameters_name_list from the files now in
     * Utils.datapath, so the two stay in the same order.
     */
    public void update_list(){
        saved_file_List = new ArrayList<>();
        File directory = new File(Utils.datapath);
        File[] files = directory.listFiles();
        saved_parameters_name_list = new ArrayList<>();
        ArrayList<String> temp_param = new ArrayList<>();

        // The default entry has an empty date column and is flagged when "Default Parameters" was
        // the last tapped name.
        if (!Utils.OFFLINE_MODE) {
            temp_param.add("Default Parameters");
            temp_param.add("");
            if (chosen_param.equals("Default Parameters"))
                temp_param.add("true");
            else
                temp_param.add("false");

            saved_file_List.add(temp_param);
        }

        for (int i = 0; i < files.length; i++) {

            // Only names that end in ".txt" and contain "_parameters_" are listed; any other file
            // in the folder is skipped.
            if (files[i].getName().substring(files[i].getName().length() - 4, files[i].getName().length()).equals(".txt") &&
                    files[i].getName().contains("_parameters_")) {

                temp_param = new ArrayList<>();

                // For "pump_parameters_Y,M,D.txt", index points at the first "_param", so the name
                // column is "pump".
                int index = files[i].getName().indexOf("_param");
                saved_parameters_name_list.add(files[i].getName());
                temp_param.add(files[i].getName().substring(0,index));
                // Adding 12 skips the twelve characters of "_parameters_", and the length - 4 end
                // drops ".txt". This leaves "Y,M,D", shown as "Y / M / D".
                temp_param.add(files[i].getName().substring(index + 12,  files[i].getName().length() - 4).replace(",", " / "));
                if (chosen_param.equals(files[i].getName().substring(0,index)))
                    temp_param.add("true");
                else
                    temp_param.add("false");

                saved_file_List.add(temp_param);
            }
        }
        // A new adapter is built on every call instead of changing the old one's data.
        savedfile_adapter = new TransferSavedfileAdapter(this, R.layout.listview_transfer_savedfile_layout, saved_file_List);
        savedfile_listview.setAdapter(savedfile_adapter);
    }

    /**
     * Builds one row per drive parameter from Utils.driver_parametersList, taking its columns 3,
     * 1, 2, 3 and 4 in that order, so column 3 appears both first and fourth. That list must hold
     * at least drive_parameterlist_size rows of five or more columns.
     */
    public void create_default_parameters() {

        default_params = new ArrayList<>();
        for (int j = 0; j < Utils.drive_parameterlist_size; j++) {
            ArrayList<String> temp = new ArrayList<>();
            temp.add(Utils.driver_parametersList.get(j).get(3));
            temp.add(Utils.driver_parametersList.get(j).get(1));
            temp.add(Utils.driver_parametersList.get(j).get(2));
            temp.add(Utils.driver_parametersList.get(j).get(3));
            temp.add(Utils.driver_parametersList.get(j).get(4));
            default_params.add(temp);
        }
    }

    /**
     * Reads a parameter file written by writeParamsToFile, at a file or content URI. Returns null
     * on any read or deserialization failure, so callers get either the whole list or nothing.
     */
    public static ArrayList<ArrayList<String>> readParamsFromFile(Context context, Uri uri) {
        ArrayList<ArrayList<String>> params = null;
        try (ObjectInputStream input = new ObjectInputStream(context.getContentResolver().openInputStream(uri)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Only ArrayList and String may be resolved. Any other class name in the
                    // stream raises InvalidClassException, which is an IOException, so the method
                    // returns null.
                    String name = desc.getName();
                    if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name, "Unexpected class in parameter file");
                    }
                    return super.resolveClass(desc);
                }
            }) {
            // The cast is unchecked; the element types are limited only by the class check above.
            params = (ArrayList<ArrayList<String>>) input.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public void start_showParams() {
        if (Utils.waitdialog != null) {
            Utils.waitdialog.dismiss();
        }
        save_file(driveParams);
    }

    @Override
    public void setParamDialog() {
        writing_done = true;
        if (Utils.waitdialog != null) {
            Utils.waitdialog.dismiss();
        }
        Toasty.success(TransferActivity.this, Utils.Lang_prefs.getString("success_message", getResources().getString(R.string.FA_success_message)), Toast.LENGTH_SHORT).show();

    }

    /**
     * Shows the progress dialog, then asks the USB service if a USB drive is connected, and
     * otherwise the Bluetooth service, to read size parameters starting at index 0.
     */
    public void getallparameters(int size) {
        Utils.waitdialog = new CustomProgressDialog(TransferActivity.this,  Utils.Lang_prefs.getString("device_get_parameters_message", getResources().getString(R.string.FA_device_get_parameters_message)), true);
        try {
            Utils.waitdialog.show();
        } catch (Exception e) {}
        if (Utils.usb_device_connected_status) {
            // The list is emptied before the request so the read fills it from scratch rather than
            // adding to old rows.
            Utils.driver_parametersList = new ArrayList<>();

            Utils.usbService.getAllParameters(this, 0, size, false);

        } else {
            Utils.driver_parametersList = new ArrayList<>();
            Utils.bluetoothService.getAllParameters(this, 0, size, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        Uri selectedFile = null;

        if (requestCode == UPLOAD_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (Data != null) {
                selectedFile = Data.getData();
            }

            if (selectedFile != null) {
                // fromSingleUri can return null, in which case nothing is read or sent.
                DocumentFile df = DocumentFile.fromSingleUri(this, selectedFile);

                if (df != null) {
                    // The file is read through the returned URI, from whatever folder it was
                    // picked in.
                    writing_done = false;
                    boolean success = true;
                    ArrayList<ArrayList<String>> param = new ArrayList<>();
                    ArrayList<String> desc = new ArrayList<>();

                    param = readParamsFromFile(this, selectedFile);

                    // A picked file always goes through the check, even while online; an
                    // unreadable file gives null and is refused.
                    desc = param == null ? null : param.get(param.size() - 1);
                    if (desc == null || !desc.get(0).equals(String.valueOf(Utils.drive_CodeVersion)) || !desc.get(1).equals(String.valueOf(Utils.drive_ModelNumber))) {
                        success = false;
                        Toasty.error(TransferActivity.this, Utils.Lang_prefs.getString("Transfer_set_parameters_error", getResources().getString(R.string.FA_Transfer_set_parameters_error)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        param.remove(param.size() - 1);
                    }


                    if (success) {
                        Handler handler = new Handler();

                        Utils.waitdialog = new CustomProgressDialog(TransferActivity.this, Utils.Lang_prefs.getString("Transfer_changing_parameters", getResources().getString(R.string.FA_Transfer_changing_parameters)), true);
                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) {}
                        if (Utils.usb_device_connected_status) {
                            // Both transports use the same count rule: the file's row count
                            // offline and the drive's parameter count online.
                            Utils.usbService.setAllParameters(this, 0, Utils.OFFLINE_MODE ? param.size() : Utils.drive_parameterlist_size, param);

                        } else {
                            Utils.bluetoothService.setAllParameters(this, 0, Utils.OFFLINE_MODE ? param.size() : Utils.drive_parameterlist_size, param);
                        }
                        // 30*1000 is 30000 ms. If setParamDialog has not run by then, the progress
                        // dialog is dismissed so the screen is not left blocked.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!writing_done) {
                                    if (Utils.waitdialog != null) {
                                        Utils.waitdialog.dismiss();
                                    }
                                }
                            }
                        }, 30*1000);
                    }
                }
            }
        }
    }

    @Override
    public void onTransferDataDeleteSuccess(final String filepath) {
        final TwoButtonDialog dialog = new TwoButtonDialog(this, Utils.Lang_prefs.getString("Transfer_deleting_parameters_message", getResources().getString(R.string.FA_Transfer_deleting_parameters_message)), Utils.Lang_prefs.getString("verify_txt", getResources().getString(R.string.FA_verify_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
        dialog.setTitle("");

        dialog.ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(filepath);
                // The result of delete is not checked; the list is rebuilt from the folder, so it
                // shows whatever files remain.
                file.delete();
                update_list();
                // update_list has already installed a fresh adapter; these lines refresh it and
                // attach it again.
                savedfile_adapter.notifyDataSetChanged();
                savedfile_listview.setAdapter(savedfile_adapter);
                dialog.dismiss();
            }
        });
        dialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {}
    }
}
