/*
 * Collects the first master password and builds the key record that PasswordActivity checks later.
 * A value from KeyUtils.generateAesKey serves as the salt, and the key derived from the password
 * and that salt encrypts the salt. The encrypted salt, the salt and the cipher's IV are then
 * returned as the "encryptWord", "saltHash" and "iv" extras.
 */
package com.garlevel.zpassword;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.garlevel.zpassword.bitmap.AesCipher;
import com.garlevel.zpassword.bitmap.KeyUtils;
import com.garlevel.zpassword.c.WelcomeDialog;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class WelcomeActivity extends AppCompatActivity implements WelcomeDialog.WelcomeListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        WelcomeDialog dialog;
        // On recreation the dialog is looked up by tag, so a second copy is never shown.
        if (savedInstanceState != null) {
            // Check if the dialog has been created previously
            dialog = (WelcomeDialog) getFragmentManager().findFragmentByTag("DialogWelcome");
            if (dialog == null) {
                // Create a new welcome dialog if necessary
                dialog = WelcomeDialog.newInstance();
            }
        } else {
            dialog = WelcomeDialog.newInstance();
        }
        if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), "DialogWelcome");
        }
    }

    @Override
    public void onPasswordSubmitted(char[] password) {
        byte[] salt = new byte[0];
        try {
            salt = KeyUtils.generateAesKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] encryptionKey = new byte[0];
        try {
            encryptionKey = KeyUtils.deriveKey(password, salt);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        AesCipher aesCipher = new AesCipher();
        byte[] encryptedSalt = aesCipher.encrypt(salt, encryptionKey, null, false);
        // The IV is read from the cipher after encryption, since none was passed in, and
        // PasswordActivity needs it to decrypt the salt.
        byte[] ivBlob = aesCipher.cipher.getIV();
        Intent intent = new Intent();
        intent.putExtra("encryptWord", encryptedSalt);
        intent.putExtra("saltHash", salt);
        intent.putExtra("iv", ivBlob);
        // RESULT_OK matched with request code 1 makes PasswordActivity save these values and mark
        // the welcome screen as done.
        setResult(RESULT_OK, intent);
        finish();
    }

}
