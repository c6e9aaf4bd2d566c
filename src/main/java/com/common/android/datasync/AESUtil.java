package com.common.android.datasync;

import android.util.Base64;

import com.common.android.utils.MD5Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC) with a key and IV derived from the key text. The output is URL-safe Base64
 * without padding, so it also serves as a folder name.
 */
public class AESUtil {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * The key text is hashed with SHA-256 to 32 bytes. Bytes 0 to 15 become the AES-128 key and
     * bytes 16 to 31 the IV, so the same key text always gives the same IV and the same output.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
        return cipher;
    }

    /**
     * Null when encryption throws. PKCS5 pads to whole 16-byte blocks, so a 5-byte text gives 16
     * bytes, which is 22 Base64 characters. A 16-byte text gives 32 bytes, which is 43 characters.
     */
    public static String encrypt(String key, String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)), FLAGS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the text was not encrypted with this key.
     */
    public static String decrypt(String key, String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, FLAGS)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-case hex, 32 characters.
     */
    public static String MD5(String text) {
        return MD5Util.encodeByMD5(text);
    }
}
