/*
 * Draws a horizontal filmstrip of the current video and turns touches on it into seeks or
 * trim-boundary drags. Eight thumbnails are decoded on the activity's work executor and handed to
 * the UI thread, which stores each one only while the same video is shown and the view is still
 * attached, and recycles it otherwise. onDraw places the cursor and trim marks with positionOf,
 * and onTouchEvent inverts that mapping to turn a finger position into a frame index. Each gesture
 * is bracketed by activity.beginScrub and activity.endScrub, and detaching also ends any open
 * scrub.
 */
package com.torbetro.still;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

final class Timeline extends View {
    final MainActivity activity;
    final Frames frames;
    /**
     * Slots fill in asynchronously; onDraw skips null slots, so the card background shows until a
     * thumbnail arrives.
     */
    final Bitmap[] thumbs = new Bitmap[8];
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * -1 means the gesture seeks the cursor, 0 means it drags the trim start and 1 means it drags
     * the trim end.
     */
    int drag = -1;
    /**
     * Gap between the finger and the grabbed boundary at touch-down, kept so the boundary does not
     * jump to the finger.
     */
    float dragOffset;
    /**
     * Cleared on detach so that thumbnails delivered afterwards are recycled rather than stored.
     */
    boolean attached = true;

    Timeline(MainActivity activity) {
        super(activity);
        this.activity = activity;
        frames = activity.video;
        setContentDescription("Video filmstrip. Drag to seek; in Trim, drag a start or end boundary.");
        activity.work.execute(() -> {
            for (int i = 0; i < 8; i++) {
                try {
                    int image = i;
                    // Samples evenly from the first frame to the last; with 101 frames, i = 3
                    // gives (int)(100 * 3 / 7f) = 42 and i = 7 gives 100.
                    var thumbnail = frames.thumb((int) ((frames.times.length - 1) * i / 7f));
                    activity.runOnUiThread(() -> {
                        // Rechecked on the UI thread because the video may have changed, or the
                        // activity been destroyed, while decoding ran.
                        if (activity.video == frames && !activity.destroyed && attached) {
                            thumbs[image] = thumbnail;
                            invalidate();
                        } else if (thumbnail != null) thumbnail.recycle();
                    });
                } catch (Exception ignored) {}
            }
        });
    }
    /**
     * Maps a frame to an x inside a 12dp inset on each side; at density 1, width 1000 and 101
     * frames, frame 50 gives 12 + 976 * 50 / 100 = 500. Math.max keeps a one-frame video from
     * dividing by zero.
     */
    float positionOf(int frame) {
        return Ui.dp(activity, 12) + (float) ((getWidth() - Ui.dp(activity, 24)) * frame) / Math.max(1, frames.times.length - 1);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In trim mode the strip starts 24dp down, leaving room for the 18dp label pills that
        // handle draws at y = 0.
        float top = Ui.dp(activity, activity.trim ? 24 : 10);
        float bottom = getHeight() - Ui.dp(activity, 6);
        float left = Ui.dp(activity, 12);
        float right = getWidth() - Ui.dp(activity, 12);
        // Eight equal cells, with each whole bitmap stretched into its cell because the source
        // rect is null.
        float cell = (right - left) / 8;
        paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.CARD);
        canvas.drawRoundRect(left, top, right, bottom, Ui.dp(activity, 6), Ui.dp(activity, 6), paint);
        for (int i = 0; i < 8; i++) if (thumbs[i] != null)
            canvas.drawBitmap(thumbs[i], null, new RectF(left + i * cell, top, left + (i + 1) * cell, bottom), paint);
        if (activity.trim) {
            paint.setColor(0x99000000);
            canvas.drawRect(left, top, positionOf(activity.start), bottom, paint);
            canvas.drawRect(positionOf(activity.end), top, right, bottom, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Ui.dp(activity, 2)); paint.setColor(Ui.MINT);
            canvas.drawRect(positionOf(activity.start), top, positionOf(activity.end), bottom, paint);
            // The handles are drawn as filled shapes, so the style set for the outline is reset
            // first.
            paint.setStyle(Paint.Style.FILL);
            handle(canvas, positionOf(activity.start), top, bottom, "Start", !activity.endSelected);
            handle(canvas, positionOf(activity.end), top, bottom, "End", activity.endSelected);
        }
        // drawLine uses the stroke width even though the style is FILL.
        paint.setColor(Color.WHITE); paint.setStrokeWidth(Ui.dp(activity, 2));
        // Drawn last so the cursor stays on top of the thumbnails, the shading and the handles.
        canvas.drawLine(positionOf(activity.cursor), top, positionOf(activity.cursor), bottom, paint);
        canvas.drawCircle(positionOf(activity.cursor), top, Ui.dp(activity, 3), paint);
    }
    /**
     * Draws a grip 3dp taller than the strip at each end, two ridge lines, and a label pill at the
     * top of the view.
     */
    void handle(Canvas canvas, float x, float top, float bottom, String label, boolean selected) {
        int color = selected ? Ui.MINT : 0xffcedbd3;
        float half = Ui.dp(activity, 7);
        paint.setColor(color);
        canvas.drawRoundRect(x - half, top - Ui.dp(activity, 3), x + half, bottom + Ui.dp(activity, 3), Ui.dp(activity, 5), Ui.dp(activity, 5), paint);
        paint.setColor(0xff234634);
        paint.setStrokeWidth(Ui.dp(activity, 1.5f));
        canvas.drawLine(x - Ui.dp(activity, 2), top + Ui.dp(activity, 10), x - Ui.dp(activity, 2), bottom - Ui.dp(activity, 10), paint);
        canvas.drawLine(x + Ui.dp(activity, 2), top + Ui.dp(activity, 10), x + Ui.dp(activity, 2), bottom - Ui.dp(activity, 10), paint);
        // Keeps the 44dp pill inside the view; a handle at x = 5 would give a negative left edge,
        // which is clamped to 0.
        float pillWidth = Ui.dp(activity, 44), pillLeft = Math.max(0, Math.min(getWidth() - pillWidth, x - pillWidth / 2));
        paint.setColor(color);
        canvas.drawRoundRect(pillLeft, 0, pillLeft + pillWidth, Ui.dp(activity, 18), Ui.dp(activity, 9), Ui.dp(activity, 9), paint);
        paint.setColor(0xff0b2d1c); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(Ui.dp(activity, 11)); paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, pillLeft + pillWidth / 2, Ui.dp(activity, 13), paint);
        // The paint is shared with onDraw, so the default alignment is restored.
        paint.setTextAlign(Paint.Align.LEFT);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false while busy declines the gesture.
        if (activity.busy) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.beginScrub(); drag = -1; dragOffset = 0;
            if (activity.trim) {
                // A boundary is grabbed only when the finger lands within 25dp of it; otherwise
                // the gesture seeks.
                float start = Math.abs(event.getX() - positionOf(activity.start));
                float end = Math.abs(event.getX() - positionOf(activity.end));
                float touch = Ui.dp(activity, 25);
                if (Math.min(start, end) <= touch) {
                    // Grab the nearer boundary; on a tie, the selected one.
                    drag = start == end ? (activity.endSelected ? 1 : 0) : end < start ? 1 : 0;
                    dragOffset = event.getX() - positionOf(drag == 1 ? activity.end : activity.start);
                }
            }
            // Stops the parent from taking over the gesture while the strip is being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Inverse of positionOf, clamped to the content width.
            float contentX = Math.max(0, Math.min(getWidth() - Ui.dp(activity, 24), event.getX() - dragOffset - Ui.dp(activity, 12)));
            // At density 1, width 1000, 101 frames and no offset, x = 500 gives contentX = 488 and
            // frame = round(488 / 976 * 100) = 50.
            int frame = Math.round(contentX / (getWidth() - Ui.dp(activity, 24)) * (frames.times.length - 1));
            if (drag < 0) activity.move(frame); else activity.boundary(frame, drag == 1);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // performClick is called so accessibility services see the gesture as a click.
            activity.endScrub(); getParent().requestDisallowInterceptTouchEvent(false); drag = -1; performClick();
            return true;
        }
        return true;
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Excludes the whole strip from system edge gestures so that drags near the screen edges
        // reach this view.
        setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, width, height)));
    }
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // A detach in mid-gesture sends no ACTION_UP, so the scrub is closed here.
        if (activity.scrubbing) activity.endScrub();
        // attached is already false, so any thumbnail still in flight is recycled on arrival
        // rather than stored in a recycled slot.
        for (Bitmap image : thumbs) if (image != null) image.recycle();
    }
}
