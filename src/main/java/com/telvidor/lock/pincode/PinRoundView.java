/*
 * Shows entry progress as a row of mLength dots and keeps the digits entered so far. Digits come
 * in through notifyPinCodeChange, where -1 removes the last digit, and every accepted change calls
 * invalidate. onDraw fills one dot for each digit entered. When the list is full and the display
 * mode is not Wrong, it also hands the list to onCodeDetected, at most once, guarded by
 * mCodeDetected. clearPinCode empties the list and resets the flag and the mode so a new entry can
 * start. onSizeChanged computes the dot positions that onDraw uses.
 */
package com.telvidor.lock.pincode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import com.telvidor.sing.R;

/**
 * 圆点
 */
public class PinRoundView extends View {

    private String TAG = "PinRoundView";

    // default PIN size
    public static final int PIN_SIZE_DEFAULT = 4;
    // current PIN Size
    private int mLength = PIN_SIZE_DEFAULT;

    private float mViewWidth;
    private float mViewHeight;
    private float mViewStartX;

    private final Paint mPaint;

    /**
     * The dot diameter in pixels comes from a dimension resource, not from a styled attribute.
     */
    private int mDotSize = 0;

    /**
     * Holds the entered digits in order; notifyPinCodeChange never lets it grow past mLength.
     */
    private ArrayList<Integer> mPinCode;

    private boolean mInputEnabled = true;

    /**
     * In Wrong mode onDraw still paints the dots but never reports a completed code.
     */
    private DisplayMode mPinCodeDisplayMode = DisplayMode.Correct;

    // set once the full code is reported, so a redraw does not report it again
    private boolean mCodeDetected = false;

    public enum DisplayMode {
        Correct, InputING, Wrong
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        this.mLength = length;
    }

    public DisplayMode getDisplayMode() {
        return mPinCodeDisplayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.mPinCodeDisplayMode = displayMode;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.mInputEnabled = inputEnabled;
    }

    public interface PinCodeListener {
        void onCodeChange(int number);

        void onCodeDetected(ArrayList<Integer> pin);
    }

    private PinCodeListener pinCodeListener;

    public void setPinCodeListener(PinCodeListener pinCodeListener) {
        this.pinCodeListener = pinCodeListener;
    }

    public PinRoundView(Context context) {
        this(context, null);
    }

    public PinRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.PinRoundViewStyle);
    }

    public PinRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PinRoundView, defStyle, 0);
        mLength = a.getInteger(R.styleable.PinRoundView_pl_pincode_length, PIN_SIZE_DEFAULT);
        mDotSize = getResources().getDimensionPixelSize(R.dimen.pl_pinround_dot_size);
        a.recycle();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPinCode = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots whose index is at or past the entered count get the background colour, and the rest
        // get the primary colour; with length 4 and two digits entered, dots 0 and 1 are filled
        // and 2 and 3 are not.
        for (int i = 0; i < mLength; i++) {
            drawCircle(canvas, getCenterXForColumn(i), getCenterYForRow(),
                    mDotSize / 2, i >= getInputCodeLength(), 1);
        }
        if (mPinCodeDisplayMode == DisplayMode.Correct
                || mPinCodeDisplayMode == DisplayMode.InputING) {
            // Detection happens on the redraw after the last digit is added, and the flag stops
            // later redraws from reporting the same code again.
            if (getInputCodeLength() == mLength && !mCodeDetected) {
                mCodeDetected = true;
                pinCodeListener.onCodeDetected(mPinCode);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // the dots row is ten dot sizes wide
        int totalWidth = mDotSize * 10;
        // Example: a 20 px dot gives a total width of 200, so with length 4 each column is 50 px
        // wide.
        mViewWidth = (float) totalWidth / mLength;
        mViewHeight = (h - getPaddingTop() - getPaddingBottom()) / 2f;
        // The width arithmetic is in ints, so the halving truncates before conversion to float;
        // with w = 400 and no padding the row starts at 100.
        mViewStartX = (w - getPaddingLeft() - getPaddingRight() - totalWidth) / 2;
    }

    // ------------------------------------------------------------------------------------
    //    Private Methods
    // ------------------------------------------------------------------------------------

    private float getCenterXForColumn(int column) {
        // Continuing the example, column centres fall at 125, 175, 225 and 275.
        return mViewStartX + getPaddingLeft() + column * mViewWidth + mViewWidth / 2;
    }

    private float getCenterYForRow() {
        // mViewHeight is half the content height, so this centres the dots vertically.
        return getPaddingTop() + mViewHeight;
    }

    private void drawCircle(Canvas canvas, float centerX, float centerY, float radius, boolean drawOutlineOnly, float alpha) {
        mPaint.setColor(getCurrentColor(drawOutlineOnly));
        // An alpha of 0 to 1 is scaled to the 0 to 255 range of Paint.
        mPaint.setAlpha((int) (alpha * 255));
        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

    private int getCurrentColor(boolean drawOutlineOnly) {
        if (drawOutlineOnly) {
            return getResources().getColor(R.color.colorBackgroundBase);
        } else {
            return getResources().getColor(R.color.tab_colorPrimaryDark);
        }
    }

    private int getInputCodeLength() {
        return mPinCode.size();
    }

    /**
     * @param pinCode -1 is delete
     */
    public void notifyPinCodeChange(int pinCode) {
        Log.e(TAG, "notifyPinCodeChange");
        int l = getInputCodeLength();
        // A delete on an empty entry does nothing; a successful delete clears mCodeDetected so
        // completing the entry again is reported again.
        if (pinCode == -1) {
            if (l > 0) {
                mPinCode.remove(mPinCode.size() - 1);
                mCodeDetected = false;
                invalidate();
            }
        } else {
            // Digits that arrive once the entry is full are dropped silently.
            if (l < mLength) {
                mPinCode.add(pinCode);
                invalidate();
            }
        }
    }

    public void clearPinCode() {
        resetPinCode();
    }

    // reset, invalid cache, view.
    private void resetPinCode() {
        mPinCode.clear();
        mCodeDetected = false;
        // Switching back to Correct lets onDraw detect a completed code again after a Wrong
        // result.
        mPinCodeDisplayMode = DisplayMode.Correct;
        invalidate();
    }
}
