/*
 * Shared base for the pincode screens. onCreate inflates the pincode layout and looks up the title
 * views, message text, ten digit keys, back key and the PinRoundView that shows the entered
 * digits. The key fields are package-private so subclasses in this package can attach listeners.
 * As in the pattern base, the entered code and the message text can be cleared after a delay, here
 * 500 ms, with callbacks queued on the PinRoundView. Posting again removes the earlier copy first,
 * so the delay restarts.
 */
package com.telvidor.lock.pincode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvidor.sing.R;

public class BasePinCodeActivity extends AppCompatActivity {

    protected ImageView mTitleImage;

    protected TextView mTitleText;

    /**
     * Package-private so subclasses such as PinCodeSetActivity can register their click listener
     * on each key.
     */
    PinIntKeypadView mPinIntKeypadView_0;

    PinIntKeypadView mPinIntKeypadView_1;

    PinIntKeypadView mPinIntKeypadView_2;

    PinIntKeypadView mPinIntKeypadView_3;

    PinIntKeypadView mPinIntKeypadView_4;

    PinIntKeypadView mPinIntKeypadView_5;

    PinIntKeypadView mPinIntKeypadView_6;

    PinIntKeypadView mPinIntKeypadView_7;

    PinIntKeypadView mPinIntKeypadView_8;

    PinIntKeypadView mPinIntKeypadView_9;

    PinIntKeypadView mPinIntKeypadView_back;

    PinRoundView mPinRoundView;

    protected TextView mMessageText;

    /**
     * Max time a pincode is displayed on screen during once set/confirm step round
     */
    private static final int CLEAR_PINCODE_DELAY_MILLI = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the lookups below; without a content view they return null.
        setContentView(R.layout.activity_pincodeview);

        mTitleText = (TextView) findViewById(R.id.title);
        mTitleImage = (ImageView) findViewById(R.id.titleview);
        mMessageText = (TextView) findViewById(R.id.pl_message_text);
        mPinIntKeypadView_1 = (PinIntKeypadView) findViewById(R.id.key_num1);
        mPinIntKeypadView_2 = (PinIntKeypadView) findViewById(R.id.key_num2);
        mPinIntKeypadView_3 = (PinIntKeypadView) findViewById(R.id.key_num3);
        mPinIntKeypadView_4 = (PinIntKeypadView) findViewById(R.id.key_num4);
        mPinIntKeypadView_5 = (PinIntKeypadView) findViewById(R.id.key_num5);
        mPinIntKeypadView_6 = (PinIntKeypadView) findViewById(R.id.key_num6);
        mPinIntKeypadView_7 = (PinIntKeypadView) findViewById(R.id.key_num7);
        mPinIntKeypadView_8 = (PinIntKeypadView) findViewById(R.id.key_num8);
        mPinIntKeypadView_9 = (PinIntKeypadView) findViewById(R.id.key_num9);
        mPinIntKeypadView_0 = (PinIntKeypadView) findViewById(R.id.key_num0);
        mPinIntKeypadView_back = (PinIntKeypadView) findViewById(R.id.key_back);
        mPinRoundView = (PinRoundView)findViewById(R.id.key_input);

    }

    protected void removeClearPinCodeRunnable() {
        // Removes only this runnable instance; the digits already entered stay.
        mPinRoundView.removeCallbacks(clearPinCodeRunnable);
    }

    protected void removeClearTextRunnable() {
        mPinRoundView.removeCallbacks(clearTextRunnable);
    }

    protected void postClearPinCodeRunnable() {
        // Removing first restarts the 500 ms wait, so the clear follows the most recent call.
        removeClearPinCodeRunnable();
        mPinRoundView.postDelayed(clearPinCodeRunnable, CLEAR_PINCODE_DELAY_MILLI);
    }

    protected void postClearTextRunnable() {
        removeClearTextRunnable();
        mPinRoundView.postDelayed(clearTextRunnable, CLEAR_PINCODE_DELAY_MILLI);
    }

    /**
     * Switches the title image and message between pincode-only and pincode-or-fingerprint unlock.
     */
    protected void postUseFingerprint(boolean useFingerprint) {
        if (useFingerprint) {
            mTitleImage.setImageResource(R.drawable.img_fingerprint);
            mMessageText.setText(R.string.pl_input_pincodeorfingerprint_to_unlock);
        } else {
            mTitleImage.setImageResource(R.drawable.img_lockpincode);
            mMessageText.setText(R.string.pl_input_pincode_to_unlock);
        }
    }

    private final Runnable clearPinCodeRunnable = new Runnable() {
        public void run() {
            // Runs on the round view's handler once the delay has passed.
            mPinRoundView.clearPinCode();
        }
    };

    private final Runnable clearTextRunnable = new Runnable() {
        public void run() {
            // Always restores the pincode-only prompt, even when postUseFingerprint had shown the
            // fingerprint variant.
            mMessageText.setText(R.string.pl_input_pincode_to_unlock);
        }
    };
}
