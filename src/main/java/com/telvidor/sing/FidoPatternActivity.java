/*
 * Pattern-lock screen launched by FidoAuthMPActivity with the token bundle as extras. It builds on
 * UnlockPatternActivity, supplying the pattern visibility preference and the preference key of the
 * stored pattern to check against. It answers with RESULT_OK on a correct pattern or
 * RESULT_CANCELED on back, returning its launching intent so the caller gets the token extras
 * back.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import me.zhanghai.android.patternlock.PatternView;
import com.telvidor.utils.EtcUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;

import java.util.List;

public class FidoPatternActivity extends com.telvidor.lock.pattern.UnlockPatternActivity {

    private final String TAG = FidoPatternActivity.class.getSimpleName();

    SharedPreferences sharedPreferences_config = null;
    Intent intent = null;
    Bundle bundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreate");

        intent = getIntent();
        // Extras are read without a null check, so the screen expects to be started with the token
        // bundle.
        bundle = intent.getExtras();

        // Key and token values are logged only by length.
        MOUtils.WriteLog(TAG, "onCreate-AuthKey: (" + bundle.getString("AuthKey", "").length() + " chars)");
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("LogonID"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("AuthType"));
        MOUtils.WriteLog(TAG, "onCreate-AuthToken: (" + bundle.getString("AuthToken", "").length() + " chars)");
        MOUtils.WriteLog(TAG, "onCreate-MAuthToken: (" + bundle.getString("MAuthToken", "").length() + " chars)");
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("AuthEQ_Info"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("EQ_AuthKind"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("callback"));

        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);

        MOUtils.LocaleSet(getBaseContext());
        MOUtils.LocaleSet(this);

        // The parent's onCreate runs last, after the logging, preferences and locale steps above.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (null == sharedPreferences_config) {
            sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);
        }

        postUseFingerprint(false);

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        MOUtils.WriteLog(TAG, "onBackPressed");

        // Returning the launching intent gives FidoAuthMPActivity its token extras for the cancel
        // report.
        setResult(RESULT_CANCELED, getIntent());

        finish();
    }

    @Override
    protected boolean isStealthModeEnabled() {
        // Stealth mode is on only when the preference is false; it defaults to true, so the
        // pattern is drawn visibly.
        return !EtcUtils.getBoolean("pref_key_pattern_fido_visible", true, this);
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // The drawn cells are checked against the value stored under "pref_key_pattern_fido_sha1".
        return PatternLockUtils.isPatternCorrect(pattern, this, "pref_key_pattern_fido_sha1");
    }

    @Override
    protected void onConfirmed() {
        MOUtils.WriteLog(TAG, "onConfirmed");

        // FidoAuthMPActivity receives this under REQ_FIDO_PATTERN and calls ShowSucc with these
        // extras.
        setResult(RESULT_OK, getIntent());

        finish();
    }
}
