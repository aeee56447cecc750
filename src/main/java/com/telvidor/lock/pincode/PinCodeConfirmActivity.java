/*
 * Shows the base pincode layout unchanged; no keypad or code listeners are attached here.
 */
package com.telvidor.lock.pincode;

import android.os.Bundle;

/**
 * Displays a screen for confirming the users's pincodeview
 */
public class PinCodeConfirmActivity extends BasePinCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
