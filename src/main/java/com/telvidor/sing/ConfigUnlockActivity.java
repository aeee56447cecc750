/*
 * Lock settings screen. PIN and pattern rows show on or off from preferences and open their setup
 * screens with Mode set to UNLOCK. On Android 6.0 or later a fingerprint switch appears when
 * FingerprintUtils reports it usable. InitView runs on each create and resume, so the labels pick
 * up changes made in those setup screens. Back navigation is allowed only once a PIN or pattern is
 * enabled; it then makes sure a TabActivity is in the application's activity list, starting one if
 * none is, before finishing.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvidor.utils.FingerprintUtils;

public class ConfigUnlockActivity extends BaseActivity {
    TextView title = null;
    TextView summary = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitView();
    }

    private void InitView() {
        title = (TextView)findViewById(R.id.config_pincode_title);
        title.setText(getString(R.string.config_lock_pincode));
        summary = (TextView)findViewById(R.id.config_pincode_summary);
        // The label only reflects config_ul_pincode; this screen never writes that key.
        if(sharedPreferences_config.getBoolean("config_ul_pincode", false))
            summary.setText(getString(R.string.common_on));
        else
            summary.setText(getString(R.string.common_off));
        findViewById(R.id.ly_pincode).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(ConfigUnlockActivity.this, ConfigUnlockPinCodeActivity.class);
                // The extra travels with the intent to the setup screen; the pattern row below
                // passes the same value.
                intent.putExtra("Mode", "UNLOCK");
                startActivity(intent);
                return;
            }
        });

        title = (TextView)findViewById(R.id.config_pattern_title);
        title.setText(getString(R.string.config_lock_pattern));
        summary = (TextView)findViewById(R.id.config_pattern_summary);
        if(sharedPreferences_config.getBoolean("config_ul_pattern", false))
            summary.setText(getString(R.string.common_on));
        else
            summary.setText(getString(R.string.common_off));
        findViewById(R.id.ly_pattern).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(ConfigUnlockActivity.this, ConfigUnlockPatternActivity.class);
                intent.putExtra("Mode", "UNLOCK");
                startActivity(intent);
                return;
            }
        });

        // 지문사용옵션 SDK 23버전 이상에서만 보이도록 설정
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // 안드로이드 지문모듈에서 지문사용여부 결과에 따라 레이아웃 표시 처리
            if(FingerprintUtils.checkCanUseFingerprint(getBaseContext())){
                // Shown only when both the SDK check and the fingerprint check pass; otherwise
                // this code leaves the layout's visibility unchanged.
                findViewById(R.id.layout_fingerprint).setVisibility(View.VISIBLE);
                SwitchCompat fingerprint = (SwitchCompat) findViewById(R.id.config_ul_fingerprint);
                // Only a stored true is applied; when the key is false the switch keeps its
                // current state, and because the listener writes every change, the two normally
                // match.
                if (sharedPreferences_config.getBoolean("config_ul_fingerprint", false))
                    fingerprint.setChecked(true);

                // 스위치 버튼 클릭 이벤트 처리
                fingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // P:지문 잠금해제 설정  V:버튼값
                        sharedPreferences_config.edit().putBoolean("config_ul_fingerprint", b).commit();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        WriteLog("onBackPressed");
        boolean tabfound = false;
        // With neither lock enabled, back is refused and only the snackbar shows, so the user
        // cannot leave this screen by back until a PIN or pattern is set.
        if(sharedPreferences_config.getBoolean("config_ul_pattern",false) || sharedPreferences_config.getBoolean("config_ul_pincode",false)) {
            // Scans the shared activity list held by BaseApplication for a running TabActivity.
            for (int i = 0; i < BaseApplication.getInstance().activities.size(); i++) {
                WriteLog("onBackPressed> "+BaseApplication.getInstance().activities.get(i).getClass().getName());
                String runclass = BaseApplication.getInstance().activities.get(i).getClass().getName();
                // This is a case-insensitive substring match. "com.telvidor.sing.TabActivity"
                // matches, and so would any class name containing "tabactivity".
                if (runclass.toLowerCase().indexOf(TabActivity.class.getSimpleName().toLowerCase()) > -1) {
                    tabfound = true;
                    break;
                }
            }
            // Starting TabActivity before super.onBackPressed finishes this screen means back
            // lands on the tab screen when none was open.
            if(tabfound==false)
                startActivity(new Intent(this, TabActivity.class));
            super.onBackPressed();
        }
        else{
            SnackbarShow(getString(R.string.config_lock_msg_needconfig));
        }
    }

    /**
     * BaseActivity hooks giving the toolbar title, layout and toolbar id for this screen.
     */
    @Override protected String getToolbarTitle() { return getString(R.string.config_lock_title); }
    @Override protected int getLayoutResourceId() { return R.layout.activity_config_unlock; }
    @Override protected int getToolbarResourceId() { return R.id.toolbar; }
}
