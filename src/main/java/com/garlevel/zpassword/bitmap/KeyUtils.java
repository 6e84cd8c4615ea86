/*
 * Produces raw 32-byte AES key material, either at random or from a password and salt. Both
 * methods return the encoded bytes rather than a key object.
 */
package com.garlevel.zpassword.bitmap;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Generate 256-bit AES keys, either randomly or using the
 * PBKDF2WithHmacSHA1 Password Based Key Derivation Function.
 */
public class KeyUtils {
    public static byte[] generateAesKey() throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // The random source seeds key generation, so each call yields different bytes.
        keyGen.init(256, sr);      // 256-bit AES (32 bytes)
        SecretKey sKey = keyGen.generateKey();
        return sKey.getEncoded();
    }

    /**
     * PBKDF2 is deterministic: the same password, salt and iteration count give the same 32 bytes,
     * so the salt must be kept to derive the key again.
     */
    public static byte[] deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        int keySize = 32;
        int iterations = 1000;
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBEKeySpec takes its length in bits, so 32 bytes times 8 gives 256.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keySize * 8);
        SecretKey key = skf.generateSecret(spec);
        return key.getEncoded();
    }
}
