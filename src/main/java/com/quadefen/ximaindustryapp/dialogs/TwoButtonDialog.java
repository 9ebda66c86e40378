/*
 * Builds a non-cancelable, full-width plain dialog with a title, a message and two caller-labelled
 * buttons, exposed as public fields for callers to wire up. Setup runs entirely in the
 * constructor: layout, font, texts, then button arrangement. When show_ok is false, OK disappears
 * and cancel is centred. The title starts as a fixed string that setTitle(String) replaces.
 */
package com.quadefen.ximaindustryapp.dialogs;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

public class TwoButtonDialog extends Dialog {


    public Dialog error_dialog;
    public Button ok_button;
    public Button cancel_button;
    public TextView dialog_title;
    public LinearLayout title_layout;


    public TwoButtonDialog(Context context, String data_text, String okbutton_txt, String cancelbutton_txt, boolean show_ok) {
        super(context);


        // Requested before setContentView, because Android does not accept feature requests after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_two_button);
        this.setCancelable(false);
        // Full width and wrapped height; together with the transparent backgrounds, only the
        // layout's inner views show.
        this.getWindow().setLayout(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        main_layout.setBackgroundColor(Color.TRANSPARENT);

        ok_button = (Button) findViewById(R.id.dialog_ok_button);
        cancel_button = (Button) findViewById(R.id.dialog_cancel_button);
        TextView data_txt = (TextView) findViewById(R.id.dialog_data);
        dialog_title = (TextView) findViewById(R.id.dialog_title_txt);
        title_layout = (LinearLayout) findViewById(R.id.dialog_title_layout);


        ok_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        cancel_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        data_txt.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        dialog_title.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));

        // Fixed default title; callers change it through setTitle(String).
        dialog_title.setText("خطا");


        data_txt.setText(data_text);
        ok_button.setText(okbutton_txt);
        cancel_button.setText(cancelbutton_txt);


        // Without OK, cancel is centred: the left/right parent rules are cleared with subject 0,
        // then CENTER_HORIZONTAL is set to TRUE.
        if (!show_ok) {
            ok_button.setVisibility(View.GONE);
            // Assumes the cancel button sits directly in a RelativeLayout; any other parent type
            // makes this cast throw.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cancel_button.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            cancel_button.setLayoutParams(layoutParams);
        } else {
            ok_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A String argument selects this overload, which updates the layout's title view rather than
     * Dialog's window title.
     */
    public void setTitle(String title) {
        dialog_title.setText(title);
    }

}
