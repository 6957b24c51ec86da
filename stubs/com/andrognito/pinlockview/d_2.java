package com.andrognito.pinlockview;

/**
 * Stand-in for PinLockView's listener (com.andrognito.pinlockview.PinLockListener, served under
 * this name), which is not served.
 */
public interface d_2 {

    /**
     * onComplete: the pin has reached the pin length.
     */
    void a(String pin);

    /**
     * onEmpty: the last digit was deleted.
     */
    void a();

    /**
     * onPinChange: a digit was typed or deleted.
     */
    void a(int pinLength, String intermediatePin);
}
