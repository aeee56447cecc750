/*
 * Converts a pincode, a list of digits, to and from bytes and Base64 strings, and to a SHA-1
 * digest. Each digit d becomes the byte d*(hiddenOffset+1); the default offset 4 gives d*5, and
 * bytesToPinCode divides by the same factor to undo it. Encoding uses Base64 NO_WRAP and decoding
 * uses DEFAULT. The SHA-1 forms are one-way: nothing here turns a digest back into digits.
 */
package com.telvidor.lock.pincode;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Utilities for the lock pincodes.
 */
public class PinCodeUtils {

    private PinCodeUtils() {
        // Private constructor
    }


    public static byte[] pincodeToBytes(ArrayList<Integer> pin) {
        return pincodeToBytes(pin, 4);
    }

    public static byte[] pincodeToBytes(ArrayList<Integer> pin, int hiddenOffset) {
        final int size = pin.size();
        byte[] res = new byte[size];
        // Example with offset 4: digits [1,9,0] become bytes 5, 45, 0. For digits 0–9 the largest
        // value is 45, but the byte cast wraps any product above 127 to a negative number.
        for (int i = 0; i < size; i++) {
            //all pinCode data are hidden by this algorithm :-)
            res[i] = (byte) (pin.get(i) * hiddenOffset + pin.get(i));
        }
        return res;
    }

    public static String pincodeToString(ArrayList<Integer> pin) {
        // Uses offset 4, e.g. [1,2,3,4] becomes bytes 5, 10, 15, 20, which are then
        // Base64-encoded.
        return bytesToString(pincodeToBytes(pin));
    }


    private static String bytesToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] sha1(byte[] input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this unchecked wrapper is
            // not expected to fire.
            throw new RuntimeException(e);
        }
    }

    public static byte[] pincodeToSha1(ArrayList<Integer> pin) {
        // The digest is taken over the multiplied bytes, not the raw digits, so it changes if the
        // offset changes.
        return sha1(pincodeToBytes(pin));
    }

    public static String pincodeToSha1String(ArrayList<Integer> pin) {
        return bytesToString(pincodeToSha1(pin));
    }

    //decode Base64 string to byte[]
    private static byte[] stringToBytes(String str) {
        // DEFAULT decoding also accepts the single-line NO_WRAP output produced above.
        return Base64.decode(str, Base64.DEFAULT);
    }

    //decode Base64 string to ArrayList<Integer>
    public static ArrayList<Integer> stringToPinCode(String str) {
        return stringToPinCode(str, 4);
    }

    public static ArrayList<Integer> stringToPinCode(String str, int hiddenOffset) {
        return bytesToPinCode(stringToBytes(str), hiddenOffset);
    }

    public static ArrayList<Integer> bytesToPinCode(byte[] bytes) {
        return bytesToPinCode(bytes, 4);
    }

    public static ArrayList<Integer> bytesToPinCode(byte[] bytes, int hiddenOffset) {
        ArrayList<Integer> res_pin = new ArrayList<>();
        for (byte b : bytes) {
            // Integer division undoes the encoding, e.g. 45 / 5 = 9; a byte that is not a multiple
            // is truncated toward zero (47 / 5 = 9), and hiddenOffset -1 throws
            // ArithmeticException.
            res_pin.add(b / (hiddenOffset + 1));
        }
        return res_pin;
    }
}
