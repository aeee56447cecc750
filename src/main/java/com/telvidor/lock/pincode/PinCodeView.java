/*
 * A RelativeLayout that inflates the activity_pincodeview layout and adds its root as its only
 * child, so the keypad and entry display can sit inside another layout. The one- and two-argument
 * constructors chain to the three-argument one, with PinCodeViewStyle as the default style
 * attribute.
 */
package com.telvidor.lock.pincode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvidor.sing.R;

/**
 * Displays a PinCodeView that allows the user to enter a pincode.
 */

public class PinCodeView extends RelativeLayout {
    private Context mContext;

    public PinCodeView(Context context) {
        this(context, null);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.PinCodeViewStyle);
    }

    public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot false makes the root's layout params resolve against this view without
        // attaching it; addView below then attaches it exactly once.
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.activity_pincodeview, this, false);
        addView(linearLayout);
    }
}
