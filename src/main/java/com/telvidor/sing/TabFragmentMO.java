/*
 * Logs creation, then returns Fragment's default onCreateView result, which with the no-argument
 * constructor is null, so this fragment supplies no view of its own.
 */
package com.telvidor.sing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telvidor.utils.MOUtils;

public class TabFragmentMO extends Fragment{
    private static final String TAG = "TabFragmentMO";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
