/*
 * Extends the base unlock screen with this app's locale, its stored-pattern check and optional
 * fingerprint unlock. Fingerprint listening starts in onResume and stops in onPause, so it runs
 * only while the screen is in front. FingerprintHandler calls back FingerprintCorrect, which takes
 * the same onConfirmed path as a correct pattern.
 */
package com.telvidor.sing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import me.zhanghai.android.patternlock.PatternView;
import com.telvidor.handler.FingerprintHandler;
import com.telvidor.utils.FingerprintUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;

import java.util.List;

/**
 * Pattern lock shown by BaseActivity when the app returns to the foreground (Mode=UNLOCK).
 * The right pattern, or a recognised fingerprint when config_ul_fingerprint is on, closes it.
 */
public class UnlockPatternActivity extends com.telvidor.lock.pattern.UnlockPatternActivity {

    private final String TAG = UnlockPatternActivity.class.getSimpleName();

    SharedPreferences sharedPreferences_config = null;
    FingerprintHandler fingerprintHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreate");

        // The preferences and the locale are set up before super.onCreate, so the base class setup
        // already sees them. onResume reads this field later.
        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);

        MOUtils.LocaleSet(getBaseContext());
        MOUtils.LocaleSet(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Both the setting and device support must hold. postUseFingerprint is told the outcome
        // either way, before any listening starts.
        boolean useFingerprint = sharedPreferences_config.getBoolean("config_ul_fingerprint", false)
                && FingerprintUtils.checkCanUseFingerprint(this);

        postUseFingerprint(useFingerprint);

        if (useFingerprint) {
            // A new handler is created on each resume and dropped in onPause, so no fingerprint
            // listener remains while the screen is hidden.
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
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // Checks against the app-lock hash key, not the FIDO key pref_key_pattern_fido_sha1 that
        // AuthUtils checks.
        return PatternLockUtils.isPatternCorrect(pattern, this, "pref_key_pattern_sha1");
    }

    /**
     * Called by FingerprintHandler when the fingerprint is recognised.
     */
    public void FingerprintCorrect() {
        MOUtils.WriteLog(TAG, "FingerprintCorrect");

        onConfirmed();
    }
}
