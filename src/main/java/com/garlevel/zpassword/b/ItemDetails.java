package com.garlevel.zpassword.b;

/** The encrypted Base64 strings of one entry row, field1 to field5 */
public class ItemDetails {
    /** The folder. */
    public String title;
    /** The name. */
    public String username;
    /** The favourite flag. */
    public String password;
    /** The change date. */
    public String website;
    /** The PNG icon. */
    public String notes;
}
