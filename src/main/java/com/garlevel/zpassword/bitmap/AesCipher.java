package com.garlevel.zpassword.bitmap;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt and decrypt data using Advanced Encryption Standard
 * (AES) algorithm in CBC mode.
 *
 * Cipher Block Chaining (CBC): Input is XORed with previous
 * ciphertext block before encryption.
 */
public class AesCipher {
    /**
     * Padding Scheme: Fill message with extra bits.
     * Block size: Use 128-bit block size with AES.
     */
    private String transform = "AES/CBC/PKCS5Padding";
    /**
     * The cipher engine used by the last encryption.
     */
    public Cipher cipher;

    public byte[] decrypt(byte[] cipherText, byte[] key, IvParameterSpec iv){
        byte[] decrypted = null;
        SecretKeySpec skey = new SecretKeySpec(key, 0, key.length, transform);
        try {
            Cipher decryptCipher = Cipher.getInstance(transform);
            decryptCipher.init(Cipher.DECRYPT_MODE, skey, iv);
            decrypted = decryptCipher.doFinal(cipherText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Encrypts with the given IV if useIv is true; otherwise the cipher picks the IV.
     */
    public byte[] encrypt(byte[] plain, byte[] key, IvParameterSpec iv, boolean useIv) {
        byte[] encrypted = null;
        SecretKeySpec skey = new SecretKeySpec(key, 0, key.length, transform);
        try {
            cipher = Cipher.getInstance(transform);
            if (useIv) {
                cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, skey);
            }
            encrypted = cipher.doFinal(plain);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
                | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encrypted;
    }
}
