package com.galdarix.scamera.motion;

/**
 * Told when the phone itself was moved.
 */
public interface PhoneInMotionListener {
    void onPhoneInMotion();
}
