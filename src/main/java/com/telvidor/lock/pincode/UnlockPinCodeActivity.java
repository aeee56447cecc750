/*
 * Wires the eleven inherited keypad keys and the PIN dot view into one unlock flow. A key press
 * arrives in onKeypadClick, goes through onCodeChange and ends in notifyPinCodeChange on the dot
 * view. When the view reports a full entry, onCodeDetected checks it. A match finishes the
 * activity with RESULT_OK. A mismatch shows an error, puts the view in Wrong mode and schedules
 * the entry and the message to be cleared. The protected hooks let subclasses decide correctness
 * and react to outcomes.
 */
package com.telvidor.lock.pincode;

import android.os.Bundle;

import java.util.ArrayList;

import com.telvidor.sing.R;

public class UnlockPinCodeActivity extends BasePinCodeActivity implements PinIntKeypadView.PinIntKeypadViewClickListener, PinRoundView.PinCodeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keypad, dot view and message fields used below are inherited and must be non-null
        // once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // set keypad listeners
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

        // call our self for del click ( back )
        mPinIntKeypadView_back.setPinIntKeypadViewClickListener(this);

        // set pinCodeView listener ( real pin code view )
        mPinRoundView.setPinCodeListener(this);

        mMessageText.setText(R.string.pl_input_pin_to_unlock);

        // Reads the prompt aloud for screen reader users as the screen opens.
        ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ------------------------------------------------------------------------------------
    //    PinIntKeypadViewClickListener
    // ------------------------------------------------------------------------------------

    @Override
    public void onKeypadClick(int keypadNumber) {
        // Key presses and code changes share one path, so the back key's -1 becomes a delete in
        // the dot view.
        onCodeChange(keypadNumber);
    }

    // ------------------------------------------------------------------------------------
    //    PinCodeListener
    // ------------------------------------------------------------------------------------

    @Override
    public void onCodeChange(int number) {
        mPinRoundView.notifyPinCodeChange(number);
    }

    @Override
    public void onCodeDetected(ArrayList<Integer> pin) {
        if (isPinCodeCorrect(pin)) {
            // Finishes with RESULT_OK so the caller knows the unlock succeeded.
            onConfirmed();
        } else {
            mMessageText.setText(R.string.pl_wrong_pincode_confirm);
            // Wrong mode stops the dot view from reporting the same entry again until it is
            // cleared.
            mPinRoundView.setDisplayMode(PinRoundView.DisplayMode.Wrong);
            // clear the entered pin and the message
            postClearPinCodeRunnable();
            postClearTextRunnable();
            ViewAccessibilityCompat.announceForAccessibility(mMessageText, mMessageText.getText());

            // Runs after the feedback is set up, so an override sees the error state already
            // shown.
            onWrongPinCode();
        }
    }

    protected void onConfirmed() {
        setResult(RESULT_OK);
        finish();
    }

    protected void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected boolean isPinCodeCorrect(ArrayList<Integer> pin) {
        return true;
    }

    protected void onWrongPinCode() {

    }


}
