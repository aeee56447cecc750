package com.telvidor.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    public static boolean requestPermission(Activity context, int requestCode, String... permissions) {
        ArrayList<String> permissionList = new ArrayList<>();
        boolean checked = true;
        for (String permission : permissions) {
            boolean hasPermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
            checked &= hasPermission;

            if (!hasPermission) {
                permissionList.add(permission);
            }
        }

        // 모두 승인되면 true
        if (checked) return true;

        // 아니면 권한 요청하고 false
        ActivityCompat.requestPermissions(context,
                permissionList.toArray(new String[permissionList.size()]),
                requestCode);

        return false;
    }

    public static boolean permissionGranted(int requestCode, int permissionCode, int[] grantResults) {
        return requestCode == permissionCode
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
