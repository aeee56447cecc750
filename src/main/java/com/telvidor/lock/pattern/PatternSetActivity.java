/*
 * Drives a two-pass pattern setup screen as a small state machine. Every transition goes through
 * updateStage, which uses the Stage constants to set the message, both buttons and whether the
 * inherited PatternView accepts input. onPatternDetected and the two button listeners choose the
 * next stage. The first valid drawing is copied into mPattern, and the confirm pass must equal it
 * before onSetPattern and onConfirmed run.
 */
package com.telvidor.lock.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.telvidor.sing.R;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Lets the user draw a new pattern and draw it again to confirm it.
 * It can be launched for a result to see if the user set a pattern
 */
public class PatternSetActivity extends BasePatternActivity implements PatternView.OnPatternListener {

    private static final int MIN_PATTERN_SIZE = 4;

    /**
     * Reached only from ConfirmCorrect, after onSetPattern, so RESULT_OK means a confirmed pattern
     * was handed over first.
     */
    protected void onConfirmed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Called with the confirmed pattern before the activity finishes
     */
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        //children can override this method to handle set pattern
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPatternView.setOnPatternListener(this);
        mButtonContainer.setVisibility(View.VISIBLE);

        // left: Cancel or Redraw
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // leftRedraw is true only in DrawTooShort and DrawValid. There the left button
                // drops the first drawing and restarts; in every other stage it cancels, including
                // during the confirm pass.
                if (mStage.leftRedraw) {
                    updateStage(Stage.Draw);
                } else {
                    onCancel();
                }
            }
        });

        // right: Continue or Confirm
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStage == Stage.DrawValid) {
                    updateStage(Stage.Confirm);
                } else if (mStage == Stage.ConfirmCorrect) {
                    onSetPattern(mPattern);
                    onConfirmed();
                }
            }
        });

        // Starting at Draw clears the view and sets the first message. mStage stays null until
        // this call.
        updateStage(Stage.Draw);
    }

    @Override
    public void onPatternStart() {
        // A new stroke cancels any pending clear from a failed attempt and leaves the Wrong
        // display mode.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        switch (mStage) {
            case Draw:
            case DrawTooShort:
                // Example: a 3-cell drawing stays in DrawTooShort with input still on, while a
                // drawing of 4 or more cells moves to DrawValid.
                if (pattern.size() < MIN_PATTERN_SIZE) {
                    updateStage(Stage.DrawTooShort);
                } else {
                    // Stored as its own list, separate from the list object the view passes in.
                    mPattern = new ArrayList<>(pattern);
                    updateStage(Stage.DrawValid);
                }
                break;

            case Confirm:
            case ConfirmWrong:
                // List equality compares cells in order, so the same cells drawn in another
                // sequence count as wrong.
                if (pattern.equals(mPattern)) {
                    updateStage(Stage.ConfirmCorrect);
                } else {
                    updateStage(Stage.ConfirmWrong);
                }
                break;

            // DrawValid and ConfirmCorrect turn patternEnabled off, so this branch is reached only
            // if a pattern is detected while input is disabled.
            default:
                throw new IllegalStateException("Unexpected stage " + mStage + " when "
                        + "entering the pattern.");
        }
    }

    /**
     * Keep track internally of where the user is in choosing a pattern.
     */
    private enum Stage {

        Draw(R.string.pl_draw_pattern, false, R.string.pl_continue, false, true),

        DrawTooShort(R.string.pl_pattern_too_short, true, R.string.pl_continue, false, true),

        DrawValid(R.string.pl_pattern_recorded, true, R.string.pl_continue, true, false),

        Confirm(R.string.pl_confirm_pattern, false, R.string.pl_confirm, false, true),

        ConfirmWrong(R.string.pl_wrong_pattern, false, R.string.pl_confirm, false, true),

        ConfirmCorrect(R.string.pl_pattern_confirmed, false, R.string.pl_confirm, true, false);

        /**
         * messageId is the header text and leftRedraw swaps Cancel for Redraw. rightTextId and
         * rightEnabled set up the right button, and patternEnabled decides whether the grid
         * accepts drawing.
         */
        Stage(int messageId, boolean leftRedraw, int rightTextId, boolean rightEnabled, boolean patternEnabled) {
            this.messageId = messageId;
            this.leftRedraw = leftRedraw;
            this.rightTextId = rightTextId;
            this.rightEnabled = rightEnabled;
            this.patternEnabled = patternEnabled;
        }

        public final int messageId;
        public final boolean leftRedraw;
        public final int rightTextId;
        public final boolean rightEnabled;
        public final boolean patternEnabled;
    }

    private Stage mStage;
    private List<PatternView.Cell> mPattern;

    private void updateStage(Stage stage) {

        final Stage previousStage = mStage;
        mStage = stage;

        // message, buttons and input state follow the stage
        if (mStage == Stage.DrawTooShort) {
            // This message takes the minimum as a format argument, which is filled in here as 4.
            mMessageText.setText(getString(mStage.messageId, MIN_PATTERN_SIZE));
        } else {
            mMessageText.setText(mStage.messageId);
        }
        mLeftButton.setText(mStage.leftRedraw ? R.string.pl_redraw : R.string.pl_cancel);
        mRightButton.setText(mStage.rightTextId);
        mRightButton.setEnabled(mStage.rightEnabled);
        mPatternView.setInputEnabled(mStage.patternEnabled);

        // different state on pattern view
        switch (mStage) {
            case Draw:
            case Confirm:
                // Draw and Confirm start from an empty grid. Any pending clear is cancelled so it
                // cannot wipe the next stroke.
                removeClearPatternRunnable();
                mPatternView.clearPattern();
                break;

            case DrawTooShort:
            case ConfirmWrong:
                // Failed stages show the drawing in Wrong mode and post the clear runnable.
                // onPatternStart cancels it if the user begins drawing first.
                mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;

            // A valid drawing stays on screen with input disabled until the right button is
            // pressed.
            case DrawValid:
            case ConfirmCorrect:
                break;
        }

        // If the stage changed, announce the header for accessibility. This
        // is a no-op when accessibility is disabled.
        if (previousStage != mStage) {
            ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());
        }
    }
}
