/*
 * Keeps a set of radio buttons with at most one selected and tells listeners when the selection
 * changes. Buttons point back to the group through setGroup, and a button's own selection calls
 * setSelected, which rewrites every member's state and fires a change only when the selection
 * differs.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

public class RadioGroup {

	private RadioButton selectedButton;
	private final Array buttons = new Array();
	private final Array changeListeners = new Array();

	/**
	 * A button already present returns true with no change; a selected newcomer becomes the
	 * selection if there is none, otherwise it is unselected so the earlier choice stays.
	 */
	public final boolean add(RadioButton button) {
		if (button == null) {
			return false;
		}
		
		boolean result;
		if (buttons.contains(button)) {
			result = true;
		} else {

			result = buttons.add(button);
			if (result) {
				if (button.isSelected()) {
					if (selectedButton == null) {
						setSelected(button);
					} else {
						button.setSelected(false);
					}
				}
				button.setGroup(this);
			}
		}
		
		return result;
	}
	
	public boolean addChangeListener(ChangeListener listener) {
		return changeListeners.add(listener);
	}
	
	/**
	 * Detaches each button from the group, leaves its selected state as it is, and fires no change.
	 */
	public final void clear() {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			((RadioButton) buttons.get(i)).setGroup(null);
		}
		buttons.clear();
		selectedButton = null;
	}
	
	/**
	 * A listener that throws is logged and skipped, so the rest still run; the event source is the
	 * new selection, which may be null.
	 */
	protected void fireChange() {
		ChangeEvent evt = new ChangeEvent(selectedButton);
		onStateChanged(evt);
		for (int i = 0; i < changeListeners.size(); i++) {
			ChangeListener listener = (ChangeListener) changeListeners.get(i);
			try {
				listener.stateChanged(evt);
			} catch (Throwable e) {
				Log.printStack(e);
			}
		}
	}

	public final RadioButton getSelected() {
		return selectedButton;
	}

	protected void onStateChanged(ChangeEvent e) {

	}
	
	/**
	 * When the selected button leaves, the first remaining button that still reports selected
	 * takes over and fires a change; otherwise the selection becomes null silently.
	 */
	public final boolean remove(RadioButton button) {
		if (button == null) {
			return false;
		}
		
		boolean result = buttons.remove(button);
		if (result) {
			if (selectedButton == button) {
				selectedButton = null;
				
				for (int i = 0; i < buttons.size(); i++) {
					RadioButton b = (RadioButton) buttons.get(i);
					if (b.isSelected()) {
						setSelected(b);
						break;
					}
				}
			}
			button.setGroup(null);
		}
		
		return result;
	}
	
	public boolean removeChangeListener(ChangeListener listener) {
		return changeListeners.remove(listener);
	}
	
	/**
	 * A button outside the group throws IllegalArgumentException, and null clears the selection.
	 * Selecting a button may call back here through RadioButton.stateChanged, but the selection is
	 * already equal, so that nested call fires nothing.
	 */
	public final void setSelected(RadioButton button) {
		if (button != null && !buttons.contains(button)) {
			throw new IllegalArgumentException();
		}
		
		boolean changed = selectedButton != button;
		selectedButton = button;
		
		for (int i = 0; i < buttons.size(); i++) {
			RadioButton b = (RadioButton) buttons.get(i);
			b.setSelected(b == selectedButton);
		}

		if (changed) {
			fireChange();
		}
	}
}
