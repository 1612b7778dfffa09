/*
 * Makes each list element a Label that shows the element, through an anonymous subclass that
 * remembers its list and index: a mouse press pre-selects that index and an action commits it
 * through actionOn. Elements are read back from the Label's text object, and selection states
 * leave the Label's look unchanged.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class ListElementLabel implements IElementWidget {

	@Override
	public Widget createWidgetFromElement (final List list, final int index, Object element) {
		Label w;
		w = new Label(element) {
			// forwards the action to the list with this element's index
			@Override
			protected void onActionPerformed(UI ui, ActionEvent cause) {
				super.onActionPerformed(ui, cause);
				list.actionOn(ui, cause, index);
			}
			
			@Override
			protected boolean onMousePressed(UI ui, MouseEvent cause) {
				boolean consumed = super.onMousePressed(ui, cause);
				list.setPreSelectedIndex(index);
				return consumed;
			}
		};
		return w;
	}

	@Override
	public Object getElementFromWidget(List source, int index) {
		return ((Label)source.getWidget(index)).getTextObject();
	}

	@Override
	public void updateElementWidgetState(List source, int index, List.ElementState state) {
	}
	
}
