/*
 * Encrypts and decrypts strings with AES in CBC mode, under a key stretched from a pass phrase and
 * a salt by PBKDF2. Both directions build a fresh Cipher through getCipher, so decrypting needs
 * the same key, salt and iv that were used to encrypt. Ciphertext is carried as unwrapped Base64
 * text.
 */
package com.galtatia.acservice;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text encryption for the stored login. The AES key is derived from a pass phrase and a
 * salt; the text comes out as Base64. Null in, or any failure, gives null.
 */
public class Encryption {
    private static final String TAG = "Encryption";
    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 256;

    private final String mKey;
    private final String mSalt;
    /**
     * Used as the CBC initialisation vector. AES needs exactly 16 bytes, and any other length
     * makes cipher.init throw, so both methods return null.
     */
    private final byte[] mIv;

    private Encryption(String key, String salt, byte[] iv) {
        mKey = key;
        mSalt = salt;
        mIv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption(key, salt, iv);
    }

    public String encryptOrNull(String data) {
        try {
            byte[] bytes = getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte text gives 16 bytes,
            // written as 24 Base64 characters.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // a null data lands here too
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            byte[] bytes = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    private Cipher getCipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The salt is taken as UTF-8 bytes, and 1000 iterations produce a 256-bit key; the key is
        // derived again on every call.
        PBEKeySpec spec = new PBEKeySpec(mKey.toCharArray(), mSalt.getBytes(StandardCharsets.UTF_8),
                ITERATIONS, KEY_LENGTH);
        SecretKey secretKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secretKey, new IvParameterSpec(mIv));
        return cipher;
    }
}
