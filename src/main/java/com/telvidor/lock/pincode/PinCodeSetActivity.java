/*
 * Lets the user choose a pincode by entering it twice. Each keypad view forwards its key through
 * onCodeChange to the PinRoundView. When that view reports a finished code through onCodeDetected,
 * the current Stage decides what to do: Input stores a copy, and Confirm or ConfirmWrong compare
 * against that copy. updateStage is the only place mStage changes, and it sets the message, input
 * enablement and round view state; reaching ConfirmCorrect hands the code to onSetPinCode and
 * finishes with RESULT_OK. Saving or restoring state restarts entry from the beginning.
 */
package com.telvidor.lock.pincode;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import com.telvidor.sing.R;

/**
 * Renders a PinCodeView or similar for users to set pattern code
 * It can be launched for a result to see if the user confirmed their code
 */

public class PinCodeSetActivity extends BasePinCodeActivity implements PinIntKeypadView.PinIntKeypadViewClickListener, PinRoundView.PinCodeListener {

    private static final String KEY_STAGE = "stage_n";
    private static final String KEY_PIN = "pin";

    /**
     * Reached only from updateStage's ConfirmCorrect branch, after onSetPinCode has received the
     * code.
     */
    protected void onConfirmed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Called with the confirmed pincode before the activity finishes
     */
    protected void onSetPinCode(ArrayList<Integer> pinCode) {
        //children can override this method to handle set pincode
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPinIntKeypadView_1.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_2.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_3.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_4.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_5.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_6.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_7.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_8.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_9.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_0.setPinIntKeypadViewClickListener(this);
        mPinIntKeypadView_back.setPinIntKeypadViewClickListener(this);
        mPinRoundView.setPinCodeListener(this);

        // A fresh start begins at Input. A restored activity goes through InitInput, which also
        // ends at Input but additionally queues a delayed clear.
        if (savedInstanceState == null) {
            updateStage(Stage.Input);
        } else {
            updateStage(PinCodeSetActivity.Stage.InitInput);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Resets to the first entry before state is saved, so a half-finished set-and-confirm is
        // discarded rather than kept.
        updateStage(PinCodeSetActivity.Stage.InitInput);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onKeypadClick(int key) {
        // Digit keys and the back key all take this path, so the round view sees every key press.
        onCodeChange(key);
    }

    @Override
    public void onCodeChange(int key) {
        mPinRoundView.notifyPinCodeChange(key);
    }

    @Override
    public void onCodeDetected(ArrayList<Integer> pin) {
        switch (mStage) {
            case InitInput:
                pin.clear();
                updateStage(PinCodeSetActivity.Stage.Input);
                break;

            case Input:
                // Stores a copy, so the first code stays intact even if the passed list is cleared
                // or reused afterwards.
                mPinCode = new ArrayList<>(pin);
                updateStage(PinCodeSetActivity.Stage.Confirm);
                break;

            case Confirm:
            case ConfirmWrong: {
                // ArrayList.equals compares element by element in order: stored [1,2,3,4] matches
                // only [1,2,3,4], not [4,3,2,1] or [1,2,3].
                if (pin.equals(mPinCode)) {
                    updateStage(PinCodeSetActivity.Stage.ConfirmCorrect);
                } else {
                    // ConfirmWrong is handled like Confirm, so the user can keep retrying against
                    // the same first code.
                    updateStage(PinCodeSetActivity.Stage.ConfirmWrong);
                }
            }
            break;
            default:
                // Only ConfirmCorrect ends up here, a stage whose input is disabled.
                throw new IllegalStateException("Unexpected stage " + mStage + " when "
                        + "entering the pincode.");
        }
    }

    /**
     * Keep track internally of where the user is in choosing a sequence pattern.
     */
    private enum Stage {

        InitInput(R.string.pl_input_pin, true),

        Input(R.string.pl_input_pin, true),

        Confirm(R.string.pl_confirm_input, true),

        ConfirmWrong(R.string.pl_wrong_input, true),

        ConfirmCorrect(R.string.pl_input_confirmed, false);

        /**
         * Each stage pairs the message string id with whether PinRoundView accepts input; only
         * ConfirmCorrect turns input off.
         */
        Stage(int headerMessage, boolean pinEnabled) {
            this.messageId = headerMessage;
            this.pinEnabled = pinEnabled;
        }

        public final int messageId;
        public final boolean pinEnabled;
    }

    /**
     * Null until onCreate's first updateStage call, so that first call always counts as a stage
     * change and is announced.
     */
    private Stage mStage;
    /**
     * Holds the first entry from Input until confirmation; null before the first code is detected.
     */
    private ArrayList<Integer> mPinCode;

    private void updateStage(PinCodeSetActivity.Stage stage) {

        final Stage previousStage = mStage;
        mStage = stage;

        // message and input state follow the stage
        mMessageText.setText(mStage.messageId);
        // Set from the requested stage before the switch below, which may swap InitInput for Input
        // afterwards; both allow input.
        mPinRoundView.setInputEnabled(mStage.pinEnabled);

        // different state on pattern view
        switch (mStage) {
            case InitInput:
                mPinRoundView.clearPinCode();
                // Besides clearing now, another clear is queued 500 ms later.
                postClearPinCodeRunnable();
                // InitInput is transient: it becomes Input at once. The message already set uses
                // the same string, and the announcement check below compares against Input.
                mStage = PinCodeSetActivity.Stage.Input;
                break;

            case Input:
                mPinRoundView.clearPinCode();
                break;

            case Confirm:
                mPinRoundView.clearPinCode();
                break;

            case ConfirmWrong: {
                // Marks the round view Wrong and empties it for another try.
                mPinRoundView.setDisplayMode(PinRoundView.DisplayMode.Wrong);
                mPinRoundView.clearPinCode();
            }
            break;
            case ConfirmCorrect:
                // The hook gets the code before onConfirmed finishes the activity.
                onSetPinCode(mPinCode);
                onConfirmed();
                break;
        }

        // If the stage changed, announce the header for accessibility. This
        // is a no-op when accessibility is disabled.
        if (previousStage != mStage) {
            ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());
        }
    }
}
