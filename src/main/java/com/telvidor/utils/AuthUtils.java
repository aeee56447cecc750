/*
 * Keeps track of which FIDO method is active. SetFidoType writes all five config_fido_* flags in
 * one commit, so at most one is on. GetFidoType reads them back in a fixed priority and checks the
 * stored secret or device support. GetFidoTypeforDisplay turns the result into a label.
 */
package com.telvidor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.telvidor.sing.R;

/**
 * FIDO (간편인증) settings: the one authentication type in use is kept in the default
 * SharedPreferences as config_fido_* flags.
 */
public class AuthUtils {

    /**
     * Names are sent to the server as EQ_AuthKind.
     */
    public enum FidoType {
        NA, FINGERPRINT, IRIS, FACE, PINCODE, PATTERN
    }

    /**
     * Notification of a FIDO auth request; FidoAuthActivity / FidoAuthMPActivity cancel it.
     */
    public static final int FidoNotificationID = 7001;

    private AuthUtils() {

    }

    /**
     * The type in use. PINCODE and PATTERN count only with their stored FIDO hash, FINGERPRINT
     * only while the device can use it. NA when none.
     */
    public static FidoType GetFidoType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The order matters only when several flags are true, which SetFidoType alone never
        // causes. In that case fingerprint wins, then iris, face, PIN and pattern.
        if (pref.getBoolean("config_fido_fingerprint", false) && FingerprintUtils.checkCanUseFingerprint(context))
            return FidoType.FINGERPRINT;
        if (pref.getBoolean("config_fido_iris", false))
            return FidoType.IRIS;
        if (pref.getBoolean("config_fido_face", false))
            return FidoType.FACE;
        // Example: config_fido_pincode is true but no pref_key_pincode_fido_sha1 hash exists; this
        // check fails and, with pattern also off, the result is NA.
        if (pref.getBoolean("config_fido_pincode", false) && PinCodeLockUtils.hasPinCode(context, "pref_key_pincode_fido_sha1"))
            return FidoType.PINCODE;
        if (pref.getBoolean("config_fido_pattern", false) && PatternLockUtils.hasPattern(context, "pref_key_pattern_fido_sha1"))
            return FidoType.PATTERN;

        return FidoType.NA;
    }

    /**
     * Turns the given type on and the other four off.
     */
    public static void SetFidoType(Context context, FidoType fidoType) {
        // NA sets all five to false, which is how the feature is switched off. commit writes
        // synchronously, so a GetFidoType call right after sees the change.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("config_fido_fingerprint", fidoType == FidoType.FINGERPRINT)
                .putBoolean("config_fido_iris", fidoType == FidoType.IRIS)
                .putBoolean("config_fido_face", fidoType == FidoType.FACE)
                .putBoolean("config_fido_pincode", fidoType == FidoType.PINCODE)
                .putBoolean("config_fido_pattern", fidoType == FidoType.PATTERN)
                .commit();
    }

    /**
     * Device description for AuthEQ_Info, URI-encoded so it can go into a query string.
     */
    public static String GetFidoDeviceInfo(Context context) {
        // Example: maker M, model X and release 13 give "M X (Android 13)" before encoding.
        return MOUtils.encodeURIComponent(Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
    }

    /**
     * Name of the type in use, or config_fido_notuse.
     */
    public static String GetFidoTypeforDisplay(Context context) {
        // Goes through GetFidoType, so a flag whose hash or fingerprint support is missing shows
        // as not in use.
        switch (GetFidoType(context)) {
            case FINGERPRINT:
                return context.getString(R.string.fido_type_fingerprint);
            case IRIS:
                return context.getString(R.string.fido_type_iris);
            case FACE:
                return context.getString(R.string.fido_type_face);
            case PINCODE:
                return context.getString(R.string.fido_type_pincode);
            case PATTERN:
                return context.getString(R.string.fido_type_pattern);
            default:
                return context.getString(R.string.config_fido_notuse);
        }
    }
}
