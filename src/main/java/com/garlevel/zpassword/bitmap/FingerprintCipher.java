package com.garlevel.zpassword.bitmap;

import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fingerprint key helper: an AES key in the AndroidKeyStore that can only be used after a
 * fingerprint authentication, and the cipher that fingerprint authentication unlocks.
 */
@TargetApi(23)
public class FingerprintCipher {
    private static final String KEY_NAME = "zpassword_fingerprint_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Initialised by initCrypto (encrypt) or initCipher (decrypt); null before either succeeds.
     */
    public Cipher cipher;

    /**
     * Creates a new key under KEY_NAME, replacing any earlier one. On failure the error is only
     * printed, and initCrypto then fails for lack of a key.
     */
    public void prepareKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inits cipher to encrypt with the stored key and a fresh IV; false when that fails.
     */
    public boolean initCrypto() {
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, loadKey());
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    /**
     * Inits cipher to decrypt with the stored key and the IV saved at encryption; false when
     * that fails (for example no key, or a key invalidated by a newly enrolled fingerprint).
     */
    public boolean initCipher(byte[] iv) {
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, loadKey(), new IvParameterSpec(iv));
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private SecretKey loadKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(KEY_NAME, null);
    }
}
