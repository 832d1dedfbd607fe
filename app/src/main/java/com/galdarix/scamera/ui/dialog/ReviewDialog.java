/*
 * A titleless OK/Cancel dialog inflated from dialog_review and widened to 90% of the display
 * width. The back key and outside touches cannot close it. Each button runs its registered handler
 * once, clears it, and dismisses the dialog. Both buttons start disabled until a fade-in of the
 * button group ends once the dialog shows. If no animation comes back they are enabled at once,
 * and if the weakly held Activity is gone or closing they stay disabled.
 */
package com.galdarix.scamera.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.galdarix.scamera.R;

import java.lang.ref.WeakReference;

public class ReviewDialog extends Dialog {

    /**
     * Weak, so the dialog does not keep the Activity reachable. onCreate dereferences it directly
     * for the display size, so the Activity must still exist then.
     */
    private WeakReference<Activity>  owner;

    private LinearLayout linearLayout;

    private Button       btnOk;
    private Button       btnCancel;

    /**
     * Read when a button is tapped, so these can be assigned before or after show().
     */
    private View.OnClickListener onOkListener;
    private View.OnClickListener onCancelListener;

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnOkListener(View.OnClickListener onOkListener) {
        this.onOkListener = onOkListener;
    }

    public ReviewDialog(@NonNull Activity context) {
        super(context);
        this.owner = new WeakReference<>(context);
    }

    private boolean isValid(){
        // Guards onShow, which uses the Activity as the animation context.
        return owner != null && owner.get() != null && !owner.get().isFinishing() && !owner.get().isDestroyed();
    }

    @Override
    public void create() {
        super.create();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_review);
        this.linearLayout = this.findViewById(R.id.dialog_btn_group);
        this.btnOk = this.findViewById(R.id.btn_dialog_ok);
        this.btnOk.setOnClickListener(v -> {
            if (onOkListener != null) {
                onOkListener.onClick(v);
                // Nulled after running, so a repeat tap before the dismissal completes cannot call
                // it twice.
                onOkListener = null;
            }
            dismiss();
        });
        this.btnCancel = this.findViewById(R.id.btn_dialog_cancel);
        this.btnCancel.setOnClickListener(v -> {
            if (onCancelListener != null) {
                onCancelListener.onClick(v);
                onCancelListener = null;
            }
            dismiss();
        });

        // The two buttons become the only way out of the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Enabled again by ShowListener, either at the end of the fade or straight away when no
        // animation is loaded.
        btnOk.setEnabled(false);
        btnCancel.setEnabled(false);
        setOnShowListener(new ShowListener());
        Display display = ((WindowManager)owner.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the width changes, while height, gravity
        // and flags keep their values.
        params.copyFrom(getWindow().getAttributes());
        // For example, a 1080-pixel wide display gives 972 pixels; the int cast truncates any
        // fraction.
        params.width = (int)(size.x*0.9);
        getWindow().setAttributes(params);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Runs when the window becomes visible. It fades in the button group, and AnimationEndListener
     * unlocks both buttons when the fade finishes.
     */
    class ShowListener implements OnShowListener {
        ShowListener() {}
        @Override
        public void onShow(DialogInterface dialog) {
            if (!isValid()) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(owner.get(), R.anim.fade_in_close);

            // This branch enables the buttons directly, since no end callback will arrive.
            if (animation == null) {
                if (null != btnOk)
                    btnOk.setEnabled(true);
                if (null != btnCancel)
                    btnCancel.setEnabled(true);
                return;
            }

            animation.setAnimationListener(new AnimationEndListener());

            if (linearLayout != null)
                linearLayout.startAnimation(animation);
        }

        class AnimationEndListener implements Animation.AnimationListener {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Null checks let this run harmlessly if the button references have been cleared.
                if (null != btnOk)
                    btnOk.setEnabled(true);
                if (null != btnCancel)
                    btnCancel.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }
    }
}
