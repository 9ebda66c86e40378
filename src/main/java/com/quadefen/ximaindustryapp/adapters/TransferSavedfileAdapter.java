/*
 * Lists saved parameter files, each row holding a name, a second text and a selected flag, with
 * delete and share buttons on selected rows. Delete is passed to the static onTransferDataDelete
 * listener as a file path. Share is handled here by shareFile, which offers the file through a
 * FileProvider chooser. Both build the same path from the row's first two entries.
 */
package com.quadefen.ximaindustryapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.io.File;
import java.util.ArrayList;

public class TransferSavedfileAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    private ImageButton transfer_delete_button;

    /**
     * Static and called without a null check, so it must be assigned before any delete button is
     * clicked.
     */
    public static OnTransferDataDelete onTransferDataDelete;

    public TransferSavedfileAdapter(Context mContext, int resource, ArrayList<ArrayList<String>> aData) {
        super(mContext, resource, aData);
        this.resourceLayout = resource;
        this.mContext = mContext;
        this.data = aData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        TextView tv = v.findViewById(R.id.transfer_listview_txt);
        tv.setText(data.get(position).get(0));
        tv = v.findViewById(R.id.transfer_listview_date);
        tv.setText(data.get(position).get(1));

        // Only the exact string "true" marks a row as selected.
        if(data.get(position).get(2).equals("true")) {

            ConstraintLayout cl = v.findViewById(R.id.list_layout);
            cl.setBackgroundResource(R.drawable.radius_border_xima_shade);

            // Outside offline mode the first row gets no buttons, even when it is selected.
            if(position==0 && !Utils.OFFLINE_MODE){
                transfer_delete_button = v.findViewById(R.id.transfer_delete_button);
                transfer_delete_button.setVisibility(View.INVISIBLE);

                ImageButton b = v.findViewById(R.id.transfer_share_button);
                b.setVisibility(View.INVISIBLE);
            }else {

                transfer_delete_button = v.findViewById(R.id.transfer_delete_button);
                transfer_delete_button.setVisibility(View.VISIBLE);
                transfer_delete_button.setBackgroundColor(mContext.getResources().getColor(R.color.chosen_list_param));

                // Listeners are reattached on each bind because views are recycled; the position
                // captured is the one being bound now.
                transfer_delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With name "X" and second entry "a / b", the path is Utils.datapath +
                        // "X_parameters_a,b.txt".
                        onTransferDataDelete.onTransferDataDeleteSuccess(Utils.datapath + data.get(position).get(0) + "_parameters_" + data.get(position).get(1).replace(" / ", ",") + ".txt");
                    }
                });

                ImageButton mShareBtn = v.findViewById(R.id.transfer_share_button);
                mShareBtn.setVisibility(View.VISIBLE);
                mShareBtn.setBackgroundColor(mContext.getResources().getColor(R.color.chosen_list_param));
                mShareBtn.setOnClickListener((View view)-> shareFile(position));
            }

        }else{
            // Unselected rows hide both buttons explicitly; otherwise a recycled view from a
            // selected row would keep showing them.
            ConstraintLayout cl = v.findViewById(R.id.list_layout);
            cl.setBackgroundResource(R.drawable.radius_border_white);

            transfer_delete_button = v.findViewById(R.id.transfer_delete_button);
            transfer_delete_button.setVisibility(View.INVISIBLE);

            ImageButton b = v.findViewById(R.id.transfer_share_button);
            b.setVisibility(View.INVISIBLE);

        }

        return v;
    }

    private void shareFile(int position)
    {
        // This is the same path that the delete callback receives.
        String file_path =Utils.datapath + data.get(position).get(0)+ "_parameters_" + data.get(position).get(1).replace(" / ", ",") + ".txt";
        File fileToUpload = new File(file_path);
        // The authority is the package name plus ".provider" and has to match a provider the app
        // declares; the URI is built before the file's existence is checked.
        Uri fileUri = FileProvider.getUriForFile(getContext(), mContext.getPackageName() + ".provider", fileToUpload);
        if (fileToUpload.exists()) {
            // mContext is cast to Activity, so sharing needs the adapter to be built with an
            // Activity context.
            Intent intent = ShareCompat.IntentBuilder.from((Activity)mContext)
                    .setType("application/txt")
                    .setStream(fileUri)
                    .setChooserTitle("Choose bar")
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Nothing is started when the file is missing, and the read-permission flag lets the
            // chosen app open the URI.
            mContext.startActivity(intent);
        }
    }

    public interface OnTransferDataDelete {
        void onTransferDataDeleteSuccess(String file_name);
    }
}
