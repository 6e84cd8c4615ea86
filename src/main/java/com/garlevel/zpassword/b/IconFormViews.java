package com.garlevel.zpassword.b;

import android.graphics.Bitmap;
import android.widget.EditText;

/** The entry views and state on the edit screen */
public class IconFormViews {
    /** The name box. */
    public EditText nameField;
    /** The folder box. */
    public EditText valueField;
    /** The favourite flag, 0 or 1. */
    public int position;
    public Bitmap icon;
}
