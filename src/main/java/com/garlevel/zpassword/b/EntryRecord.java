package com.garlevel.zpassword.b;

/** One detail field of an entry: title, type and value */
public class EntryRecord {
    /** The field title. */
    public String title;
    /** The field type: 1 phone, 2 web, 3 password, 4 text, 5 login. */
    public int type;
    /** The field value. */
    public String value;
}
