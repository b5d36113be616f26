/*
 * Simulates one-button gate runs on a fixed 1/120 s clock: each stage drops a shot from START_Y
 * toward a bar at GATE_Y whose opening slides sideways along a sine curve. The caller must call
 * reset(seed) before step(), because next() draws the phase from the seeded Random. launch() or a
 * beginCharge()/releaseCharge() pair moves READY to FLYING. step() then runs FLYING to CLEAR,
 * which lasts 0.64 s before next() builds a harder stage, or to DEAD, which freezes the clock.
 */
package com.selroro.game;

import java.util.Random;

public final class GameEngine {
    public enum State { READY, FLYING, CLEAR, DEAD }
    public static final double STEP = 1.0 / 120.0, MIN_CHARGE = 0.35, FULL_CHARGE = 1.2;
    public static final float X = 200f, START_Y = 624f, GATE_Y = 394f, RADIUS = 10f, HALF_BAR = 9f;

    private Random random;
    private double phase, speed;
    private boolean crossed;
    private float amplitude;
    public State state = State.READY;
    public int blastProgress, streak, perfects, passes, score, shotPoints = 1;
    public boolean charging, blastReady, perfect;
    public double time, stageTime, chargeSeconds;
    public float y = START_Y, gap, width, shotSpeed = 700f, missBy;

    public void reset(long seed) {
        random = new Random(seed); blastProgress = streak = perfects = passes = score = 0;
        charging = blastReady = false; time = chargeSeconds = 0; next();
    }

    private void next() {
        stageTime = 0; y = START_Y; crossed = perfect = charging = false; chargeSeconds = 0;
        // Difficulty scales with passes and then clamps: width hits 66 at 20 passes, amplitude
        // hits 121 at 22, and speed hits 2.8 at 30.
        shotPoints = 1; shotSpeed = 700f; width = Math.max(66f, 126f - (passes * 3f));
        amplitude = Math.min(121f, 88f + (passes * 1.5f));
        speed = Math.min(2.8, 1.45 + (passes * 0.045));
        phase = random.nextDouble() * Math.PI * 2; state = State.READY; updateGap();
    }

    /**
     * The opening's centre swings up to amplitude either side of the shot's fixed x, for example
     * 200 + 88·sin(...) early on.
     */
    private void updateGap() { gap = X + (amplitude * (float) Math.sin((stageTime * speed) + phase)); }
    public void launch() {
        if (state == State.READY && !charging) { shotPoints = 1; shotSpeed = 700f; state = State.FLYING; }
    }
    public boolean beginCharge() {
        if (state == State.READY && blastReady && !charging) { charging = true; chargeSeconds = 0; return true; }
        return false;
    }
    /**
     * The 1e-9 tolerance lets 42 accumulated steps count as 0.35 s despite rounding. A full 1.2 s
     * charge scores 2 and a medium one scores 3, while anything shorter scores 1.
     */
    public int chargePoints() { return chargeSeconds + 1e-9 >= FULL_CHARGE ? 2 : chargeSeconds + 1e-9 >= MIN_CHARGE ? 3 : 1; }
    public void releaseCharge() {
        if (!charging || state != State.READY) return;
        shotPoints = chargePoints(); charging = false; shotSpeed = shotPoints > 1 ? 2100f : 700f;
        // Only a charged shot uses up the blast; releasing too early fires at normal speed and
        // keeps blastReady.
        if (shotPoints > 1) { blastReady = false; blastProgress = 0; }
        state = State.FLYING;
    }
    public void cancelCharge() { charging = false; chargeSeconds = 0; }

    public void step() {
        if (state == State.DEAD) return;
        time += STEP; stageTime += STEP;
        if (state == State.CLEAR) { if (stageTime >= 0.64) next(); return; }
        // Charge time clamps at FULL_CHARGE, so holding longer never changes chargePoints past the
        // 2-point tier.
        updateGap(); if (charging) chargeSeconds = Math.min(FULL_CHARGE, chargeSeconds + STEP);
        if (state != State.FLYING) return;

        // The shot collides if its path this step overlaps the gate bar and it is outside the opening.
        float previous = y; y -= (shotSpeed * STEP);
        // This test covers the swept path rather than just the end point. Each step moves 700/120
        // ≈ 5.8 px, or 17.5 px when charged, so it catches a fast shot jumping across the 18 px
        // bar between steps.
        if (y - RADIUS <= GATE_Y + HALF_BAR && previous + RADIUS >= GATE_Y - HALF_BAR) {
            // Clearance is half the opening minus the shot radius minus the sideways offset. For
            // width 126 and offset 60, 63 − 10 − 60 = −7, so missBy is 7.
            float overlap = width / 2 - RADIUS - Math.abs(X - gap);
            if (overlap < 0) { missBy = -overlap; state = State.DEAD; return; }
        }
        // The crossed flag makes scoring happen once, as soon as the shot's bottom edge passes the
        // bar's top (y < 375).
        if (!crossed && y + RADIUS < GATE_Y - HALF_BAR) {
            crossed = true; perfect = Math.abs(X - gap) < 14f; score += shotPoints; passes++;
            // Four passes while not ready arm the blast. Once armed, progress stays at 4 until a
            // charged release clears it.
            if (!blastReady && ++blastProgress >= 4) { blastProgress = 4; blastReady = true; }
            if (perfect) { perfects++; streak++; } else streak = 0;
            state = State.CLEAR; stageTime = 0;
        }
    }
}
