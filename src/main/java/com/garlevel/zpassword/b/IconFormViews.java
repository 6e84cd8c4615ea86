package com.garlevel.zpassword.b;

import android.graphics.Bitmap;
import android.widget.EditText;

/** The entry views and state on the edit screen */
public class IconFormViews {
    /** The name box. */
    public EditText nameField;
    /** The folder box. */
    public EditText folderField;
    /** The favourite flag, 0 or 1. */
    public int favourite;
    public Bitmap icon;
}
