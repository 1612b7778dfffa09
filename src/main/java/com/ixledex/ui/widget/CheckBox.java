/*
 * Horizontal panel holding a left-anchored check button and at most one additional widget, which
 * is anchored left and fills the remaining width. Selection state, change listeners and action
 * handling are forwarded to the check button, and a click on the panel outside that button toggles
 * it too. The text accessors require the additional widget to be a Label and throw
 * IllegalStateException otherwise, including when it is null.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class CheckBox extends Panel {
    private Widget additionalWidget;
    private final CheckButton checkButton;

    public CheckBox() {
        setInsets(0, 0, 0, 0);
        checkButton = new CheckButton();
        checkButton.getConstraint().anchor = Anchor.Left;
        // super.add is needed because this class's add is overridden to replace the additional
        // widget.
        super.add(checkButton);
        setLayout(new LinearLayout(Orientation.horizontal));
    }

    public CheckBox(Widget additional) {
        this();
        setAdditionalWidget(additional);
    }

    /**
     * instanceof is false for null, so this also throws when no additional widget is set.
     */
    private final Label buildNotifyEventIndexMap() {
        if (!(additionalWidget instanceof Label)) {
            throw new IllegalStateException("additional widget is not a Label");
        }
        return ((Label)additionalWidget);
    }

    /**
     * Replaces the current additional widget instead of appending a child, and always reports
     * success.
     */
    @Override
    public boolean add(Widget w) {
        setAdditionalWidget(w);
        return true;
    }

    @Override
    public final boolean addChangeListener(ChangeListener l) {
        return checkButton.addChangeListener(l);
    }

    public final Widget getAdditionalWidget() {
        return additionalWidget;
    }

    public final CheckButton getCheckButton() {
        return checkButton;
    }

    public final String getText() {
        return (buildNotifyEventIndexMap()).getText();
    }

    public final Object getTextObject() {
        return (buildNotifyEventIndexMap()).getTextObject();
    }

    public boolean isSelected() {
        return checkButton.isSelected();
    }

    public final boolean isValueAdjusting() {
        return checkButton.isValueAdjusting();
    }

    @Override
    protected void onActionPerformed(UI ui, ActionEvent e) {
        super.onActionPerformed(ui, e);
        // Forwarding the panel's action makes the check button toggle as if it had been clicked
        // itself.
        checkButton.onActionPerformed(ui, e);
    }

    @Override
    protected boolean onMouseClicked(UI ui, MouseEvent e) {
        boolean result = super.onMouseClicked(ui, e);

        // Toggles only when the click falls outside the check button's area, and then marks the
        // click as handled.
        if(!checkButton.isOver(e.getX(),e.getY())){
            checkButton.onActionPerformed(ui,new ActionEvent(this,1001,0L,"",0));
            result = true;
        }

        return result;
    }

    @Override
    public final boolean removeChangeListener(ChangeListener l) {
        return checkButton.removeChangeListener(l);
    }

    public final void setAdditionalWidget(Widget w) {
        // The previous widget is removed first so that replacing it does not leave both in the
        // panel.
        if (additionalWidget != null) {
            this.remove(additionalWidget);
        }
        additionalWidget = w;
        // Passing null just clears the additional widget; later text accessors then throw.
        if (w != null) {
            Constraint c = w.getConstraint();
            c.anchor = Anchor.Left;
            c.fillWidth = true;
            super.add(w);
        }
    }

    public final void setCheckStyle(String style) {
        checkButton.setStyle(style);
    }

    public void setSelected(boolean selected) {
        checkButton.setSelected(selected);
    }

    public final void setText(String text) {
        buildNotifyEventIndexMap().setText(text);
    }

    public final void setTextObject(Object textObject) {
        buildNotifyEventIndexMap().setTextObject(textObject);
    }
}
