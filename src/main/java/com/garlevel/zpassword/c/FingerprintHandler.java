package com.garlevel.zpassword.c;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlevel.zpassword.R;

/**
 * The fingerprint APIs used here exist only from API 23, so callers must build this class only on
 * such devices.
 */
@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private CancellationSignal cancellationSignal;
    private final FingerprintManager manager;
    private final ImageView icon;
    private final TextView status;
    private final FingerprintListener listener;


    public FingerprintHandler(Context context, FingerprintManager fingerprintManager, ImageView imageView, TextView textView, FingerprintListener fingerprintListener){
        this.context = context;
        this.icon = imageView;
        this.status = textView;
        this.listener = fingerprintListener;
        this.manager = fingerprintManager;
    }

    public void cancel(){
        if (cancellationSignal != null){
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintManager.CryptoObject cryptoObject){
        // A fresh signal for every round, so cancelling an earlier round cannot stop this one;
        // cancel() nulls it, so a second cancel() does nothing.
        cancellationSignal = new CancellationSignal();
        // Without USE_FINGERPRINT nothing starts: the icon stays unchanged and no callback ever
        // fires.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED){
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            icon.setImageResource(R.mipmap.ic_fp_40px);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Only errors reach the listener; failures and help messages just update the UI so the
        // user can try again.
        showError(errString);
        listener.onError(errMsgId);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(icon.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        // The two-argument getColor overload is available from API 23.
        status.setTextColor(status.getResources().getColor(R.color.success_color, null));
        status.setText(status.getResources().getString(R.string.fingerprint_success));
        listener.onSuccess();
    }

    private void showError(CharSequence errString) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        status.setText(errString);
        status.setTextColor(status.getResources().getColor(R.color.warning_color, null));
    }

    interface FingerprintListener {
        void onSuccess();
        void onError(int errorCode);

    }
}
