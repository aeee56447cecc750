/*
 * Extends the base PIN unlock screen with this app's locale, its stored-PIN check and optional
 * fingerprint unlock. Fingerprint listening is tied to onResume and onPause, so it runs only while
 * the screen is visible. FingerprintHandler reports success through FingerprintCorrect, which ends
 * the screen the same way a correct PIN does.
 */
package com.telvidor.sing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.telvidor.handler.FingerprintHandler;
import com.telvidor.utils.FingerprintUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.util.ArrayList;

/**
 * PIN lock shown by BaseActivity when the app returns to the foreground (Mode=UNLOCK).
 * The right PIN, or a recognised fingerprint when config_ul_fingerprint is on, closes it.
 */
public class UnlockPinCodeActivity extends com.telvidor.lock.pincode.UnlockPinCodeActivity {
    protected final String TAG = "UnlockPinCodeActivity";

    SharedPreferences sharedPreferences_config = null;
    FingerprintHandler fingerprintHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreate");

        // The preferences and the locale are prepared before super.onCreate, so the base setup
        // already uses them. onResume depends on this field.
        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);
        MOUtils.LocaleSet(getBaseContext());
        MOUtils.LocaleSet(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Fingerprint is offered only when the setting is on and the device can use it.
        // postUseFingerprint receives the result in both cases.
        boolean useFingerprint = sharedPreferences_config.getBoolean("config_ul_fingerprint", false)
                && FingerprintUtils.checkCanUseFingerprint(this);

        postUseFingerprint(useFingerprint);

        if (useFingerprint) {
            // Each resume makes a fresh handler, and onPause stops and clears it, so listening
            // never continues in the background.
            fingerprintHandler = new FingerprintHandler(this);
            fingerprintHandler.startAuth((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE), null);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (fingerprintHandler != null) {
            fingerprintHandler.stopAuth();
            fingerprintHandler = null;
        }

        super.onPause();
    }

    /**
     * Back does not open the app: it goes to the background with this lock still on top.
     */
    @Override
    public void onBackPressed() {
        MOUtils.WriteLog(TAG, "onBackPressed");

        moveTaskToBack(true);
    }

    @Override
    protected boolean isPinCodeCorrect(ArrayList<Integer> pin) {
        // Uses the app-lock PIN hash, separate from the FIDO key pref_key_pincode_fido_sha1 that
        // AuthUtils checks.
        return PinCodeLockUtils.isPinCodeCorrect(pin, this, "pref_key_pincode_sha1");
    }

    /**
     * Called by FingerprintHandler when the fingerprint is recognised.
     */
    public void FingerprintCorrect() {
        MOUtils.WriteLog(TAG, "FingerprintCorrect");

        onConfirmed();
    }
}
