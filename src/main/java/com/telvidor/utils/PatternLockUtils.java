package com.telvidor.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import java.util.List;

public class PatternLockUtils {

    public static final int REQUEST_CODE_CONFIRM_PATTERN = 1214;

    private PatternLockUtils() {

    }

    public static void setPatternByUser(Context context) {
    }

    public static void setPattern(List<PatternView.Cell> pattern, Context context, String pattern_key) {
        String pattern_sha1 = PatternUtils.patternToSha1String(pattern);
        EtcUtils.putString(pattern_key, pattern_sha1, context);
    }

    private static String getPatternSha1(Context context, String pattern_key) {
        return EtcUtils.getString(pattern_key, null, context);
    }

    public static void confirmPattern(Activity context) {
        confirmPattern(context, REQUEST_CODE_CONFIRM_PATTERN);
    }

    public static void confirmPattern(Activity context, final int REQUEST_CONFIRM) {
    }

    public static boolean hasPattern(Context context, String pattern_key) {
        return !TextUtils.isEmpty(getPatternSha1(context, pattern_key));
    }

    public static boolean isPatternCorrect(List<PatternView.Cell> pattern, Context context, String pattern_key) {
        String patternSha1 = PatternUtils.patternToSha1String(pattern);
        return TextUtils.equals(patternSha1, PatternLockUtils.getPatternSha1(context, pattern_key));
    }

    public static void clearPattern(Context context, String pattern_key) {
        EtcUtils.remove(pattern_key, context);
    }

    public static void confirmPatternIfHas(Activity context, String pattern_key) {
        if (hasPattern(context, pattern_key)) {
            confirmPattern(context);
        }
    }

    public interface OnConfirmPatternResultListener {
        void onConfirmPatternResult(boolean matched);
    }

    public static <ActivityType extends Activity & OnConfirmPatternResultListener> boolean checkConfirmPatternResult(ActivityType context, int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_PATTERN:
                context.onConfirmPatternResult(resultCode == context.RESULT_OK);
                return true;
        }

        return false;
    }
}
