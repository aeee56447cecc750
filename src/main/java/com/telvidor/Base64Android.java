/*
 * A static-only helper, never instantiated, wrapping Android's Base64 encoder for byte arrays.
 */
package com.telvidor;

import android.util.Base64;

public class Base64Android {

    private Base64Android() {
    }

    // 표준 Base64, 줄바꿈 없음
    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }
}
