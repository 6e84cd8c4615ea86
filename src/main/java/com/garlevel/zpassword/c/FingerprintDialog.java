/*
 * Shows the launch fingerprint prompt and turns its outcome into calls on the hosting activity. A
 * FingerprintHandler, built once the view exists, is started in onResume and stopped in onPause,
 * so the sensor listens only while the dialog is in front. A match reports through
 * onFingerprintMatched, while the "use password" button and any error other than a cancel dismiss
 * the dialog and report true to onFingerprintResult. Back or the negative button cancel it, which
 * stops the handler and reports false.
 */
package com.garlevel.zpassword.c;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevel.zpassword.R;

/**
 * Unlock by fingerprint at launch. The activity must implement FingerprintDialogListener and
 * set the manager and crypto object before the dialog is shown.
 */
public class FingerprintDialog extends DialogFragment
        implements FingerprintHandler.FingerprintListener {
    /**
     * Null until onViewCreated; onResume and onPause use it and run only after the view is
     * created.
     */
    private FingerprintHandler handler;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager manager;

    public interface FingerprintDialogListener {
        /**
         * True when the user picks the password instead, false when the dialog is cancelled.
         */
        void onFingerprintResult(boolean usePassword);

        /**
         * False when the system fingerprint matched; the crypto object's cipher is then
         * unlocked.
         */
        void onFingerprintMatched(boolean viaSamsungPass);
    }

    public FingerprintDialog() {
    }

    public void setFingerprintManager(FingerprintManager manager) {
        this.manager = manager;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public void onSuccess() {
        ((FingerprintDialogListener) getActivity()).onFingerprintMatched(false);
    }

    @Override
    public void onError(int errorCode) {
        // A cancel comes from this dialog's own cancel() calls; any other error falls back to
        // the password.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
        // Lockout adds a toast but still falls through to the password fallback below.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.many_fingerprint), Toast.LENGTH_LONG).show();
        // The activity is read before dismiss, which removes this fragment.
        FingerprintDialogListener listener = (FingerprintDialogListener) getActivity();
        dismiss();
        listener.onFingerprintResult(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fingerprint_preference, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused; onResume starts a fresh authentication with the same
        // crypto object.
        handler.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.authenticate(cryptoObject);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back and the negative button both cancel the dialog.
        super.onCancel(dialog);
        // A cancel reported back by the handler from this call reaches onError as
        // FINGERPRINT_ERROR_CANCELED and is ignored there, so the listener hears false only once.
        handler.cancel();
        ((FingerprintDialogListener) getActivity()).onFingerprintResult(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button positiveButton = (Button) view.findViewById(R.id.button_positive);
        Button negativeButton = (Button) view.findViewById(R.id.button_negative);

        // Only the buttons or back can end the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        positiveButton.setText(R.string.use_password);
        handler = new FingerprintHandler(getActivity(), manager,
                (ImageView) view.findViewById(R.id.fingerprint_icon),
                (TextView) view.findViewById(R.id.fingerprint_status),
                this);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintDialogListener listener = (FingerprintDialogListener) getActivity();
                // The handler is stopped before dismissing, since the password path replaces
                // fingerprint.
                handler.cancel();
                dismiss();
                listener.onFingerprintResult(true);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling instead of dismissing routes through onCancel, so the listener gets
                // false.
                getDialog().cancel();
            }
        });
    }
}
