/*
 * Encrypts strings to Base64 text and decrypts them back, using AES in CBC mode with PKCS5
 * padding. Each call builds its own Cipher through cipher, so no cipher state is shared between
 * calls or threads. Errors such as a wrong key, a bad IV length or malformed Base64 are logged and
 * return null instead of throwing.
 */
package me.ew.rdns.lib.util;

import static me.ew.rdns.lib.Constants.TAG;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding, text in standard base64 without line breaks
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encryptToBase64(String plain, byte[] key, byte[] iv) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line, so it fits inside a JSON string value.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "aes encrypt error", e);
            return null;
        }
    }

    public static String decryptToString(String base64, byte[] key, byte[] iv) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(base64, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "aes decrypt error", e);
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key length selects the AES variant: a 16-character ASCII key gives 16 bytes, which
        // is AES-128.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
