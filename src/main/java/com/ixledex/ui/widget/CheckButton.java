/*
 * Toggle button that draws one of six check sprites, chosen by selection state, focus and
 * mouse-over, centred inside its bounds on top of the normal button rendering. An action flips the
 * selection when the button is editable, and change listeners are notified only when the value
 * actually changes. While a toggle triggered by an action runs, isValueAdjusting reports true and
 * setSelected may refuse to deselect. The minimum size is the larger of the background's fixed
 * part and the current check sprite, per auto-packed axis.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

public class CheckButton extends Button {
    /**
     * Static scratch objects shared by every instance and overwritten on each renderGL call.
     */
    private final static Size tempSize = new Size();
    private final static Size spriteSize = new Size();
    private final static Point offset = new Point();

    private boolean selected = false;
    private Sprite check;
    private Sprite checkFocus;
    private Sprite checkOver;
    private Sprite uncheck;
    private Sprite uncheckFocus;
    private Sprite uncheckOver;

    /**
     * True only during the toggle in onActionPerformed, so listeners can see isValueAdjusting()
     * true for changes caused by an action.
     */
    private boolean adjusting;
    /**
     * When false, an action cannot clear the selection, though a direct setSelected(false) still
     * can.
     */
    private boolean unselectable;
    private boolean editable;

    public CheckButton() {
        setStyle("checkButton-default");
        adjusting = false;
        unselectable = true;
        editable = true;
        setAutoPack(true);
    }

    @Override
    public final boolean addChangeListener(ChangeListener l) {
        return super.addChangeListener(l);
    }

    public final Sprite getCheck() {
        return check;
    }

    public final Sprite getCheckFocus() {
        return checkFocus;
    }

    public final Sprite getCheckOver() {
        return checkOver;
    }

    /**
     * Returns the check sprite to draw.
     * For the current selection state, the focus variant is used when the button
     * has focus and that variant is set, else the over variant when the mouse is
     * over and that variant is set, else the plain sprite.
     * @return The sprite to draw for the current state of the checkbox,
     *         or {@code null} if absent.
     */
    protected Sprite getCurrentCheck() {
        Sprite c;

        if (selected) {
            c = check;
            if (hasFocus() && checkFocus != null)
                c = checkFocus;
            else if (isMouseOver() && checkOver != null)
                c = checkOver;
        } else {
            c = uncheck;
            if (hasFocus() && uncheckFocus != null)
                c = uncheckFocus;
            else if (isMouseOver() && uncheckOver != null)
                c = uncheckOver;
        }

        return c;
    }

    public final Sprite getUncheck() {
        return uncheck;
    }

    public final Sprite getUncheckFocus() {
        return uncheckFocus;
    }

    public final Sprite getUncheckOver() {
        return uncheckOver;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final boolean isSelected() {
        return selected;
    }

    @Deprecated
    public final boolean isUnselectable() {
        return unselectable;
    }

    public final boolean isValueAdjusting() {
        return adjusting;
    }

    @Override
    protected void onActionPerformed(UI ui, ActionEvent e) {
        super.onActionPerformed(ui, e);

        // A non-editable button still passes the action to the superclass, but its selection stays
        // unchanged.
        if (editable) {
            adjusting = true;
            setSelected(!isSelected());
            // Reset right after the toggle so later direct setSelected calls are not restricted.
            adjusting = false;
        }
    }

    @Override
    public final boolean removeChangeListener(ChangeListener l) {
        return super.removeChangeListener(l);
    }

    @Override
    protected void renderGL(UI ui) {
        super.renderGL(ui);

        // Foreground drawing is gated by the inherited RENDER_FOREGROUND flag; the background is
        // drawn by the superclass either way.
        if (RENDER_FOREGROUND) {
            Sprite check = getCurrentCheck();
            if (check != null) {
                SpriteRenderer r = ui.getSpriteRenderer();
                int aX = getLocationXOnScreen();
                int aY = getLocationYOnScreen();
                int aW = getWidthOnScreen();
                int aH = getHeightOnScreen();
                int iW = check.getWidth();
                int iH = check.getHeight();
                tempSize.set(aW, aH);
                spriteSize.set(iW, iH);
                // Computes the offset that centres the sprite within the widget's on-screen width
                // and height.
                Anchor.Center.getCenteringOffset(offset, tempSize, spriteSize);
                r.renderSprite(aX + offset.x, aY + offset.y, spriteSize.width,
                        spriteSize.height, check, isEnabledHerited() ? 1 : getDisableFade());
            }
        }
    }

    public final void setCheck(Sprite check) {
        this.check = check;
    }

    public final void setCheckFocus(Sprite checkFocus) {
        this.checkFocus = checkFocus;
    }

    public final void setCheckOver(Sprite checkOver) {
        this.checkOver = checkOver;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setSelected(boolean selected) {
        // Example: during an action with unselectable false, setSelected(false) returns at once,
        // while setSelected(true) and any call made outside an action continue.
        if (adjusting && !unselectable && !selected) return;
        // Setting the current value again fires no change event.
        if (this.selected != selected) {
            this.selected = selected;
            fireChange();
        }
    }

    public final void setUncheck(Sprite uncheck) {
        this.uncheck = uncheck;
    }

    public final void setUncheckFocus(Sprite uncheckFocus) {
        this.uncheckFocus = uncheckFocus;
    }

    public final void setUncheckOver(Sprite uncheckOver) {
        this.uncheckOver = uncheckOver;
    }

    /**
     * @param unselectable whether a user action may deselect the button.
     */
    @Deprecated
    public final void setUnselectable(boolean unselectable) {
        this.unselectable = unselectable;
    }

    @Override
    protected void updateMinViewport(Viewport v) {
        int bgW = 0;
        int bgH = 0;
        Sprite background = getRefBackground();
        if (background != null) {
            // Only the background's non-stretchable part counts: a 30-wide background with a
            // scale-9 width of 10 adds 20.
            if (isAutoPackWidth()) bgW = background.getWidth() - background.getScale9Width();
            if (isAutoPackHeight()) bgH = background.getHeight() - background.getScale9Height();
        }
        int imgW = 0;
        int imgH = 0;
        // Uses the sprite for the current state, so the minimum size can change with selection,
        // focus or mouse-over.
        Sprite check = getCurrentCheck();
        if (check != null) {
            if (isAutoPackWidth()) imgW = check.getWidth();
            if (isAutoPackHeight()) imgH = check.getHeight();
        }
        // Example: background part 20 and check sprite 16 give a minimum width of 20; axes without
        // auto-pack stay 0.
        v.set(0, 0, MathFunc.max(imgW, bgW), MathFunc.max(imgH, bgH));
    }
}
