package com.telvidor.utils;

import android.util.Base64;

import com.telvidor.Base64Android;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesUtils
{
    private String initializationVector;
    private String key;

    public TripleDesUtils(String stringBytes, String initializeBytes)
    {
        this.key = stringBytes;
        this.initializationVector = initializeBytes;
    }

    public String encryptText(String plainText) throws Exception
    {
        byte[] plainTextbytes = plainText.getBytes();
        byte[] keyBytes = key.getBytes();
        byte[] ivBytes = initializationVector.getBytes();

        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        SecretKeySpec myKey = new SecretKeySpec(keyBytes, "DESede");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, myKey, iv);

        byte[] encrypedData = cipher.doFinal(plainTextbytes);
        String encryptedText = Base64Android.encodeBytes(encrypedData);

        return encryptedText;
    }

    public String decryptText(String encryptedText) throws Exception
    {
        byte[] encryptedTextBytes = encryptedText.getBytes();
        byte[] keyBytes = key.getBytes();
        byte[] ivBytes = initializationVector.getBytes();


        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding");
        SecretKeySpec myKey = new SecretKeySpec(keyBytes, "DESede");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        cipher.init(Cipher.DECRYPT_MODE, myKey, iv);
        byte[] plainTextBytes = cipher.doFinal(Base64.decode(encryptedTextBytes, Base64.DEFAULT));
        String s = new String(plainTextBytes);

        return s;
    }
}
