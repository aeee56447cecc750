/*
 * Saves the PIN handed to onSetPinCode by the inherited set-PIN screen, under a preference key
 * chosen by the "Mode" extra.
 */
package com.telvidor.sing;

import android.os.Bundle;

import com.telvidor.utils.PinCodeLockUtils;

import java.util.ArrayList;

public class PinCodeSetActivity extends com.telvidor.lock.pincode.PinCodeSetActivity {
    private final String TAG = "PinCodeSetActivity";

    private String FROM = "NA";
    private String MODE = "UNLOCK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FROM = getIntent().getStringExtra("From");
        MODE = getIntent().getStringExtra("Mode");
    }

    @Override
    protected void onSetPinCode(ArrayList<Integer> pinCode) {
        // "UNLOCK" and "FIDO" store under separate keys, so the two PINs never overwrite each
        // other; other modes store nothing.
        if(MODE.equals("UNLOCK"))
            PinCodeLockUtils.setPinCode(pinCode, this, "pref_key_pincode_sha1");
        else if(MODE.equals("FIDO"))
            PinCodeLockUtils.setPinCode(pinCode, this, "pref_key_pincode_fido_sha1");
    }
}
