/*
 * Builds the keypad as four rows of three Buttons in nested LinearLayouts, whereas the library's
 * PinLockView is a RecyclerView. The attribute set only reaches LinearLayout, so no keypad
 * attributes are read.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the PinLockView library's PinLockView (not served): a PIN pad of digit buttons
 * ("1" to "9", "0") and a delete button ("⌫"). It reports the digits typed to its listener:
 * change on every digit typed or deleted, complete when the pin length is reached, empty when the
 * last digit is deleted; attached dots are filled as digits are typed.
 */
public class PinLockView extends LinearLayout {

    private String pin = "";
    /**
     * The pin length is fixed at 4 here, with no setter. The library takes it from a layout
     * attribute or from setPinLength.
     */
    private int pinLength = 4;
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER);
            for (int column = 0; column < 3; column++) {
                final String key = keys[row * 3 + column];
                Button button = new Button(context);
                button.setText(key);
                button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (key.equals("\u232B")) {
                            deleteDigit();
                        } else {
                            typeDigit(key);
                        }
                    }
                });
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void typeDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin += digit;
        updateDots();
        if (pinLockListener != null) {
            if (pin.length() == pinLength) {
                pinLockListener.onComplete(pin);
            } else {
                pinLockListener.onPinChange(pin.length(), pin);
            }
        }
    }

    private void deleteDigit() {
        if (pin.isEmpty()) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        updateDots();
        if (pinLockListener != null) {
            if (pin.isEmpty()) {
                pinLockListener.onEmpty();
            } else {
                pinLockListener.onPinChange(pin.length(), pin);
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        updateDots();
    }

    /**
     * Clears the digits typed.
     */
    public void resetPinLockView() {
        pin = "";
        updateDots();
    }

    public void setPinLockListener(PinLockListener listener) {
        pinLockListener = listener;
    }

    public void setTextColor(int color) {
        for (int row = 0; row < getChildCount(); row++) {
            LinearLayout line = (LinearLayout) getChildAt(row);
            for (int column = 0; column < line.getChildCount(); column++) {
                ((Button) line.getChildAt(column)).setTextColor(color);
            }
        }
    }
}
