/*
 * Holds two public, non-final static key strings that other classes read.
 */
package com.telvidor.utils;

/**
 * Knox 라이선스 키. 이 앱에는 키가 없다 (빈 문자열이면 라이선스 활성화는 거절된다).
 */
public class LIUtils {

    public static String KPEKey = "";

    public static String KPEBackCompKey = "";

    private LIUtils() {
    }
}
