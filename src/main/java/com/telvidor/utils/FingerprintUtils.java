/*
 * Decides whether fingerprint unlock can be offered by checking the API level, then the
 * permission, then the system service, in that order. The first failing check returns false, and
 * the sensor is never used.
 */
package com.telvidor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class FingerprintUtils {

    private FingerprintUtils() {

    }

    /**
     * True when the device has a fingerprint sensor with at least one enrolled finger and the app
     * holds USE_FINGERPRINT (API 23 and later).
     */
    public static boolean checkCanUseFingerprint(Context context) {
        // FingerprintManager and FINGERPRINT_SERVICE exist only from API 23, so this check must
        // come before the service lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        // A null service means the device has no fingerprint feature.
        return fingerprintManager != null
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }
}
