package com.andrognito.pinlockview;

/**
 * Stand-in for PinLockView's listener, which is not served.
 */
public interface PinLockListener {

    /**
     * The pin has reached the pin length.
     */
    void onComplete(String pin);

    /**
     * The last digit was deleted.
     */
    void onEmpty();

    /**
     * A digit was typed or deleted.
     */
    void onPinChange(int pinLength, String intermediatePin);
}
