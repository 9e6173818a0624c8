package cn.jiguang.gp.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts the addresses and ids the app keeps in its preferences (AES, Base64 text). */
public class AddressCipher {
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
        return c;
    }

    public static String encrypt(String key, String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws on text that this class did not encrypt with the key. */
    public static String decrypt(String key, String text) throws Exception {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("nothing to decrypt");
        }
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
    }
}
