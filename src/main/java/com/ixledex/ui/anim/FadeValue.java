package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/**
 * Fading value that goes from 1 (until startMillis) to 0 (after endMillis).
 * After calling restart(), value is again 1.
 */
public final class FadeValue {
    private final long startMillis, endMillis;
    private final boolean useCosine;
    private float opacity;
    private long elapsed;

    public FadeValue(long startMillis, long endMillis) {
        this(startMillis, endMillis, false);
    }

    /**
     * Creates a FadeValue that goes from 1 to 0 (Using cosine if you want).
     * Call restart() when you want to begin fading.
     * @param startMillis The fading start time.
     * @param endMillis   The fading end time.
     * @param useCosine   Fade smooth using cosine function or just linear.
     */
    public FadeValue(long startMillis, long endMillis, boolean useCosine) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.useCosine = useCosine;
        restart();
    }

    public final float get() {
        return opacity;
    }

    public final void restart() {
        elapsed = 0;
        opacity = 1;
    }

    public final void update(long dTime) {
        elapsed += dTime;
        // Before startMillis opacity is left as it is, which is 1 after restart().
        if (elapsed > endMillis) {
            opacity = 0;
        } else if(elapsed > startMillis) {
            // Linear step. Example: start 1000, end 2000, elapsed 1500 gives 0.5. Equal start and
            // end never get here, so there is no division by zero.
            opacity = (float)(endMillis-elapsed) / (endMillis-startMillis);
            if (useCosine) {
                // This maps 1 to 1 and 0 to 0 with an ease-in; 0.5 becomes cos(π/4), about 0.707.
                opacity = MathFunc.cos((1-opacity) * 3.1415927F / 2);
            }
        }
    }
}
