/*
 * Builds a non-cancelable input dialog with a transparent, full-width window, a title and OK label
 * supplied by the caller, and a cancel label taken from the language preferences. Callers attach
 * their own listeners to the public buttons and read the typed value through driveNumber.
 */
package com.quadefen.ximaindustryapp.pages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

public class DialogBoxTextInput extends Dialog{
    public TextView title_txt;
    EditText drive_txt;
    public Button ok_button;
    public Button cancel_button;
    public LinearLayout title_layout;
    public TextView dialog_title;

    public DialogBoxTextInput(Context context , String ok_button_text , String title_text) {
        super(context);

        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.textinpu_layout);
        // Neither the back key nor a touch outside closes it, so closing is left to code such as
        // the buttons' listeners.
        this.setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ConstraintLayout mainlayout = (ConstraintLayout)findViewById(R.id.main_layout);
        mainlayout.setBackgroundColor(Color.TRANSPARENT);

        ok_button = findViewById(R.id.dialog_ok_button);
        cancel_button = findViewById(R.id.dialog_cancel_button);
        // dialog_title and title_txt are looked up with the same id, so both refer to the one
        // title view.
        dialog_title = (TextView)findViewById(R.id.dialog_title_txt);
        title_layout = findViewById(R.id.dialog_title_layout);

        title_txt = (TextView)findViewById(R.id.dialog_title_txt);
        drive_txt = findViewById(R.id.drive_num_txt);

        ok_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        cancel_button.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));
        dialog_title.setTypeface(FontManager.getTypeface(context, Utils.fontManager.getChosenFont()));

        ok_button.setVisibility(View.VISIBLE);
        dialog_title.setText(title_text);
        ok_button.setText(ok_button_text);
        cancel_button.setText(Utils.Lang_prefs.getString("bluetooth_device_dialog_cancel",context.getResources().getString(R.string.FA_bluetooth_device_dialog_cancel)));

    }

    /** The typed drive number; empty or non-numeric text, or more digits than an int holds, gives 0. */
    int driveNumber() {
        String typed = drive_txt.getText().toString();
        // The pattern must match the whole text and allows at most nine digits so the value fits
        // an int: 0042 gives 42, while -3, 4.5 and a leading space give 0.
        return typed.matches("\\d{1,9}") ? Integer.parseInt(typed) : 0;
    }


}
