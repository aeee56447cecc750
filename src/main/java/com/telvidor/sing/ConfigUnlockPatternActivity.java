/*
 * Settings screen that turns pattern unlock on or off and opens PatternSetActivity to record or
 * change the pattern. The switch state is kept in sharedPreferences_config under
 * config_ul_pattern. Turning the switch on also turns PIN unlock off and clears the stored PIN.
 * InitView runs in both onCreate and onResume, so the switch and the change row are re-read from
 * preferences whenever the screen comes back. bOpenActivity links a launch of the pattern screen
 * to the timer restart that follows it.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

/**
 * Unlock Pattern Settings
 *
 */
public class ConfigUnlockPatternActivity extends BaseActivity {
    /**
     * True only between launching PatternSetActivity and the next onResume, so TimerStart runs
     * once on return to match the TimerStop made before the launch.
     */
    private boolean bOpenActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bOpenActivity) {
            bOpenActivity = false;
            TimerStart();
        }
        InitView();
    }

    @Override
    public void onBackPressed() {
        /*
         설정은 켰지만 패턴을 등록하지 않았을 경우
         안내 메시지만 표시한다 (이전 엑티비티로 돌아가지 않는다)
         */
        boolean bUnlockPattern = sharedPreferences_config.getBoolean("config_ul_pattern", false);
        // Leaving is blocked while the switch is on but no pattern hash is stored, for example
        // after enabling the switch and backing out of PatternSetActivity without saving.
        if (bUnlockPattern && !PatternLockUtils.hasPattern(getBaseContext(), "pref_key_pattern_sha1")) {
            // 패턴 비설정
            SnackbarShow(getString(R.string.config_lock_pattern_msg_needconfig));
        } else {
            super.onBackPressed();
        }
    }

    private void InitView() {
        LinearLayout lyUnlockPattern = (LinearLayout) findViewById(R.id.ly_pattern);
        lyUnlockPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bOpenActivity = true;
                TimerStop();
                // 잠금 화면 설정 (Change)
                Intent intent = new Intent(ConfigUnlockPatternActivity.this, PatternSetActivity.class);
                intent.putExtra("Mode", "UNLOCK");
                // From=Change marks this as editing an existing pattern, while the switch path
                // below sends From=Setting.
                intent.putExtra("From", "Change");
                startActivity(intent);
            }
        });
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.config_ul_pattern);
        if (sharedPreferences_config.getBoolean("config_ul_pattern", false)) {
            // 패턴 잠금 설정시 자동으로 True 전환
            switchCompat.setChecked(true);
            LayoutOnOffSetting(true); // 메뉴 On True
        } else {
            LayoutOnOffSetting(false); // 메뉴 Off False
        }
        // The listener is attached after the stored state is applied, so restoring a checked
        // switch on first creation does not run it and reopen the pattern screen.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                // commit writes synchronously, so onBackPressed and the next InitView read the new
                // value. Turning on gives config_ul_pattern=true, config_ul_pincode=false, no PIN
                // hash, an enabled row and an open PatternSetActivity.
                sharedPreferences_config.edit().putBoolean("config_ul_pattern", isOn).commit();
                if (isOn) {
                    // 패턴 잠금 설정으로 PIN 설정을 자동으로 False 하고 기존 등록된 값을 삭제한다
                    sharedPreferences_config.edit().putBoolean("config_ul_pincode", !isOn).commit();
                    PinCodeLockUtils.clearPinCode(ConfigUnlockPatternActivity.this, "pref_key_pincode_sha1");
                }

                if (isOn) {
                    LayoutOnOffSetting(isOn); // on TRUE
                    // 잠금 화면 설정
                    bOpenActivity = true;
                    TimerStop();
                    Intent intent = new Intent(ConfigUnlockPatternActivity.this, PatternSetActivity.class);
                    intent.putExtra("Mode", "UNLOCK");
                    intent.putExtra("From", "Setting");
                    startActivity(intent);
                } else {
                    // Turning off also drops the stored pattern, so enabling the switch again
                    // requires a new one.
                    LayoutOnOffSetting(isOn); // on FALSE
                    // 설정 끌때는 기존에 등록된 패턴을 지운다
                    PatternLockUtils.clearPattern(getBaseContext(), "pref_key_pattern_sha1");
                }
            }
        });
    }

    private void LayoutOnOffSetting(boolean isOn) {
        LinearLayout lyUnlockPattern = (LinearLayout) findViewById(R.id.ly_pattern);
        TextView tv_changePattern = (TextView) findViewById(R.id.txt_change);

        // A disabled row no longer fires its click listener, and the label switches between two
        // colour resources to match the switch.
        if (isOn) { lyUnlockPattern.setEnabled(true);
            tv_changePattern.setTextColor(getResources().getColor(R.color.colorTextBlack));
        } else { lyUnlockPattern.setEnabled(false);
            tv_changePattern.setTextColor(getResources().getColor(R.color.colorBackgroundConfig));
        }
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.config_lock_pattern);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_config_unlock_pattern;
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }
}
