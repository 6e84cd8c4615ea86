package com.garlevel.zpassword.b;

import android.graphics.Bitmap;

/** One entry row: folder, name, favourite flag and icon */
public class IconEntry {
    /** The folder. */
    public String folder;
    /** The entry's name. */
    public String name;
    /** The favourite flag, 0 or 1. */
    public int favourite;
    public Bitmap icon;
}
