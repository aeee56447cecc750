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

    public TripleDesUtils(String key, String initializationVector)
    {
        this.key = key;
        this.initializationVector = initializationVector;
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
        return Base64Android.encodeBytes(encrypedData);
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
        return new String(plainTextBytes);
    }
}
