/*
 * Unlock screen built on BasePatternActivity. It hides the button row, listens to the pattern view
 * and reports the outcome as the activity result. A finished pattern goes to isPatternCorrect: on
 * success onConfirmed sets RESULT_OK and finishes; otherwise the wrong message and Wrong display
 * are shown, delayed clears are queued and onWrongPattern counts the failure. The failure count
 * survives recreation through the saved instance bundle. isPatternCorrect and isStealthModeEnabled
 * are protected hooks; as written, every pattern is accepted and stealth mode is off.
 */
package com.telvidor.lock.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import com.telvidor.sing.R;

import me.zhanghai.android.patternlock.PatternView;

/**
 * This is the screen that will eventually be shown to users to unlock
 */
public class UnlockPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {

    /**
     * Number of wrong patterns in this activity; zero on a fresh start and read back from the
     * bundle after recreation.
     */
    protected int mNumFailedAttempts;

    private static final String KEY_NUM_FAILED_ATTEMPTS = "num_failed_attempts";

    /*
     * This can only be uses as a result code if it does not clobber
     * Activity.RESULT_OK nor Activity.RESULT_Cancel
     */
    public static final int RESULT_FORGOT_PASSWORD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 重置UI
        mButtonContainer.setVisibility(View.GONE);
        mMessageText.setText(R.string.pl_draw_pattern_to_unlock);
        // The stealth setting comes from the overridable hook, and it is applied before any
        // pattern can be drawn.
        mPatternView.setInStealthMode(isStealthModeEnabled());
        mPatternView.setOnPatternListener(this);

        //reset the visibility of buttons to hidden incase subclass enabled it
        mLeftButton.setVisibility(View.INVISIBLE);
        mLeftButton.setText(R.string.pl_cancel);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        mRightButton.setVisibility(View.INVISIBLE);
        mRightButton.setText(R.string.pl_forgot_pattern);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPassword();
            }
        });

        // Announces the initial prompt so screen reader users hear it when the screen opens.
        ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());

        if (savedInstanceState == null) {
            mNumFailedAttempts = 0;
        } else {
            // Bundle.getInt yields 0 if the key is missing.
            mNumFailedAttempts = savedInstanceState.getInt(KEY_NUM_FAILED_ATTEMPTS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(KEY_NUM_FAILED_ATTEMPTS, mNumFailedAttempts);
    }

    @Override
    public void onPatternStart() {
        // A new stroke cancels a pending clear, so a pattern still being drawn is not wiped when
        // the earlier timer fires.
        removeClearPatternRunnable();
        // Resets the Wrong colouring that a failed attempt may have left.
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (isPatternCorrect(pattern)) {
            onConfirmed();
        } else {
            // show message
            mMessageText.setText(R.string.pl_wrong_pattern_confirm);
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            // Both resets fire 1000 ms later: the grid empties and the message goes back to the
            // draw prompt.
            postClearPatternRunnable();
            postClearTextRunnable();
            ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());
            // Called after the feedback is shown, so an override sees the wrong-pattern message
            // already in place.
            onWrongPattern();
        }
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternCleared() {
        // The grid is already empty, so a queued clear has nothing left to do.
        removeClearPatternRunnable();
    }

    /**
     * Called when the user correctly enters a pattern. By default, this sets
     * the result to RESULT_OK and finishes the activity.
     */
    protected void onConfirmed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Called when a pattern is wrong.
     */
    protected void onWrongPattern() {
        mNumFailedAttempts++;
    }

    protected void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void onForgotPassword() {
        setResult(RESULT_FORGOT_PASSWORD);
        finish();
    }

    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        return true;
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

}
