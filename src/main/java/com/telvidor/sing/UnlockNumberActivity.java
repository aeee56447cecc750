/*
 * Logs creation under its runtime simple class name and sets no content view, so it shows no
 * layout of its own.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.os.Bundle;

import com.telvidor.utils.MOUtils;

public class UnlockNumberActivity extends Activity {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }
}
