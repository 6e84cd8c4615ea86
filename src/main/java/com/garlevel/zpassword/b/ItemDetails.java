package com.garlevel.zpassword.b;

/** The encrypted Base64 strings of one entry row, field1 to field5 */
public class ItemDetails {
    /** The folder. */
    public String folder;
    /** The name. */
    public String name;
    /** The favourite flag. */
    public String favourite;
    /** The change date. */
    public String changeDate;
    /** The PNG icon. */
    public String icon;
}
