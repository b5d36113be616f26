/*
 * Draws one decorative illustration on a fixed 320 by 220 design grid that onDraw scales to the
 * view's real size. Scenes 0 to 2 are the animated intro pictures. Scene values of 10 and up draw
 * a static gift card whose kind is the scene minus 10. While the view is attached and its window
 * is visible, a looping ValueAnimator sweeps the shared phase field. Each frame then redraws, so
 * sine offsets make elements bob. A single Paint is shared by every shape and text, and color()
 * resets it before each fill.
 */
package com.selroro.game;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class RewardArt extends View {
    /**
     * One Paint is reused for every draw call, so each fill first goes through color(), which
     * clears any shader left over from an earlier gradient.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Values below 10 pick an intro scene; 10 and up pick a card kind of scene minus 10 and never
     * animate.
     */
    private final int scene;
    /**
     * Radians from 0 to 2π, fed to Math.sin. In scene 0, for example, the circle's y is 125 +
     * sin(phase) × 22, so it moves between 103 and 147.
     */
    private float phase;
    /**
     * Non-null only while an animation runs; animateArt checks it so attach and visibility
     * callbacks can't start a second animator.
     */
    private ValueAnimator animator;

    RewardArt(Context context, int scene) {
        super(context);
        this.scene = scene;
        // The drawing is decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animateArt();
    }

    private void animateArt() {
        // Both onAttachedToWindow and onWindowVisibilityChanged call this method, and the guard
        // keeps the result a single running animator that starts only while the window is visible.
        if (scene >= 10 || animator != null || getWindowVisibility() != VISIBLE) return;
        // Running from 0 to 2π makes each loop exactly one sine period, so the restart from 0
        // causes no visible jump.
        animator = ValueAnimator.ofFloat(0f, 6.283185f);
        animator.setDuration(2_600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // Each frame stores the new phase and invalidates, so onDraw reads the updated value.
        animator.addUpdateListener(value -> {
            phase = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stop() {
        if (animator != null) {
            // Cancelling and then clearing the field lets a later animateArt create a fresh
            // animator.
            animator.cancel();
            animator = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) animateArt();
        else stop();
    }

    /**
     * Resets the shader and style along with the colour, so a gradient or stroke from a previous
     * shape never carries into the next fill.
     */
    private void color(int value) {
        paint.setColor(value);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    private void text(Canvas c, String value, float x, float y, float size, int color) {
        color(color);
        paint.setTypeface(Brand.font(getContext(), true));
        paint.setTextSize(size);
        c.drawText(value, x, y, paint);
    }

    /**
     * Draws one gift card inside the given rectangle. kind indexes four-entry arrays, so it must
     * be 0 to 3. The save, clip and restoreToCount keep the rounded clip local to this card.
     */
    private void card(Canvas c, int kind, float x, float y, float w, float h) {
        int layer = c.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(x, y, x + w, y + h), 16f, 16f, Path.Direction.CW);
        c.clipPath(clip);
        int[] top = {0xFF496FFF, 0xFFEC6949, 0xFF159C87, 0xFF8B65DF};
        color(top[kind]);
        // The gradient runs from the kind's tint at the top-left corner to a dark tone at the
        // bottom-right. It is set after color(), because color() clears the shader.
        paint.setShader(new LinearGradient(x, y, x + w, y + h, top[kind], 0xFF192831, Shader.TileMode.CLAMP));
        c.drawRoundRect(x, y, x + w, y + h, 16f, 16f, paint);
        paint.setShader(null);
        color(0x22FFFFFF);
        // The translucent circle extends past the card's edge and is trimmed by the rounded clip.
        c.drawCircle(x + w * 0.85f, y + h * 0.80f, h * 0.70f, paint);
        color(0xFFEEDC97);
        c.drawRoundRect(x + 16, y + 18, x + 36, y + 34, 4, 4, paint);
        String[] names = {"VISA", "mastercard", "amazon", "Apple"};
        // Kind 1 uses 17-unit text instead of 23, fitting its longer name.
        text(c, names[kind], x + 16, y + h * 0.63f, kind == 1 ? 17 : 23, 0xFFFFFFFF);
        text(c, "$20", x + 16, y + h - 16, 20, 0xFFFFFFFF);
        text(c, "GIFT CARD", x + w - 82, y + h - 16, 11, 0xDDFFFFFF);
        c.restoreToCount(layer);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int layer = c.save();
        // Everything below uses 320 by 220 design units. A 640 by 440 view, for example, scales by
        // 2 on both axes.
        c.scale(getWidth() / 320f, getHeight() / 220f);
        if (scene >= 10) {
            // Card scenes fill nearly the whole design area and return early, skipping the dots
            // and the animation-driven scenes.
            card(c, scene - 10, 4, 8, 312, 202);
            c.restoreToCount(layer);
            return;
        }
        int[] dotColors = {0xFF7FD36A, 0xFF70DEFF};
        for (int i = 0; i < 10; i++) {
            color(dotColors[i % 2]);
            // Dots step 31 units across. Their y is scattered by (i × 47) % 170; for i = 3 that is
            // 141, giving y = 167. Adding i to phase keeps each dot bobbing out of step with the
            // others.
            c.drawCircle(22 + i * 31, 26 + ((i * 47) % 170) + (float) Math.sin(phase + i) * 5, 2.5f, paint);
        }
        if (scene == 0) {
            color(0xFF7FD36A);
            c.drawRoundRect(20, 64, 116, 80, 7, 7, paint);
            c.drawRoundRect(204, 64, 300, 80, 7, 7, paint);
            float y = 125 + (float) Math.sin(phase) * 22;
            color(0x1870DEFF);
            c.drawCircle(160, y, 51, paint);
            color(0xFF70DEFF);
            c.drawCircle(160, y, 32, paint);
            color(0xFF0B1014);
            c.drawCircle(150, y - 3, 3.5f, paint);
            c.drawCircle(169, y - 3, 3.5f, paint);
            text(c, "+ POINTS", 105, 208, 24, 0xFF7FD36A);
        } else if (scene == 1) {
            for (int i = 0; i < 5; i++) {
                // The middle bar is 102 tall. The others are 72 − |i − 2| × 12, so bars 1 and 3
                // are 60 and bars 0 and 4 are 48.
                float h = i == 2 ? 102 : 72 - Math.abs(i - 2) * 12;
                color(i == 2 ? 0xFF7FD36A : 0xFF24343C);
                c.drawRoundRect(22 + i * 57, 190 - h, 72 + i * 57, 194, 9, 9, paint);
                // The labels map i = 0..4 to 2, 3, 1, 4, 5, putting rank 1 on the tallest middle
                // bar.
                text(c, String.valueOf(i == 2 ? 1 : (i < 2 ? i + 2 : i + 1)), 36 + i * 57, 182 - h, 25, 0xFF70DEFF);
            }
            text(c, "TOP 5", 112, 52 + (float) Math.sin(phase) * 5, 36, 0xFFFFD26E);
        } else {
            // The save and restore keep the −8 degree tilt limited to the card, leaving the coin
            // and text upright.
            c.save();
            c.rotate(-8, 160, 110);
            card(c, 0, 35, 35, 245, 145);
            c.restore();
            float y = 155 + (float) Math.sin(phase) * 7;
            color(0xFFFFD26E);
            c.drawCircle(254, y, 37, paint);
            text(c, "1", 242, y + 12, 36, 0xFF17212B);
            text(c, "CREDIT", 219, 215, 16, 0xFFFFD26E);
        }
        c.restoreToCount(layer);
    }
}
