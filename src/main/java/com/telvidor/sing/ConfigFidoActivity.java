/*
 * Shows which FIDO unlock methods the user may choose and lets them pick one. Availability flags
 * read from sharedPreferences decide which rows appear. The user's choices are stored as booleans
 * in sharedPreferences_config. The three biometric switches exclude each other through
 * ClearFidoConfig, which resets every choice before the caller stores the new one; turning
 * fingerprint on also wipes any stored pattern and PIN. The PIN and pattern rows only show on or
 * off and open their own screens, and InitView runs again on each resume so their summaries
 * reflect what those screens saved. On back, the result tells the caller whether any method ends
 * up selected.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.FingerprintUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

public class ConfigFidoActivity extends BaseActivity {
    /**
     * Each switch reference stays null until InitView shows its row, so ClearFidoConfig checks for
     * null and still works when only some rows exist.
     */
    SwitchCompat switchCompat_fingerprint = null ;
    SwitchCompat switchCompat_iris = null ;
    SwitchCompat switchCompat_face = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InitView() ;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on resume so the PIN and pattern summaries pick up changes made in
        // ConfigFidoPinCodeActivity or ConfigFidoPatternActivity; on first start both onCreate and
        // this call run.
        InitView() ;

    }

    private void InitView() {
        // Becomes true once any row is made visible; if it stays false, the no-supported-type text
        // is shown at the end.
        boolean HasSupportedISC = false;
        if (sharedPreferences.getString("fido_use_fingerprint", "N").equals("Y")) {
            // Fingerprint needs the availability flag, API level 23 or higher and a positive
            // device check; if any of these fails, the row is not made visible and this row does
            // not set HasSupportedISC.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintUtils.checkCanUseFingerprint(getBaseContext())) {
                findViewById(R.id.ly_fingerprint).setVisibility(View.VISIBLE);
                switchCompat_fingerprint = (SwitchCompat) findViewById(R.id.config_fido_fingerprint);
                switchCompat_fingerprint.setChecked(sharedPreferences_config.getBoolean("config_fido_fingerprint", false));
                switchCompat_fingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean Checked) {
                        // Turning fingerprint on first resets every stored choice and unchecks the
                        // other biometric switches, then drops the stored pattern and PIN so
                        // neither stays set alongside it.
                        if (Checked) {
                            ClearFidoConfig(AuthUtils.FidoType.FINGERPRINT);
                            PatternLockUtils.clearPattern(ConfigFidoActivity.this, "pref_key_pattern_fido_sha1");
                            PinCodeLockUtils.clearPinCode(ConfigFidoActivity.this, "pref_key_pincode_fido_sha1");
                        }
                        // Written after ClearFidoConfig so the reset does not overwrite this
                        // choice; checking fingerprint, for example, leaves only
                        // config_fido_fingerprint true.
                        sharedPreferences_config.edit().putBoolean("config_fido_fingerprint", Checked).commit();
                        // Rebuilds the screen so the PIN and pattern summaries, whose flags were
                        // just reset, now show off.
                        InitView();
                    }
                });
                HasSupportedISC = true;
            }
        }

        if (sharedPreferences.getString("fido_use_iris", "N").equals("Y")) {
            findViewById(R.id.ly_iris).setVisibility(View.VISIBLE);
            switchCompat_iris = (SwitchCompat) findViewById(R.id.config_fido_iris);
            switchCompat_iris.setChecked(sharedPreferences_config.getBoolean("config_fido_iris", false));
            switchCompat_iris.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean Checked) {
                    // The stored pattern and PIN are not touched here, but their flags were reset,
                    // so the next InitView sees the flags off and clears them.
                    if (Checked) {
                        ClearFidoConfig(AuthUtils.FidoType.IRIS);
                    }
                    sharedPreferences_config.edit().putBoolean("config_fido_iris", Checked).commit();
                }
            });
            HasSupportedISC = true;
        }

        if (sharedPreferences.getString("fido_use_face", "N").equals("Y")) {
            findViewById(R.id.ly_face).setVisibility(View.VISIBLE);
            switchCompat_face = (SwitchCompat) findViewById(R.id.config_fido_face);
            switchCompat_face.setChecked(sharedPreferences_config.getBoolean("config_fido_face", false));
            switchCompat_face.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean Checked) {
                    if (Checked) {
                        ClearFidoConfig(AuthUtils.FidoType.FACE);
                    }
                    sharedPreferences_config.edit().putBoolean("config_fido_face", Checked).commit();
                }
            });
            HasSupportedISC = true;
        }

        if (sharedPreferences.getString("fido_use_pincode", "N").equals("Y")) {
            LinearLayout layoutIpincode = (LinearLayout) findViewById(R.id.ly_pincode);
            layoutIpincode.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.config_pincode_title)).setText( getString( R.string.config_lock_pincode ) ) ;

            TextView textView_on_off = (TextView) findViewById(R.id.config_pincode_summary);
            // Reads as on only when the flag is set and a PIN hash exists; otherwise the flag is
            // forced false and any leftover PIN is removed, so a half-finished setup (switch
            // turned on, PIN screen abandoned) shows as off.
            if( sharedPreferences_config.getBoolean("config_fido_pincode", false) &&
                    PinCodeLockUtils.hasPinCode(this, "pref_key_pincode_fido_sha1" )) {
                textView_on_off.setText( getString( R.string.common_on ) );
            } else {
                textView_on_off.setText( getString( R.string.common_off ) ) ;
                sharedPreferences_config.edit().putBoolean("config_fido_pincode", false ).commit() ;
                PinCodeLockUtils.clearPinCode(this, "pref_key_pincode_fido_sha1");
            }
            // Opens the PIN settings screen; any change made there appears here through onResume
            // calling InitView.
            layoutIpincode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent( ConfigFidoActivity.this, ConfigFidoPinCodeActivity.class ) ;
                    startActivity( intent ) ;
                }
            });
            HasSupportedISC = true;
        }

        if (sharedPreferences.getString("fido_use_pattern", "N").equals("Y")) {
            LinearLayout layoutPattern = (LinearLayout) findViewById(R.id.ly_pattern);
            layoutPattern.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.config_pattern_title)).setText( getString( R.string.config_lock_pattern ) ) ;

            TextView textView_on_off = (TextView) findViewById(R.id.config_pattern_summary);
            // Same consistency rule as the PIN row, applied to the pattern flag and the stored
            // pattern hash.
            if( sharedPreferences_config.getBoolean("config_fido_pattern", false) &&
                    PatternLockUtils.hasPattern(this, "pref_key_pattern_fido_sha1")) {
                textView_on_off.setText( getString( R.string.common_on ) );
            } else {
                textView_on_off.setText( getString( R.string.common_off ) ) ;
                sharedPreferences_config.edit().putBoolean("config_fido_pattern", false ).commit() ;
                PatternLockUtils.clearPattern(this, "pref_key_pattern_fido_sha1");
            }

            layoutPattern.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent( ConfigFidoActivity.this, ConfigFidoPatternActivity.class ) ;
                    startActivity( intent ) ;
                }
            });

            HasSupportedISC = true;
        }

        // Shown only when no method row was made visible above.
        TextView textView_NosuppType = (TextView) findViewById(R.id.txt_nosupptype);
        if( HasSupportedISC == false ) {
            textView_NosuppType.setVisibility(View.VISIBLE) ;
        } else {
            textView_NosuppType.setVisibility(View.GONE ) ;
        }
    }

    /**
     * Sets all five choice flags false in one commit, including the type about to be enabled, then
     * unchecks the biometric switches other than fidoType. Unchecking a checked switch fires its
     * listener, which commits false again. PINCODE and PATTERN uncheck all three biometric
     * switches. Any exception is caught and logged, so the caller's own commit still runs.
     */
    private void ClearFidoConfig( AuthUtils.FidoType fidoType ) {
        try {
            sharedPreferences_config.edit()
                    .putBoolean("config_fido_fingerprint", false )
                    .putBoolean("config_fido_iris", false )
                    .putBoolean("config_fido_face", false )
                    .putBoolean("config_fido_pincode", false )
                    .putBoolean("config_fido_pattern", false )
                    .commit();

            switch( fidoType ) {
                case FINGERPRINT:
                    if (switchCompat_iris != null) switchCompat_iris.setChecked(false) ;
                    if (switchCompat_face != null) switchCompat_face.setChecked(false) ;
                    break ;
                case IRIS:
                    if (switchCompat_fingerprint != null) switchCompat_fingerprint.setChecked(false);
                    if (switchCompat_face != null) switchCompat_face.setChecked(false) ;
                    break ;
                case FACE:
                    if (switchCompat_fingerprint != null) switchCompat_fingerprint.setChecked(false);
                    if (switchCompat_iris != null) switchCompat_iris.setChecked(false) ;
                    break ;
                case PINCODE:
                    if (switchCompat_fingerprint != null) switchCompat_fingerprint.setChecked(false);
                    if (switchCompat_iris != null) switchCompat_iris.setChecked(false) ;
                    if (switchCompat_face != null) switchCompat_face.setChecked(false) ;
                    break ;
                case PATTERN:
                    if (switchCompat_fingerprint != null) switchCompat_fingerprint.setChecked(false);
                    if (switchCompat_iris != null) switchCompat_iris.setChecked(false) ;
                    if (switchCompat_face != null) switchCompat_face.setChecked(false) ;
                    break ;
            }
        }
        catch (Exception e) {
            WriteLog("InitFidoConfig|catch: " + e.toString());
        }
    }

    @Override
    public void onBackPressed() {

        // Gives RESULT_OK when AuthUtils reports a selected type and RESULT_CANCELED when it
        // reports NA; in both cases the launching intent goes back as the result data.
        AuthUtils.FidoType fidoType = AuthUtils.GetFidoType( this ) ;

        WriteLog( "onBackPressed-fidoType: " + fidoType );

        if( fidoType != AuthUtils.FidoType.NA ) {
            setResult(RESULT_OK, getIntent());
            finish() ;

        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish() ;
        }
    }

    @Override
    protected String getToolbarTitle() {
        return( getString( R.string.config_fido ) ) ;
    }

    @Override
    protected int getLayoutResourceId() {
        return( R.layout.activity_config_fido ) ;
    }

    @Override
    protected int getToolbarResourceId() {
        return( R.id.toolbar );
    }
}
