/*
 * A titleless confirmation dialog with OK and Cancel buttons that the back key and outside touches
 * cannot close. Each button runs its registered handler once, clears it, and dismisses. Both
 * buttons start disabled. When the dialog shows, a fade-in on the button group re-enables them at
 * its end, or at once if no animation is returned. The owning Activity is held weakly, and if it
 * is gone, finishing or destroyed the fade is skipped and the buttons stay disabled.
 */
package com.galdarix.scamera.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdarix.scamera.R;

import java.lang.ref.WeakReference;

public class ExitDialog extends Dialog {

    /**
     * A weak reference does not keep the Activity reachable. isValid checks it before onShow uses
     * it as an animation context.
     */
    private WeakReference<Activity>  owner;
    private TextView tvTitle;
    private TextView tvContents;

    private LinearLayout linearLayout;

    private Button       btnOk;
    private Button       btnCancel;

    /**
     * Read at click time rather than in onCreate, so these can be set before or after show().
     */
    private View.OnClickListener onOkListener;
    private View.OnClickListener onCancelListener;

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnOkListener(View.OnClickListener onOkListener) {
        this.onOkListener = onOkListener;
    }

    public ExitDialog(@NonNull Activity context) {
        super(context);
        this.owner = new WeakReference<>(context);
    }

    private boolean isValid(){
        // False once the Activity is collected, finishing or destroyed, and onShow then returns
        // without enabling anything.
        return owner != null && owner.get() != null && !owner.get().isFinishing() && !owner.get().isDestroyed();
    }

    /**
     * Stops the group's animation and drops the view and listener references. After this, a tap
     * only dismisses, and a pending animation end finds null buttons and changes nothing.
     */
    public void onDestroyAds() {

        if (this.linearLayout != null) {
            this.linearLayout.clearAnimation();
            this.linearLayout = null;
        }
        this.btnOk = null;
        this.btnCancel = null;
        this.linearLayout = null;
        this.onOkListener = null;
        this.onCancelListener = null;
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
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);
        this.tvTitle = this.findViewById(R.id.textView_close_dialog_title);
        this.tvTitle.setVisibility(View.GONE);
        this.tvContents = this.findViewById(R.id.textView_close_dialog_contents);

        this.linearLayout = this.findViewById(R.id.dialog_btn_group);
        this.btnOk = this.findViewById(R.id.btn_dialog_ok);
        this.btnOk.setOnClickListener(v -> {
            if (onOkListener != null) {
                onOkListener.onClick(v);
                // Cleared after running, so a second tap before the dismissal finishes does not
                // run the handler again.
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

        // With both disabled, the two buttons are the only way to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Kept unusable until ShowListener or AnimationEndListener turns them on.
        btnOk.setEnabled(false);
        btnCancel.setEnabled(false);
        setOnShowListener(new ShowListener());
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
     * Registered in onCreate, so it runs each time the window becomes visible and animates the
     * button group once per show.
     */
    class ShowListener implements OnShowListener {
        ShowListener() {}
        @Override
        public void onShow(DialogInterface dialog) {
            if (!isValid()) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(owner.get(), R.anim.fade_in_close);

            if (animation == null) {
                if (null != btnOk)
                    btnOk.setEnabled(true);
                if (null != btnCancel)
                    btnCancel.setEnabled(true);
                return;
            }

            animation.setAnimationListener(new AnimationEndListener());

            // If onDestroyAds has cleared the group, no animation starts and the buttons are not
            // re-enabled.
            if (linearLayout != null)
                linearLayout.startAnimation(animation);
        }

        class AnimationEndListener implements Animation.AnimationListener {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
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
