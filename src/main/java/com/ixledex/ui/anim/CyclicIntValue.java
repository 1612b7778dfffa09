package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/**
 * Integer value that oscillates between start and end,
 * following a cosine of the elapsed time.
 */
public final class CyclicIntValue {
    private final int start;
    private final int end;
    private final float period;

    private long elapsed;
    private int value;

    /**
     * Creates a Cyclic Integer.
     * @param start  One bound of the range, and the initial value.
     * @param end    The other bound of the range.
     * @param period The divisor applied to the elapsed time before taking its cosine.
     */
    public CyclicIntValue(int start, int end, float period) {
        this.start  = start;
        this.end    = end;
        this.period = period;

        elapsed = 0;
        value = start;
    }

    public final int get() {
        return value;
    }

    public final void update(long dTime) {
        elapsed += dTime;

        // The cosine is moved from -1..1 into 0..1. One full swing takes 2π·period of elapsed
        // time; period 1000 gives about 6283.
        float time = (MathFunc.cos(elapsed/period) + 1) / 2;
        // The cast truncates toward zero, so end is reached only when time is exactly 1.
        value = (int) (start + time*(end-start));
    }
}
