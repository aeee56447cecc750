/*
 * Lets the user turn the PIN unlock choice on or off and set or change the PIN through
 * PinCodeSetActivity. The switch writes config_fido_pincode to sharedPreferences_config. Turning
 * it on also records PINCODE through AuthUtils and removes any stored pattern. bOpenActivity ties
 * each launch of PinCodeSetActivity to the next onResume, so the inherited timer is stopped while
 * that screen is open and restarted on return. InitView then rebuilds the screen from the saved
 * flag.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

public class ConfigFidoPinCodeActivity extends BaseActivity {

    /**
     * Set just before PinCodeSetActivity starts; onResume uses it to restart the timer only after
     * returning from that screen.
     */
    private boolean bOpenActivity = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        InitView() ;
    }

    @Override
    protected void onResume() {
        super.onResume();


        if( bOpenActivity ) {
            bOpenActivity = false ;
            TimerStart() ;
        }

        InitView() ;
    }

    @Override
    public void onBackPressed() {
        // Back is refused while the flag is on but no PIN hash is stored, for example after
        // turning the switch on and leaving PinCodeSetActivity without saving; the user must set a
        // PIN or turn the switch off.
        if( sharedPreferences_config.getBoolean("config_fido_pincode", false ) &&
                PinCodeLockUtils.hasPinCode(getBaseContext(), "pref_key_pincode_fido_sha1" ) == false ) {
            SnackbarShow(getString(R.string.config_lock_pincode_msg_needconfig)) ;
        } else {
            super.onBackPressed();
        }
    }

    private void InitView() {

        LinearLayout layout = (LinearLayout) findViewById( R.id.ly_pincode);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bOpenActivity = true ;
                TimerStop();
                Intent intent = new Intent( ConfigFidoPinCodeActivity.this, PinCodeSetActivity.class ) ;
                intent.putExtra("Mode", "FIDO" );
                // The row sends From=Change, while turning the switch on sends From=Setting.
                intent.putExtra("From", "Change" );
                startActivity( intent ) ;
            }
        });

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.config_fido_pincode);

        // The switch is changed only when the flag is true; with the flag false only the row is
        // disabled.
        if( sharedPreferences_config.getBoolean( "config_fido_pincode", false ) ) {
            switchCompat.setChecked(true);

            LayoutOnOffSetting( true ) ;

        } else {
            LayoutOnOffSetting( false ) ;
        }

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean Checked) {

                // The flag is committed before any PIN exists, which is why onBackPressed also
                // checks for a stored hash.
                sharedPreferences_config.edit().putBoolean( "config_fido_pincode", Checked ).commit();

                if ( Checked ) {
                    AuthUtils.SetFidoType(ConfigFidoPinCodeActivity.this, AuthUtils.FidoType.PINCODE);
                    PatternLockUtils.clearPattern(ConfigFidoPinCodeActivity.this, "pref_key_pattern_fido_sha1");
                }

                if( Checked ) {
                    LayoutOnOffSetting( true ) ;

                    bOpenActivity = true ;
                    TimerStop();
                    Intent intent = new Intent( ConfigFidoPinCodeActivity.this, PinCodeSetActivity.class ) ;
                    intent.putExtra("Mode", "FIDO" );
                    intent.putExtra("From", "Setting" );
                    startActivity( intent ) ;
                } else {

                    LayoutOnOffSetting( false ) ;

                    // Turning the switch off removes the stored PIN, so the flag and the hash
                    // agree.
                    PinCodeLockUtils.clearPinCode(getBaseContext(), "pref_key_pincode_fido_sha1");
                }
            }
        });
    }

    /**
     * Disabling the row stops its click listener from firing on taps, and the colour of the change
     * label follows the same state.
     */
    private void LayoutOnOffSetting( boolean onoff ) {
        LinearLayout layout_pincode = (LinearLayout) findViewById( R.id.ly_pincode);
        TextView textView_change = (TextView) findViewById(R.id.txt_change);
        if( onoff ) {
            layout_pincode.setEnabled( true );
            textView_change.setTextColor(getResources().getColor(R.color.colorTextBlack));
        } else {
            layout_pincode.setEnabled( false );
            textView_change.setTextColor(getResources().getColor(R.color.colorBackgroundBase));
        }
    }

    @Override
    protected String getToolbarTitle() {
        return( getString( R.string.config_fido_pincode ) ) ;
    }

    @Override
    protected int getLayoutResourceId() {
        return( R.layout.activity_config_fido_pincode ) ;
    }

    @Override
    protected int getToolbarResourceId() {
        return( R.id.toolbar );
    }
}
