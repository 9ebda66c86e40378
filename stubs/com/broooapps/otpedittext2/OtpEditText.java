// A small stand-in for the OtpEditText2 library (com.broooapps.otpedittext2), written for this
// project from its callers: a plain EditText that reports the entry once it is full.
package com.broooapps.otpedittext2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class OtpEditText extends EditText {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int maxLength;
    private OnCompleteListener listener;

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // android:maxLength, 4 when the layout gives none
        maxLength = attrs == null ? 4 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 4);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == maxLength) {
                    listener.onComplete(s.toString());
                }
            }
        });
    }

    public String getOtpValue() {
        return getText().toString();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }
}
