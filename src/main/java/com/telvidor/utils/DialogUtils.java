/*
 * Builds the app's modal alert dialogs. Every public method starts from the private Builder, which
 * makes the dialog non-cancelable and sets a title only when one is given. Each method then adds
 * its buttons and shows the dialog at once.
 */
package com.telvidor.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telvidor.sing.R;

public class DialogUtils {

    private DialogUtils() {
    }

    private static AlertDialog.Builder Builder(Context ctx, String title, String msg) {
        // setCancelable(false) blocks Back and outside touches, so the dialog closes only through
        // one of its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder;
    }

    // 확인/취소
    public static void Confirm(Context ctx, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        // Confirm always passes a null title, so it never shows one.
        Builder(ctx, null, msg)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }

    // 확인 버튼만 (닫기만 함)
    public static void Alert(Context ctx, String title, String msg) {
        Builder(ctx, title, msg).setPositiveButton(android.R.string.ok, null).show();
    }

    // 닫기 버튼 하나, 누르면 close 호출
    public static void AlertClose(Context ctx, String title, String msg, DialogInterface.OnClickListener close) {
        Builder(ctx, title, msg).setPositiveButton(R.string.utils_dialog_close, close).show();
    }

    // okText 버튼은 go, 닫기 버튼은 close 호출
    public static void AlertWithLink(Context ctx, String title, String msg, String okText,
                                     DialogInterface.OnClickListener close, DialogInterface.OnClickListener go) {
        Builder(ctx, title, msg)
                .setPositiveButton(okText, go)
                .setNegativeButton(R.string.utils_dialog_close, close)
                .show();
    }
}
