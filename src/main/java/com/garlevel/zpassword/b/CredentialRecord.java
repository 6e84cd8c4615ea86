package com.garlevel.zpassword.b;

/** The encrypted Base64 strings of one detail row */
public class CredentialRecord {
    /** The parent id. */
    public String parentId;
    /** The title. */
    public String title;
    /** The type. */
    public String type;
    /** The value. */
    public String value;
}
