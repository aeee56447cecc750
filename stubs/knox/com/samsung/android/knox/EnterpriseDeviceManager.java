/*
 * getAPILevel always answers 24 here, whereas the Knox SDK reports the Knox level of the device it
 * runs on.
 */
package com.samsung.android.knox;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Samsung Knox SDK class of this name (the SDK is not served by any registry).
 * Only the members the app calls. The admin-removable flag is kept per app package in memory;
 * an app admin is removable until it is set otherwise, as on a device.
 */
public class EnterpriseDeviceManager {

    /** The Knox API level this stand-in reports. */
    private static final int KNOX_API_LEVEL = 24;

    private static final Map<String, Boolean> adminRemovable = new HashMap<>();

    private final String packageName;

    private EnterpriseDeviceManager(Context context) {
        packageName = context.getPackageName();
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        return KNOX_API_LEVEL;
    }

    public boolean setAdminRemovable(boolean removable) {
        synchronized (adminRemovable) {
            adminRemovable.put(packageName, removable);
        }
        return true;
    }

    public boolean getAdminRemovable() {
        synchronized (adminRemovable) {
            Boolean removable = adminRemovable.get(packageName);
            return removable == null || removable;
        }
    }
}
