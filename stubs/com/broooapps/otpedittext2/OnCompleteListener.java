// A small stand-in for the OtpEditText2 library (com.broooapps.otpedittext2), written for this
// project from its callers.
package com.broooapps.otpedittext2;

public interface OnCompleteListener {
    /** Called with the whole entry once android:maxLength characters are typed. */
    void onComplete(String value);
}
