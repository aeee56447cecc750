/*
 * Implements one key of a PIN keypad as a custom view that draws either a centred digit or an icon
 * and reports presses to a listener. The key value lives in mNumber, which is set from layout
 * attributes in the constructor or later through setNumber. Each draw copies that value into the
 * view tag and registers the view as its own click listener. onClick then parses the tag back into
 * a number, so a press reports whatever the last draw showed. A digit key reports 0 to 9, and a
 * key with no digit, such as the back key, reports -1.
 */
package com.telvidor.lock.pincode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telvidor.sing.R;

/**
 * Icone / Numero
 */
public class PinIntKeypadView extends View implements View.OnClickListener {

    private String TAG = "PinIntKeypadView";

    /**
     * A value of -1 means the key has no digit: no text is drawn, the tag becomes keyboard_back
     * and a click reports -1.
     */
    private int mNumber = -1;

    private Drawable mIcon;

    private PinIntKeypadViewClickListener pinIntKeypadViewClickListener;

    private float mTextWidth;
    private float mTextHeight;
    private TextPaint mTextPaint = new TextPaint();

    public int getNumber() {
        return mNumber;
    }

    /**
     * invalidate repaints the key with the new digit, and that repaint also refreshes the tag that
     * onClick reads.
     */
    public void setNumber(int number) {
        this.mNumber = number;
        invalidate();
        requestLayout();
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        this.mIcon = icon;
        invalidate();
        requestLayout();
    }

    public void setPinIntKeypadViewClickListener(PinIntKeypadViewClickListener pinIntKeypadViewClickListener) {
        this.pinIntKeypadViewClickListener = pinIntKeypadViewClickListener;
    }

    public PinIntKeypadView(Context context) {
        this(context, null);
    }

    public PinIntKeypadView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.PinIntKeypadViewStyle);
    }

    /**
     * Attributes missing from the layout and the style keep their defaults, -1 for the number and
     * null for the icon, so a key can end up with a digit, an icon, both or neither.
     */
    public PinIntKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PinIntKeypadView, defStyle, 0
        );

        if (a.hasValue(R.styleable.PinIntKeypadView_pl_keypad_number)) {
            mNumber = a.getInteger(R.styleable.PinIntKeypadView_pl_keypad_number, 0);
        }

        if (a.hasValue(R.styleable.PinIntKeypadView_pl_keypad_icon)) {
            mIcon = a.getDrawable(R.styleable.PinIntKeypadView_pl_keypad_icon);
        }

        // The TypedArray is pooled, so it must be recycled once all values have been read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The tag carries the key value from drawing to clicking, because onClick reads only the
        // tag and never mNumber.
        final String tag = "keyboard_" + mNumber;
        setTag(mNumber < 0 ? "keyboard_back" : tag);
        this.setOnClickListener(this);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // The x position is half the leftover full width plus the left padding, and the baseline
        // is half of height plus text height plus the top padding; for example, width 120, text
        // width 20 and zero padding give x = 50, and height 120 with text height 40 gives y = 80.
        if (mNumber > -1) {
            mTextPaint = new TextPaint();
            mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            // The font size comes from a dimension resource, and getDimension already returns it
            // in pixels.
            mTextPaint.setTextSize(getResources().getDimension(R.dimen.pl_pinnumber_font_size));

            mTextWidth = mTextPaint.measureText("" + mNumber);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            mTextHeight = fm.descent - fm.ascent;

            canvas.drawText("" + mNumber,
                    (getWidth() - mTextWidth) / 2.0F + paddingLeft,
                    (getHeight() + mTextHeight) / 2.0F + paddingTop,
                    mTextPaint);
        }

        if (mIcon != null) {
            // Example: measured width 120, no padding, an icon width dimension of 24 px and
            // density 2 give left = (120 - 48) / 2 = 36; top is worked out the same way from the
            // height.
            int left = (int) ((getMeasuredWidth() - paddingLeft - paddingRight - getResources().getDimension(R.dimen.pl_pinnumber_icon_size_width) * getResources().getDisplayMetrics().density) / 2);
            int top = (int) ((getMeasuredHeight() - paddingTop - paddingBottom - getResources().getDimension(R.dimen.pl_pinnumber_icon_size) * getResources().getDisplayMetrics().density) / 2);

            int iconWidth = (int) (dpToPx(getResources().getDimension(R.dimen.pl_pinnumber_icon_size_width)) / getResources().getDisplayMetrics().density);
            int iconHeight = (int) (dpToPx(getResources().getDimension(R.dimen.pl_pinnumber_icon_size)) / getResources().getDisplayMetrics().density);

            int centerIconLeft = (getMeasuredWidth() - paddingLeft - paddingRight - iconWidth) / 2;
            int centerIconTop = (getMeasuredHeight() - paddingTop - paddingBottom - iconHeight) / 2;
            // iconScale / 10.0 is the factor 1.2; with width 120 and left 36, the right edge is
            // (int) (84 * 1.2) = 100.
            int iconScale = 12;
            // right and bottom bounds are scaled by 1.2
            mIcon.setBounds(left, top, (int) ((getMeasuredWidth() - left) * (iconScale / 10.0)), (int) ((getMeasuredHeight() - top) * (iconScale / 10.0)));
            mIcon.draw(canvas);
        }
    }

    @Override
    public void onClick(View v) {
        // for e.g.  keyboard_0  or  keyboard_back
        final String tag = v.getTag().toString();
        // For the back key, "back" fails to parse and the exception is swallowed, so number stays
        // -1, which PinRoundView treats as delete.
        final String numberText = tag.replace("keyboard_", "");
        int number = -1;
        try {
            number = Integer.parseInt(numberText);
        } catch (Exception ignored) {

        }
        // With no listener set, the click is simply dropped.
        if (pinIntKeypadViewClickListener != null) {
            pinIntKeypadViewClickListener.onKeypadClick(number);
        }
    }

    /**
     * keypadNumber is 0 to 9 for a digit key and -1 for a key with no digit.
     */
    public interface PinIntKeypadViewClickListener {
        void onKeypadClick(int keypadNumber);
    }

    /**
     * The converted result is truncated to a whole pixel.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
