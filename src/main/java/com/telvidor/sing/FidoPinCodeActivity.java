/*
 * Shows a PIN prompt built on UnlockPinCodeActivity and reports to the caller whether the user
 * confirmed it. onCreate logs the caller's extras and applies the locale before handing off to the
 * base class. A correct PIN, checked by PinCodeLockUtils against the preference key
 * "pref_key_pincode_fido_sha1", ends the screen with RESULT_OK. Pressing back ends it with
 * RESULT_CANCELED. Both results hand back the launching intent.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.telvidor.lock.pincode.UnlockPinCodeActivity;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.util.ArrayList;

public class FidoPinCodeActivity extends UnlockPinCodeActivity {
    protected final String TAG = "FidoPinCodeActivity";
    SharedPreferences sharedPreferences_config = null;
    Intent intent = null;
    Bundle bundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreate");

        intent = getIntent();
        // getExtras returns null when the caller passed no extras, and the lines below dereference
        // the bundle, so the launching intent has to carry extras.
        bundle = intent.getExtras();
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("LogonID"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("AuthType"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("AuthEQ_Info"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("EQ_AuthKind"));
        MOUtils.WriteLog(TAG, "onCreate-" + bundle.getString("callback"));

        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);
        // The locale is applied to both the base context and the activity before super.onCreate,
        // so whatever the base class sets up afterwards already uses it.
        MOUtils.LocaleSet(getBaseContext());
        MOUtils.LocaleSet(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (sharedPreferences_config == null) {
            sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // This runs before super.onResume, so the base class resumes with fingerprint use already
        // switched off.
        postUseFingerprint(false);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        MOUtils.WriteLog(TAG, "onBackPressed");
        // The original intent is handed back, so the caller gets its own extras (LogonID, callback
        // and the rest) back with the result.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected boolean isPinCodeCorrect(ArrayList<Integer> pin) {
        return PinCodeLockUtils.isPinCodeCorrect(pin, this,
                "pref_key_pincode_fido_sha1");
    }

    @Override
    protected void onConfirmed() {
        MOUtils.WriteLog(TAG, "onConfirmed");
        // RESULT_OK travels with the launching intent, the same as on the cancel path, so the
        // caller can match the result with its request.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
