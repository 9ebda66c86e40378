/*
 * Shows a non-cancelable message dialog with an optional progress bar and a close icon that
 * dismisses it. The layout is inflated by hand, filled in, and only then set as content.
 * setProgess later pushes values into the progress bar.
 */
package com.quadefen.ximaindustryapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

public class CustomProgressDialog extends Dialog {

    public ProgressBar dialog_progressBar;
    public ImageView cancel_button;
    String data_txt;

    public CustomProgressDialog(Context context, String data_txt, boolean isProgress) {
        super(context);
        this.data_txt = data_txt;
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setTitle(null);
        // Back presses and outside touches do not cancel the dialog; the close icon's listener
        // below calls dismiss().
        setCancelable(false);
        setOnCancelListener(null);
        View layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, and its views are looked up on this inflated
        // tree rather than on the dialog. The tree only becomes the content at setContentView at
        // the end.
        layout = inflater.inflate(R.layout.dialog_custom_progress, null);

        cancel_button = (ImageView) layout.findViewById(R.id.close_dialog_button);
        dialog_progressBar = (ProgressBar) layout.findViewById(R.id.dialog_progressBar);
        ConstraintLayout main_layout = layout.findViewById(R.id.main_layout);
        main_layout.setBackgroundColor(Color.TRANSPARENT);
        ((TextView) layout.findViewById(R.id.progress_dialog_txt)).setText(this.data_txt);
        ((TextView) layout.findViewById(R.id.progress_dialog_txt)).setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        // When isProgress is false, the bar is only hidden; setProgess still updates its value.
        if (isProgress) {
            dialog_progressBar.setVisibility(View.VISIBLE);
        } else {
            dialog_progressBar.setVisibility(View.GONE);
        }
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(layout);
    }


    /**
     * Passes the value straight to ProgressBar.setProgress, which clamps it to the bar's range.
     */
    public void setProgess(int progress_value){
        dialog_progressBar.setProgress(progress_value);
    }
}
