/*
 * Drives a widget from an integer that oscillates with a cosine of elapsed time, and calls the
 * subclass hook onChange only when the sampled integer differs from the last one passed.
 */
package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

public abstract class Cycler implements WidgetAnimator {
    /**
     * Starts at -1 so the first update calls onChange unless the first sampled value is itself -1.
     */
    private int previousValue = -1;
    private final CyclicIntValue cyclicValue;

    public Cycler(int min, int max, float cycleTimeMillis) {
        cyclicValue = new CyclicIntValue(min, max, cycleTimeMillis);
    }

    public abstract void onChange(Widget w, int newValue);

    @Override
    public void update(Widget w, long deltaTimeMillis) {
        cyclicValue.update(deltaTimeMillis);
        int value = cyclicValue.get();
        if (value != previousValue) {
            previousValue = value;
            onChange(w, value);
        }
    }
}
