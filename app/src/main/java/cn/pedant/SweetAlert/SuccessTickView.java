package cn.pedant.SweetAlert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The tick of the success dialog. startTickAnim draws the short arm, then the long arm.
 */
public class SuccessTickView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 0..1: the share of the tick drawn so far
    private float progress = 1f;

    public interface OnTickAniFinishListener {
        void onComplete();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#A5DC86"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * clearAnimation stops it before the end, and then onComplete is not called.
     */
    public void startTickAnim(final OnTickAniFinishListener listener) {
        progress = 0f;
        Animation tickAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                progress = interpolatedTime;
                invalidate();
            }
        };
        tickAnim.setDuration(750);
        tickAnim.setStartOffset(100);
        tickAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progress >= 1f && listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(tickAnim);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        paint.setStrokeWidth(w * 0.08f);
        // Start, corner and end of the tick; the short arm takes the first 40% of the run.
        float x0 = w * 0.25f, y0 = h * 0.52f, x1 = w * 0.43f, y1 = h * 0.7f, x2 = w * 0.76f, y2 = h * 0.34f;
        float p1 = Math.min(progress / 0.4f, 1f);
        canvas.drawLine(x0, y0, x0 + (x1 - x0) * p1, y0 + (y1 - y0) * p1, paint);
        if (progress > 0.4f) {
            float p2 = (progress - 0.4f) / 0.6f;
            canvas.drawLine(x1, y1, x1 + (x2 - x1) * p2, y1 + (y2 - y1) * p2, paint);
        }
    }
}
