package com.garlevel.zpassword.b;

import android.widget.EditText;

/** The views of one field row on the edit screen */
public class FormViews {
    /** The title box. */
    public EditText passwordField;
    /** The value box. */
    public EditText repeatField;
    /** The field type. */
    public int inputType;
}
