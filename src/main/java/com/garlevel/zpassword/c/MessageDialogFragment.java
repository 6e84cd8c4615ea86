/*
 * Builds a two-button AlertDialog from values that newInstance stores in the arguments Bundle, and
 * reports which button was pressed. The listener is looked up at click time, so a target fragment
 * set after newInstance is still used. The request id and item name come back unchanged, so one
 * listener can tell several questions apart.
 */
package com.garlevel.zpassword.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A yes/no question. The answer, with the request id and item name given to newInstance, goes
 * to the target fragment when one is set, otherwise to the activity; both must implement
 * MessageDialogListener.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onMessageResult(int requestId, String itemName, boolean answer);
    }

    public static MessageDialogFragment newInstance(int requestId, String itemName, String title,
                                                    String message, boolean cancelable,
                                                    String positive, String negative) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        args.putString("itemName", itemName);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        dialog.setArguments(args);
        // Cancelable is set on the fragment, not stored in the Bundle. When it is false, back and
        // outside taps do not close the dialog, so only the two buttons end it.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MessageDialogListener listener = (MessageDialogListener) (getTargetFragment() != null
                        ? getTargetFragment() : getActivity());
                // Any button other than the positive one (here only the negative) reports false.
                // Closing the dialog by back when it is cancelable reports nothing.
                listener.onMessageResult(args.getInt("requestId"), args.getString("itemName"),
                        which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), answer)
                .setNegativeButton(args.getString("negative"), answer)
                .create();
    }
}
