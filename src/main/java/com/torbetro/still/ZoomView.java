package com.torbetro.still;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The still shown over the player: fitted into the view and centred, scaled by zoom (1 = fit) and
 * moved by dx, dy pixels. Pinch zooms and a one-finger drag pans. MainActivity.saveFrame inverts
 * this mapping for "Current crop".
 */
final class ZoomView extends View {
    Bitmap bitmap;
    float zoom = 1, dx, dy;
    float lastX = Float.NaN, lastY = Float.NaN;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final ScaleGestureDetector pinch;

    ZoomView(Context context) {
        super(context);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    /**
     * Shows next and recycles the bitmap it replaces; reset puts zoom and pan back to the fit.
     */
    void setBitmap(Bitmap next, boolean reset) {
        Bitmap old = bitmap;
        bitmap = next;
        if (reset) { zoom = 1; dx = 0; dy = 0; }
        if (old != null && old != next) old.recycle();
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom;
        float left = getWidth() / 2f + dx - bitmap.getWidth() * fit / 2, top = getHeight() / 2f + dy - bitmap.getHeight() * fit / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * fit, top + bitmap.getHeight() * fit), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag pans only with one finger, and not while a pinch is in progress.
                if (event.getPointerCount() == 1 && !pinch.isInProgress() && !Float.isNaN(lastX)) {
                    dx += event.getX() - lastX; dy += event.getY() - lastY; invalidate();
                }
                lastX = event.getX(); lastY = event.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(); lastY = event.getY();
                break;
            default:
                // A finger added or lifted starts the drag afresh, so the still does not jump.
                lastX = Float.NaN; lastY = Float.NaN;
        }
        return true;
    }
}
