/*
 * Draws a draggable rectangle over an image and dims everything outside it. It keeps two copies of
 * the rectangle: selectionRect as fractions of the image area and pixelRect in view pixels. The
 * image area is imageBounds when it has a positive size, otherwise the whole view. updatePixelRect
 * derives pixels from fractions when the size or bounds change; drags edit pixelRect directly,
 * clamp it, and convert it back to fractions after every move.
 */
package com.galdarix.scamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AreaSelectionView extends View {

    /**
     * Fractions of the image area; 20% to 80% on both axes until a value is set.
     */
    private RectF selectionRect = new RectF(0.2f, 0.2f, 0.8f, 0.8f);
    private RectF pixelRect = new RectF();
    
    private Paint overlayPaint;
    private Paint borderPaint;
    private Paint cornerPaint;
    
    /**
     * Handle radius in pixels; touchThreshold is the per-axis distance within which a touch grabs
     * a corner.
     */
    private int cornerRadius = 30;
    private int touchThreshold = 60;
    /**
     * Stays empty until setImageBounds supplies a positive size; until then the whole view stands
     * in as the image area.
     */
    private RectF imageBounds = new RectF();

    // 0 = none, 1-4 = corners (TL, TR, BL, BR), 5 = whole rect
    private int activeCorner = 0;
    /**
     * Position of the previous touch event, so each move applies only the delta since then.
     */
    private float lastX, lastY;

    public AreaSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#99000000"));
        overlayPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    public void setNormalizedRect(RectF r) {
        if (r != null) {
            // pixelRect is not recomputed here, so the change shows after the next onSizeChanged
            // or setImageBounds.
            selectionRect.set(r);
            invalidate();
        }
    }

    public void setImageBounds(RectF bounds) {
        if (bounds != null) {
            imageBounds.set(bounds);
            updatePixelRect();
            invalidate();
        }
    }

    public RectF getNormalizedRect() {
        // Returns the field itself, not a copy, so later drags change what a caller holds.
        return selectionRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePixelRect();
    }

    private void updatePixelRect() {
        // With bounds (0, 100, 1080, 1540) the area is 1080x1440, so the default 0.2 to 0.8
        // selection becomes (216, 388, 864, 1252).
        float width = imageBounds.width() > 0 ? imageBounds.width() : getWidth();
        float height = imageBounds.height() > 0 ? imageBounds.height() : getHeight();
        float left = imageBounds.width() > 0 ? imageBounds.left : 0;
        float top = imageBounds.height() > 0 ? imageBounds.top : 0;

        pixelRect.set(
                left + selectionRect.left * width,
                top + selectionRect.top * height,
                left + selectionRect.right * width,
                top + selectionRect.bottom * height
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Dim everything outside the selected area
        canvas.drawRect(0, 0, getWidth(), pixelRect.top, overlayPaint);
        // Together with the band above, these four bands never overlap: the side strips span only
        // the selection's height, so no area is dimmed twice and the selection itself stays clear.
        canvas.drawRect(0, pixelRect.bottom, getWidth(), getHeight(), overlayPaint);
        canvas.drawRect(0, pixelRect.top, pixelRect.left, pixelRect.bottom, overlayPaint);
        canvas.drawRect(pixelRect.right, pixelRect.top, getWidth(), pixelRect.bottom, overlayPaint);

        // Drawn after the dimming so the border and handles sit on top.
        canvas.drawRect(pixelRect, borderPaint);

        canvas.drawCircle(pixelRect.left, pixelRect.top, cornerRadius, cornerPaint);
        canvas.drawCircle(pixelRect.right, pixelRect.top, cornerRadius, cornerPaint);
        canvas.drawCircle(pixelRect.left, pixelRect.bottom, cornerRadius, cornerPaint);
        canvas.drawCircle(pixelRect.right, pixelRect.bottom, cornerRadius, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activeCorner = getTouchedCorner(x, y);
                lastX = x;
                lastY = y;
                // Returning true on down is what makes the view receive the move and up events of
                // this gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;

                // Same fallback as updatePixelRect, so drags are limited to the image area or,
                // without it, to the view.
                float bLeft = imageBounds.width() > 0 ? imageBounds.left : 0;
                float bTop = imageBounds.height() > 0 ? imageBounds.top : 0;
                float bRight = imageBounds.width() > 0 ? imageBounds.right : getWidth();
                float bBottom = imageBounds.height() > 0 ? imageBounds.bottom : getHeight();

                if (activeCorner == 1) { // TL
                    // Each corner is clamped to the image bounds and kept at least 100 px from the
                    // opposite edge; with right 800, left 650 and dx +100 the left edge stops at
                    // 700.
                    pixelRect.left = Math.min(pixelRect.right - 100, Math.max(bLeft, pixelRect.left + dx));
                    pixelRect.top = Math.min(pixelRect.bottom - 100, Math.max(bTop, pixelRect.top + dy));
                } else if (activeCorner == 2) { // TR
                    pixelRect.right = Math.max(pixelRect.left + 100, Math.min(bRight, pixelRect.right + dx));
                    pixelRect.top = Math.min(pixelRect.bottom - 100, Math.max(bTop, pixelRect.top + dy));
                } else if (activeCorner == 3) { // BL
                    pixelRect.left = Math.min(pixelRect.right - 100, Math.max(bLeft, pixelRect.left + dx));
                    pixelRect.bottom = Math.max(pixelRect.top + 100, Math.min(bBottom, pixelRect.bottom + dy));
                } else if (activeCorner == 4) { // BR
                    pixelRect.right = Math.max(pixelRect.left + 100, Math.min(bRight, pixelRect.right + dx));
                    pixelRect.bottom = Math.max(pixelRect.top + 100, Math.min(bBottom, pixelRect.bottom + dy));
                } else if (activeCorner == 5) { // Move entire rect
                    // Size is saved first so that clamping shifts the rectangle back inside the
                    // bounds instead of shrinking it.
                    float w = pixelRect.width();
                    float h = pixelRect.height();

                    pixelRect.left += dx;
                    pixelRect.top += dy;
                    pixelRect.right += dx;
                    pixelRect.bottom += dy;

                    if (pixelRect.left < bLeft) { pixelRect.left = bLeft; pixelRect.right = bLeft + w; }
                    if (pixelRect.top < bTop) { pixelRect.top = bTop; pixelRect.bottom = bTop + h; }
                    if (pixelRect.right > bRight) { pixelRect.right = bRight; pixelRect.left = bRight - w; }
                    if (pixelRect.bottom > bBottom) { pixelRect.bottom = bBottom; pixelRect.top = bBottom - h; }
                }

                float iWidth = imageBounds.width() > 0 ? imageBounds.width() : getWidth();
                float iHeight = imageBounds.height() > 0 ? imageBounds.height() : getHeight();
                float offsetX = imageBounds.width() > 0 ? imageBounds.left : 0;
                float offsetY = imageBounds.height() > 0 ? imageBounds.top : 0;

                // Inverse of updatePixelRect; with bounds (0, 100, 1080, 1540), a pixel top of 388
                // gives (388 - 100) / 1440 = 0.2.
                selectionRect.set(
                        (pixelRect.left - offsetX) / iWidth,
                        (pixelRect.top - offsetY) / iHeight,
                        (pixelRect.right - offsetX) / iWidth,
                        (pixelRect.bottom - offsetY) / iHeight
                );

                lastX = x;
                lastY = y;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Clears the grab so a later move without a new down changes nothing.
                activeCorner = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

    private int getTouchedCorner(float x, float y) {
        // Corners are tested in the order TL, TR, BL, BR, and the first match wins. Handles reach
        // 60 px either side while the rectangle may shrink to 100 px, so on a small rectangle an
        // earlier corner takes priority. A touch elsewhere inside moves the whole rectangle, and a
        // touch outside returns 0, so it is ignored.
        if (Math.abs(x - pixelRect.left) < touchThreshold && Math.abs(y - pixelRect.top) < touchThreshold) return 1;
        if (Math.abs(x - pixelRect.right) < touchThreshold && Math.abs(y - pixelRect.top) < touchThreshold) return 2;
        if (Math.abs(x - pixelRect.left) < touchThreshold && Math.abs(y - pixelRect.bottom) < touchThreshold) return 3;
        if (Math.abs(x - pixelRect.right) < touchThreshold && Math.abs(y - pixelRect.bottom) < touchThreshold) return 4;
        if (pixelRect.contains(x, y)) return 5;
        return 0;
    }
}
