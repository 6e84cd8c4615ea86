package com.garlevel.zpassword.b;

/** The encrypted Base64 strings of one detail row */
public class CredentialRecord {
    /** The parent id. */
    public String name;
    /** The title. */
    public String username;
    /** The type. */
    public String password;
    /** The value. */
    public String url;
}
