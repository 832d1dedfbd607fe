package com.galdarix.scamera.ui.listener;

import com.google.android.material.slider.Slider;

/**
 * Touch and value callbacks of the zoom slider in one type.
 */
public interface ZoomSliderListener extends Slider.OnSliderTouchListener, Slider.OnChangeListener {
}
