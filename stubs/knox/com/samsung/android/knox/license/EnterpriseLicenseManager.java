/*
 * Never validates online as the Knox SDK does: activateLicense broadcasts a failure at once, 101
 * for a null or empty key, otherwise 201.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Samsung Knox SDK class of this name (the backward-compatible licence; the SDK
 * is not served by any registry). Only the members the app calls. This stand-in holds no licence
 * server, so activation always refuses: it answers with the LICENSE_STATUS broadcast to the app's
 * own package carrying a non-zero error code.
 */
public class EnterpriseLicenseManager {

    /** Error codes as the Knox SDK names them. */
    private static final int ERROR_NULL_PARAMS = 101;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        int errorCode = (licenseKey == null || licenseKey.isEmpty()) ? ERROR_NULL_PARAMS : ERROR_INVALID_LICENSE;
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", errorCode);
        context.sendBroadcast(intent);
    }
}
