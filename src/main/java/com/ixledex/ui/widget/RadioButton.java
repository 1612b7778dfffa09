/*
 * A check box styled as a radio button that listens to its own changes and, when it becomes
 * selected, makes its group select it as the single choice.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;

public class RadioButton extends CheckBox implements ChangeListener {

	private RadioGroup group;

	public RadioButton() {
		getCheckButton().setStyle("radioButton-default");
		getCheckButton().setUnselectable(false);
		addChangeListener(this);
	}
	
	public RadioButton(Widget widget) {
		this();
		setAdditionalWidget(widget);
	}
	
	public final RadioGroup getGroup() {
		return group;
	}

	public final void setGroup(RadioGroup group) {
		this.group = group;
	}
	
	
	/**
	 * Handles the state change of the radio button.
	 */
	@Override
	public final void stateChanged(ChangeEvent e) {
		RadioGroup group = getGroup();
		if (group != null && isSelected()) {
			group.setSelected(this);
		}
	}

}
