package com.zentalia.tvs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The speaker's encryption of its TVS device info: AES-128 in CBC mode with PKCS#5 padding, the
 * 16-character key serving as both key and IV, the cipher text sent as Base64 text.
 */
public class TvsCipher {

    /**
     * Returns the plain text, or data itself when it is no cipher text (a plain reply such as
     * "unknown command" or "Failed" reaches the caller's checks unchanged).
     */
    public static String decrypt(String data, String key16) {
        try {
            // The key must be 16 bytes in UTF-8; any other length fails init, and the input comes
            // back unchanged.
            byte[] key = key16.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, bad Base64 or a key that does not fit, returns the input, so callers
            // cannot tell a failed decrypt from a plain reply.
            return data;
        }
    }
}
