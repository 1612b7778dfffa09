package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Fading widget that goes from 1 (until startMillis) to 0 (after endMillis).
 * After calling restart(), opacity is again 1.
 */
public class Fader implements WidgetAnimator {
    private final FadeValue fade;

    public Fader(long startMillis, long endMillis) {
        fade = new FadeValue(startMillis, endMillis);
    }

    public void restart(Widget w) {
        // update() hides the widget at zero without resetting its opacity, so restart must restore
        // both opacity and visibility.
        w.setOpacity(1);
        w.setVisible(true);
        fade.restart();
    }

    @Override
    public void update(Widget w, long deltaTimeMillis) {
        fade.update(deltaTimeMillis);
        float f = fade.get();
        // At zero the widget is hidden, and its opacity keeps the last positive value.
        if (f <= 0) {
            w.setVisible(false);
        } else {
            w.setOpacity(f);
        }
    }
}
