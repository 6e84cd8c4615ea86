package com.garlevel.zpassword.callback;

/** Simple callback interface */
public interface IntegerCallback {
    void onResult (Integer result);
    void onError(Integer result);
}
