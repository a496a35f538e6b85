/*
 * Draws a rounded-rectangle track and, over it, a gradient stroke whose length is the current
 * progress fraction of the frame's perimeter, followed by a centred pill holding the rounded
 * percentage. setProgressAnimated moves progress toward a clamped target and invalidates on every
 * animation frame. onSizeChanged rebuilds the frame path, its PathMeasure and the gradient shader.
 * onDraw draws from what the last size change built.
 */
package ru.belvaria.share;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** Rounded-frame progress indicator drawn on Canvas, with a percentage label in the centre. */
final class UploadProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final RectF bounds = new RectF();
    private final RectF pill = new RectF();
    private final Path frame = new Path();
    private final Path segment = new Path();
    private final PathMeasure measure = new PathMeasure();
    /**
     * Fraction of the perimeter to draw, kept within 0..1 by setProgressAnimated.
     */
    private float progress;
    private ValueAnimator animator;

    UploadProgressView(Context context, boolean dark) {
        super(context);
        setClickable(false);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(2.2f * density);
        track.setColor(dark ? Color.rgb(55, 68, 86) : Color.rgb(222, 226, 235));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3.2f * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        glass.setColor(dark ? 0xD9222B3A : 0xEAF9FAFD);
        label.setColor(dark ? Color.WHITE : Color.rgb(83, 54, 205));
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(15f * density);
        label.setFakeBoldText(true);
    }

    void setProgressAnimated(float value) {
        float target = Math.max(0f, Math.min(1f, value));
        // Because the old animator is cancelled first and the new one starts from the current
        // progress, rapid updates continue from wherever the bar had reached instead of jumping
        // back.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(180L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> { progress = (float) animation.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The inset equals the progress stroke width, so the thicker stroke stays inside the view.
        float inset = 3.2f * density;
        float corner = 15f * density;
        bounds.set(inset, inset, width - inset, height - inset);
        frame.reset();
        frame.addRoundRect(bounds, corner, corner, Path.Direction.CW);
        measure.setPath(frame, false);
        // The first and last colours match, so the sweep shows no seam where it wraps around the
        // centre.
        int[] colors = {0xFF7B50F6, 0xFFBD63FF, 0xFF55C8EE, 0xFF7B50F6};
        progressPaint.setShader(new SweepGradient(width / 2f, height / 2f, colors, null));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(frame, track);
        segment.reset();
        // The segment begins at the path's start point. For example, progress 0.25 on a 400 px
        // perimeter draws the first 100 px.
        measure.getSegment(0f, measure.getLength() * progress, segment, true);
        canvas.drawPath(segment, progressPaint);

        // The value is rounded rather than truncated: 0.456 shows as 46%.
        String text = Math.round(progress * 100f) + "%";
        float padX = 17f * density;
        float textWidth = label.measureText(text);
        // The pill is 38 dp tall and 34 dp wider than the text, centred in the view.
        pill.set(getWidth() / 2f - textWidth / 2f - padX, getHeight() / 2f - 19f * density, getWidth() / 2f + textWidth / 2f + padX, getHeight() / 2f + 19f * density);
        canvas.drawRoundRect(pill, 15f * density, 15f * density, glass);
        Paint.FontMetrics metrics = label.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // far enough to centre the glyphs vertically in the pill.
        float y = pill.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, pill.centerX(), y, label);
    }
}
