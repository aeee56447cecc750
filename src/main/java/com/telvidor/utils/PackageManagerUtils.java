/*
 * Fingerprints an installed package by hashing its first signing certificate with SHA-1, returning
 * null on any failure.
 */
package com.telvidor.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class PackageManagerUtils {

    private PackageManagerUtils() {
    }

    // 서명 인증서의 SHA-1 (대문자 16진수, 구분자 없음). 못 구하면 null
    public static String getSignature(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sigs = info == null ? null : info.signatures;
            if (sigs == null || sigs.length == 0 || sigs[0] == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(sigs[0].toByteArray())) {
                // Masking with 0xff makes each byte print as exactly two hex digits, so the
                // 20-byte digest gives a 40-character string.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown package name throws and ends here as null, like a missing signature.
            return null;
        }
    }
}
