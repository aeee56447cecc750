/*
 * Encrypts and decrypts strings that travel as text. AES_Encode and AES_Decode each build a fresh
 * cipher through GetCipher, so no cipher state carries over between calls.
 */
package com.telvidor.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. 키와 IV는 문자열의 UTF-8 바이트 (키 32자 = AES-256, IV 16자), 암호문은 Base64 텍스트.
 */
public class AES256CipherUtils {

    private AES256CipherUtils() {
    }

    private static Cipher GetCipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Lengths count UTF-8 bytes, so non-ASCII characters make the key longer than 32 bytes. A
        // key or IV of the wrong length makes init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }

    public static String AES_Encode(String plainText, String key, String iv) throws Exception {
        byte[] enc = GetCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    public static String AES_Decode(String encodedText, String key, String iv) throws Exception {
        // A wrong key or damaged input usually fails in doFinal with a padding exception, which
        // the caller receives.
        byte[] dec = GetCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(encodedText, Base64.DEFAULT));
        return new String(dec, "UTF-8");
    }
}
