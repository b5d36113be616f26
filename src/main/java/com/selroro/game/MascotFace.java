package com.selroro.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The mascot's face on the blue orb: two dark eyes and a small smile, scaled to the orb's radius.
 */
final class MascotFace {
    private static final int INK = 0xFF0B1014;

    /**
     * rect is reused for the smile's arc. When animated, the eyes close for the last 0.12 s of every 3.2 s.
     */
    static void draw(Canvas c, Paint paint, RectF rect, float x, float y, float radius, double time,
            boolean animated) {
        paint.setColor(INK);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        float eyeX = radius * 0.31f, eyeY = y - radius * 0.1f, eye = radius * 0.11f;
        boolean blink = animated && time % 3.2 > 3.08;
        if (blink) {
            rect.set(x - eyeX - eye, eyeY - eye * 0.3f, x - eyeX + eye, eyeY + eye * 0.3f);
            c.drawRect(rect, paint);
            rect.set(x + eyeX - eye, eyeY - eye * 0.3f, x + eyeX + eye, eyeY + eye * 0.3f);
            c.drawRect(rect, paint);
        } else {
            c.drawCircle(x - eyeX, eyeY, eye, paint);
            c.drawCircle(x + eyeX, eyeY, eye, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.08f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        rect.set(x - radius * 0.3f, y - radius * 0.05f, x + radius * 0.3f, y + radius * 0.4f);
        c.drawArc(rect, 25, 130, false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }
}
