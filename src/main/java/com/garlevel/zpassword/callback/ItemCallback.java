/*
 * A listener that receives one item as an int type code and a string value.
 */
package com.garlevel.zpassword.callback;

public interface ItemCallback {
    void onItem (int type, String value);
}
