/*
 * Clickable widget that fires its action on a key press with code 10 or on a mouse click or
 * down-drag-up with button 1, and keeps the down state in step with the keyboard. A mouse press
 * stores the event, and release or exit clears it. While it is stored and the button is visible,
 * update accumulates frame time and calls onMousePressedRepeat once after more than 500 ms, then
 * once per further 100 ms.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class Button extends Widget {
    private long pressTime;
    private MouseEvent pressEvent;
    private boolean firstRepeat;

    protected boolean keyActionEnabled;
    protected boolean mouseActionEnabled;

    public Button() {
        setStyle("button-default");
        setIsBackground(false);

        keyActionEnabled = true;
        mouseActionEnabled = true;
    }

    @Override
    public final boolean addActionListener(ActionListener l) {
        return super.addActionListener(l);
    }

    @Override
    protected boolean onKeyPressed(UI ui, KeyEvent e) {
        boolean result = super.onKeyPressed(ui, e);

        if (keyActionEnabled) {
            // key code 10 is Enter
            boolean isEvent = (e.getKeyCode() == 10);
            // Any other key press clears the down state, so only the action key leaves the button
            // shown as down.
            setDown(isEvent);
            if(isEvent){
                fireAction(ui,e);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected boolean onKeyReleased(UI ui, KeyEvent e) {
        boolean result = super.onKeyReleased(ui, e);
        // Every key release clears the down state, whatever key it was.
        setDown(false);
        return result;
    }

    @Override
    protected boolean onMouseClicked(UI ui, MouseEvent e) {
        return onMouseDownDragUp(ui, e);
    }

    @Override
    protected boolean onMouseDownDragUp(UI ui, MouseEvent e) {
        // Mouse actions can be turned off by subclasses; only button 1 fires and reports the event
        // as handled.
        boolean result = mouseActionEnabled && (e.getButton() == 1);
        if (result) {
            fireAction(ui,e);
        }
        return result;
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent e) {
        pressEvent = null;
        super.onMouseExited(ui, e);
    }

    @Override
    protected boolean onMousePressed(UI ui, MouseEvent e) {
        pressEvent = e;
        // A new press restarts the repeat timer and the initial 500 ms delay.
        pressTime = 0;
        firstRepeat = true;
        return super.onMousePressed(ui, e);
    }

    /**
     * Empty hook for subclasses, called from update while a press is held.
     */
    protected void onMousePressedRepeat(MouseEvent pressed) {
    }

    @Override
    protected boolean onMouseReleased(UI ui, MouseEvent e) {
        pressEvent = null;
        return super.onMouseReleased(ui, e);
    }

    @Override
    public final boolean removeActionListener(ActionListener l) {
         return super.removeActionListener(l);
    }

    @Override
    public void update(UI ui, long millis) {
        // Hidden buttons neither count repeat time nor pass the update to the superclass.
        if (isVisibleHerited()) {
            // The field is read once, so the null check and the hook calls use the same event.
            MouseEvent pressed = pressEvent;
            if (pressed != null) {
                pressTime += millis;
                // Example: from pressTime 0, frames of 300 and 400 ms give 700, so the first
                // repeat fires and 200 remains; the loop then fires once more and stops at 100,
                // since it needs more than 100.
                if (firstRepeat && (pressTime > 500)) {
                    firstRepeat = false;
                    pressTime -= 500;
                    onMousePressedRepeat(pressed);
                }
                if (!firstRepeat) while (pressTime > 100) {
                    pressTime -= 100;
                    onMousePressedRepeat(pressed);
                }
            }
            super.update(ui,millis);
        }
    }
}
