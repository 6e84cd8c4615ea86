package com.garlevel.zpassword.b;

import android.graphics.Bitmap;

/** One entry row: folder, name, favourite flag and icon */
public class IconEntry {
    /** The folder. */
    public String name;
    /** The entry's name. */
    public String packageName;
    /** The favourite flag, 0 or 1. */
    public int position;
    public Bitmap icon;
}
