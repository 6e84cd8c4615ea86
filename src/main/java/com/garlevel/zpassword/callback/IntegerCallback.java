/*
 * A listener that is told which entry id the user chose to view or edit.
 */
package com.garlevel.zpassword.callback;

/** Simple callback interface */
public interface IntegerCallback {
    void onViewItem (Integer entryId);
    void onEditItem(Integer entryId);
}
