package com.garlevel.zpassword.b;

import android.widget.EditText;

/** The views of one field row on the edit screen */
public class FormViews {
    /** The title box. */
    public EditText titleField;
    /** The value box. */
    public EditText valueField;
    /** The field type. */
    public int type;
}
