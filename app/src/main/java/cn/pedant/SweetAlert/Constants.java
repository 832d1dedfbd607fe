package cn.pedant.SweetAlert;

import android.view.MotionEvent;
import android.view.View;

public class Constants {
    /**
     * Dims a button while it is pressed. It returns false, so the click still happens.
     */
    public static final View.OnTouchListener FOCUS_TOUCH_LISTENER = (v, event) -> {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.6f);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1f);
        }
        return false;
    };
}
