/*
 * Saves the pattern handed to onSetPattern by the inherited set-pattern screen, under a preference
 * key chosen by the "Mode" extra.
 */
package com.telvidor.sing;

import android.os.Bundle;

import me.zhanghai.android.patternlock.PatternView;
import com.telvidor.utils.PatternLockUtils;

import java.util.List;

public class PatternSetActivity extends com.telvidor.lock.pattern.PatternSetActivity {
    private final String TAG = "PatternSetActivity";
    private String FROM = "NA";
    private String MODE = "UNLOCK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FROM = getIntent().getStringExtra("From");
        MODE = getIntent().getStringExtra("Mode");
    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        // "UNLOCK" and "FIDO" use separate keys, so each mode keeps its own pattern; any other
        // mode saves nothing.
        if(MODE.equals("UNLOCK"))
            PatternLockUtils.setPattern(pattern, this, "pref_key_pattern_sha1");
        else if(MODE.equals("FIDO"))
            PatternLockUtils.setPattern(pattern, this, "pref_key_pattern_fido_sha1");
    }
}
