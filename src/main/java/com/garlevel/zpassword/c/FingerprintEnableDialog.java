package com.garlevel.zpassword.c;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlevel.zpassword.R;
import com.garlevel.zpassword.SettingsFragment;
import com.garlevel.zpassword.bitmap.FingerprintCipher;

/**
 * Asks for a fingerprint; on success, the settings fragment tagged "FRAGMENT_SETTING" saves the
 * key.
 */
public class FingerprintEnableDialog extends DialogFragment
        implements FingerprintHandler.FingerprintListener {
    private FingerprintHandler handler;
    private FingerprintCipher fingerprintCipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager manager;

    @Override
    public void onSuccess() {
        // The settings fragment must be registered under this tag, or the lookup yields null.
        SettingsFragment settingsFragment = (SettingsFragment) getActivity().getFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING");
        settingsFragment.saveFingerprintKey(fingerprintCipher, false);
    }

    @Override
    public void onError(int errorCode) {
        // A cancel comes from this dialog's own cancel() calls (pause, back, negative button), so
        // the dialog stays; any other error closes it.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) dismiss();
        // Lockout also tells the user there were too many attempts.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.many_fingerprint),Toast.LENGTH_LONG).show();
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintCipher = new FingerprintCipher();
        // The key must be prepared before initCrypto; if initCrypto fails, cryptoObject stays null
        // and authentication runs without one.
        fingerprintCipher.prepareKey();
        if (fingerprintCipher.initCrypto() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setCryptoObject(new FingerprintManager.CryptoObject(fingerprintCipher.cipher));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fingerprint_preference, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while paused; onResume starts a new round.
        handler.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handler is created in onViewCreated, which runs before onResume.
        handler.authenticate(cryptoObject);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button positiveButton = (Button) view.findViewById(R.id.button_positive);
        Button negativeButton = (Button) view.findViewById(R.id.button_negative);
        LinearLayout logoLayout = (LinearLayout) view.findViewById(R.id.logo_layout);

        getDialog().setCanceledOnTouchOutside(false);
        // Only the cancel button is used here.
        positiveButton.setVisibility(View.GONE);
        logoLayout.setVisibility(View.GONE);
        handler = new FingerprintHandler(getActivity(), manager,
                (ImageView) view.findViewById(R.id.fingerprint_icon),
                (TextView) view.findViewById(R.id.fingerprint_status),
                this);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                getDialog().cancel();
                handler.cancel();
            }
        });
        //listener that wait back button pressing
        view.setOnKeyListener(new View.OnKeyListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns false even for back, so default back handling still runs after the
                // cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getDialog().cancel();
                    handler.cancel();
                }
                return false;
            }
        });
    }
}
