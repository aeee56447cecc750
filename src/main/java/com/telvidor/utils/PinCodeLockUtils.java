package com.telvidor.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.telvidor.lock.pincode.PinCodeUtils;

import java.util.ArrayList;

public class PinCodeLockUtils {

    public static final int REQUEST_CODE_CONFIRM_PINCODE = 2428;

    private PinCodeLockUtils() {

    }

    public static void setPinCodeByUser(Context context) {
    }

    public static void setPinCode(ArrayList<Integer> pincode, Context context, String pincode_key) {
        String pincode_sha1 = PinCodeUtils.pincodeToSha1String(pincode);
        EtcUtils.putString(pincode_key, pincode_sha1, context);
    }

    private static String getPinCodeSha1(Context context, String pincode_key) {
        return EtcUtils.getString(pincode_key,null, context);
    }

    public static void confirmPinCode(Activity context) {
        confirmPinCode(context, REQUEST_CODE_CONFIRM_PINCODE);
    }

    public static void confirmPinCode(Activity context, final int REQUEST_CONFIRM) {
    }

    public static boolean hasPinCode(Context context, String pincode_key) {
        return !TextUtils.isEmpty(getPinCodeSha1(context, pincode_key));
    }

    public static boolean isPinCodeCorrect(ArrayList<Integer> pincode, Context context, String pincode_key) {
        String pincode_sha1 = PinCodeUtils.pincodeToSha1String(pincode);
        return TextUtils.equals(pincode_sha1, PinCodeLockUtils.getPinCodeSha1(context, pincode_key));
    }

    public static void clearPinCode(Context context, String pincode_key) {
        EtcUtils.remove(pincode_key, context);
    }

    public static void confirmPinCodeIfHas(Activity context, String pincode_key) {
        if (hasPinCode(context, pincode_key)) {
            confirmPinCode(context);
        }
    }

    public interface OnConfirmPinCodeResultListener {
        void onConfirmPinCodeResult(boolean matched);
    }

    public static <ActivityType extends Activity & OnConfirmPinCodeResultListener> boolean checkConfirmPinCodeResult(ActivityType context, int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_PINCODE:
                context.onConfirmPinCodeResult(resultCode == context.RESULT_OK);
                return true;
        }

        return false;
    }
}
