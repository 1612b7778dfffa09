/*
 * Advances an animation by elapsed milliseconds and applies it to a widget.
 */
package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

public interface WidgetAnimator {
    void update(Widget w, long deltaTimeMillis);
}
