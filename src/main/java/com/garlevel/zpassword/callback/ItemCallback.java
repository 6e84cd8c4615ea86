package com.garlevel.zpassword.callback;

public interface ItemCallback {
    void onItem (int id, String title);
}
