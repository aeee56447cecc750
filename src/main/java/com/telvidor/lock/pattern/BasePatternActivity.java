/*
 * Provides the shared screen for the pattern lock activities. onCreate inflates one layout and
 * stores the title, message, pattern grid and button views in protected fields for subclasses.
 * Subclasses call the post methods after showing feedback, so the drawn pattern and the message
 * text are reset one second later. Each post first removes any pending copy of the same runnable,
 * so repeated calls restart the delay instead of stacking. All delayed work is queued on the
 * pattern view's handler.
 */
package com.telvidor.lock.pattern;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvidor.sing.R;

import me.zhanghai.android.patternlock.PatternView;

public class BasePatternActivity extends AppCompatActivity {

    protected LinearLayout mButtonContainer;

    //Used for displaying a "Yes" "No" or such button to confirm/cancel
    protected Button mLeftButton;
    protected Button mRightButton;

    protected TextView mMessageText;
    protected PatternView mPatternView;

    protected TextView mTitleText;
    protected ImageView mTitleImage;

    /**
     * Max time a pattern is displayed on screen during once set/confirm step round
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which return null until a content view is
        // set.
        setContentView(R.layout.base_pattern_activity);

        mTitleText = (TextView) findViewById(R.id.title);
        mTitleImage = (ImageView) findViewById(R.id.titleview);
        mMessageText = (TextView) findViewById(R.id.pl_message_text);
        mPatternView = (PatternView) findViewById(R.id.pl_pattern);
        mButtonContainer = (LinearLayout) findViewById(R.id.pl_button_container);
        //buttons are not used in BasePatternActivity, this is just a default UI
        mLeftButton = (Button) findViewById(R.id.pl_left_button);
        mRightButton = (Button) findViewById(R.id.pl_right_button);
    }

    protected void removeClearPatternRunnable() {
        // Only pending posts of this exact runnable instance are dropped; a pattern already on
        // screen is left as it is.
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    protected void removeClearTextRunnable() {
        mPatternView.removeCallbacks(clearTextRunnable);
    }


    protected void postClearPatternRunnable() {
        // Removing first makes repeated calls restart the 1000 ms timer, so the grid clears one
        // second after the latest call and not the first.
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    protected void postClearTextRunnable() {
        removeClearTextRunnable();
        mPatternView.postDelayed(clearTextRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    /**
     * Switches the title image and message between pattern-only and pattern-or-fingerprint unlock.
     */
    protected void postUseFingerprint(boolean useFingerprint) {
        if (useFingerprint) {
            mTitleImage.setImageResource(R.drawable.img_fingerprint);
            mMessageText.setText(R.string.pl_draw_patternorfingerprint_to_unlock);
        } else {
            mTitleImage.setImageResource(R.drawable.img_lockpattern);
            mMessageText.setText(R.string.pl_draw_pattern_to_unlock);
        }
    }

    /**
     * Kept as one final instance so the object posted is the same one removeCallbacks looks for; a
     * fresh Runnable per post could not be cancelled.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
        }
    };

    private final Runnable clearTextRunnable = new Runnable() {
        public void run() {
            // Always restores the plain pattern prompt, even when postUseFingerprint had set the
            // pattern-or-fingerprint prompt.
            mMessageText.setText(R.string.pl_draw_pattern_to_unlock);
        }
    };
}
