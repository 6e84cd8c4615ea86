package com.garlevel.zpassword.c;

import com.garlevel.zpassword.callback.ItemCallback;

/**
 * Asks for the new master password twice, as WelcomeDialog does. When both boxes match and are
 * not empty, the target fragment (an ItemCallback) gets it as item 1 and the dialog closes;
 * otherwise it stays open.
 */
public class ChangePasswordDialog extends WelcomeDialog {

    @Override
    protected void submit(char[] password) {
        ((ItemCallback) getTargetFragment()).onItem(1, new String(password));
    }

    @Override
    protected void leave() {
    }
}
