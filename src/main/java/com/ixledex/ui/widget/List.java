/*
 * Shows a sequence of elements as child widgets built by a pluggable IElementWidget and placed on
 * a grid, tracking one selected and one pre-selected index. setElements and addElement build one
 * widget per element, then refreshSelection clamps and re-announces the selection and pushes each
 * element's state back to the IElementWidget. Arrow keys move the pre-selection, while Enter, or
 * actionOn called from an element widget, commits it and fires an action with valueAdjusting
 * raised. A selection change scrolls the element into view when the list sits in a
 * ScrollPaneContainer.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

import app.render.DefaultElementWidget;

/**
 * Every {@link Widget} inside a list has its grid place sets automatically<br>
 * x = index % elements per row
 * y = -(index / elements per row)
 *
 */
public class List extends Panel implements IScrollable {
	public enum ElementState {
		selected, preSelected, unselected
	}
	
	/**
	 * Shared by every list that keeps the default element widget.
	 */
	private static final IElementWidget defaultElementWidget = new DefaultElementWidget();
	
	/**
	 * True only while actionOn or Enter handles a commit, so listeners can tell those commits
	 * apart from other selection changes.
	 */
	private boolean valueAdjusting;
	
	private int elementsPerRow;
	/**
	 * Both indices use -1 for none; preSelectedIndex is the keyboard or mouse highlight that Enter
	 * turns into the selection.
	 */
	private int preSelectedIndex;
	private int selectedIndex;
	
	private IElementWidget elementWidget;

	public List() {
		super();

		this.elementsPerRow = 1;
		this.elementWidget = getDefaultElementWidget();
		setStyle("list-default");

		this.selectedIndex = -1;
		this.preSelectedIndex = -1;
		this.valueAdjusting = false;
		
		setLayout(new GridLayout());
		
		// start with no elements
		setElements((Object[])null);
	}

	/**
	 * Each element widget fills its cell with weight 1 on both axes, so cells share spare space
	 * evenly.
	 */
	private Widget createElementWidget (int elementIndex, Object element) {
		final Widget w = elementWidget.createWidgetFromElement(this, elementIndex, element);
		final Constraint constraint = w.getConstraint();
		constraint.setFill(true,true);
		constraint.setWeight(1.0f,1.0f);
		placeWidget(w, elementIndex);
		return w;
	}
	
	/**
	 * When both indices point at the same element, selected wins over preSelected.
	 */
	private final void buildNotifyEventIndexMap () {
		int elementCount = getNumWidgets();

		for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
			final ElementState state = elementIndex == selectedIndex ? ElementState.selected
				: (elementIndex == preSelectedIndex ? ElementState.preSelected : ElementState.unselected);
			elementWidget.updateElementWidgetState(this, elementIndex, state);
		}
	}

	private void placeWidget (Widget widget, int elementIndex) {
		// Example: with 3 per row, index 4 goes to (1, -1); rows run toward negative y.
		widget.getConstraint().setGrid(elementIndex % elementsPerRow, -(elementIndex / elementsPerRow)); 
	}
	
	private final void refreshSelection() {
		// refresh elements
		final int selectedIndex = this.selectedIndex;
		this.selectedIndex = selectedIndex == -1 ? -1 : Integer.MIN_VALUE;
		setSelectedIndex(selectedIndex);
		// States are rebuilt again because setSelectedIndex only rebuilds them on a change, which
		// does not happen when the list is empty.
		buildNotifyEventIndexMap();
	}

	public static IElementWidget getDefaultElementWidget() { return defaultElementWidget; }

	/**
	 * select then fires selection action
	 */
	public void actionOn (UI ui, InputEvent cause, int index) {
		// The change event from setSelectedIndex is fired while valueAdjusting is already true.
		valueAdjusting = true;
		setSelectedIndex(index);
		fireAction(ui, cause);
		valueAdjusting = false;
	}

	@Override
	public final boolean addActionListener(ActionListener listener) {
		return super.addActionListener(listener);
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}
	
	public final void addElement(Object element) {
		// The new widget gets the next index, so it lands after the last element in the grid.
		add(createElementWidget(getNumWidgets(), element));
		refreshSelection();
	}

	public final void ensureVisible (int elementIndex) {
		int elementCount = getNumWidgets();
		if (elementIndex >= 0 && elementIndex < elementCount) {
			ensureVisible(getWidget(elementIndex));
		}
	}

	protected final void ensureVisible (Widget widget) {
		final Panel parent = getParent();
		// Scrolling happens only when the list is the direct child of a ScrollPaneContainer.
		if (parent instanceof ScrollPaneContainer) {
			((ScrollPaneContainer)parent).scroller.ensureVisible(widget);
		}
	}

	public final void ensureVisible (Object element) {
		final int elementIndex = indexOf(element);
		if (elementIndex >= 0) {
			ensureVisible(getWidget(elementIndex));
		}
	}
	
	public final Object getElement(int elementIndex) {
		final int elementCount = getNumWidgets();
		// Out-of-range indices, including -1 for no selection, give null.
		return elementIndex >= 0 && elementIndex < elementCount ? elementWidget.getElementFromWidget(this, elementIndex) : null;
	}

	public final int getNumElements() {
		return getNumWidgets();
	}
	
	public int getNumElementsPerRow() { return elementsPerRow; }

	protected final int getPreSelectedIndex() {
		return preSelectedIndex;
	}
	
	public final Object getSelectedElement() {
		return getElement(selectedIndex);
	}

	public final int getSelectedIndex() { return selectedIndex; }

	/** return value in pixel if only visible on horizontal aspect */
	@Override
	public final int getStepForHorizontalScrolling () { return -1; }

	/** return value in pixel if only visible on vertical aspect */
	@Override
	public final int getStepForVerticalScrolling () {
		// One vertical scroll step is the first element's on-screen height, or -1 when there is no
		// first widget.
		final Widget widget = getWidget(0);
		return widget == null ? -1 : widget.getHeightOnScreen(); 
	}

	public final int indexOf(Object element) {
		int elementCount = getNumWidgets();
		for (int i=0; i<elementCount; i++) {
			// Matches by reference, not equals, so an equal but distinct object is not found.
			if (elementWidget.getElementFromWidget(this, i) == element) {
				return i;
			}
		}
		return -1;
	}

	public final boolean isElementEnabled (int index) {
		return getWidget(index).isEnabled();
	}

	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean captured = super.onKeyPressed(ui, event);

		switch(event.getKeyCode()) {
		case 40: // down arrow
			// Without a pre-selection, movement starts next to the selected element;
			// setPreSelectedIndex clamps, so pressing down on the last element stays there.
			setPreSelectedIndex(preSelectedIndex < 0 ? selectedIndex + 1 : preSelectedIndex + 1);
			captured = true;
			break;
		case 38: // up arrow
			setPreSelectedIndex(preSelectedIndex < 0 ? selectedIndex - 1 : preSelectedIndex - 1);
			captured = true;
			break;
		}
		return captured;
	}

	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent event) {
		boolean captured = super.onKeyReleased(ui, event);

		switch(event.getKeyCode()) {
			case 10: // enter
				captured = true;
			valueAdjusting = true;
			// A pending pre-selection is committed first; otherwise Enter re-fires the action for
			// the current selection, and with neither set no action fires.
			if (preSelectedIndex != -1) {
				setSelectedIndex(preSelectedIndex);
				fireAction(ui, event);
			} else if (selectedIndex != -1) {
				fireAction(ui, event);
			}
			valueAdjusting = false;
			break;
		}
		return captured;
	}

	@Override
	public final boolean removeActionListener(ActionListener listener) {
		return super.removeActionListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	public final void setElementEnabled (int index, boolean value) {
		getWidget(index).setEnabled(value);
		// Clearing moves the selection to the first other enabled element. With none, it goes
		// through setSelectedIndex(-1), which moves the selection to element 0.
		if (!value && selectedIndex == index) {
			int next = -1;
			for (int i = 0, n = getNumWidgets(); i < n && next < 0; i++) {
				if (i != index && isElementEnabled(i)) {
					next = i;
				}
			}
			setSelectedIndex(next);
		}
	}

	public void setElementWidget(IElementWidget widgetSource) {
		elementWidget = widgetSource;
	}

	public final void setElements (Iterable elements) {
		this.removeAll(false);
		
		if (elements != null) {
			int i = 0;
			for (Object element : elements) {
				// Children are added with the false flag, and a single sendNotifyEventChild
				// follows the whole batch.
				add(createElementWidget(i, element), false);
				i++;
			}
		}

		sendNotifyEventChild();
		refreshSelection();
	}
	
	@SafeVarargs
	public final void setElements (Object... elements) {
		this.removeAll(false);

		if (elements != null) {
			for (int i=0; i<elements.length; i++) {
				
				add(createElementWidget(i, elements[i]), false);
			}
		}

		sendNotifyEventChild();
		refreshSelection();
	}
	
	public void setNumElementsPerRow(int value) {
		// Every element is re-placed from its index and the layout resolved again; for example,
		// going from 1 to 2 per row moves index 3 from (0, -3) to (1, -1).
		if (elementsPerRow != value) {
			elementsPerRow = value;
			
			int elementCount = getNumWidgets();
			
			for (int i=0; i<elementCount; i++) {
				placeWidget(getWidget(i), i);
			}
			
			resolveLayout();
		}
	}

	protected final void setPreSelectedIndex(int elementIndex) {
		int elementCount = getNumWidgets();
		// Clamped into range, so 7 with 5 elements becomes 4, and an empty list forces -1; only an
		// actual change updates element states and scrolls.
		elementIndex = elementCount > 0 ? MathFunc.clamp(elementIndex, 0, elementCount - 1) : -1;
		if (preSelectedIndex != elementIndex) {
			preSelectedIndex = elementIndex;
			buildNotifyEventIndexMap();
			ensureVisible(preSelectedIndex);
		}
	}

	public final void setSelectedElement(Object element) {
		final int elementIndex = indexOf(element);
		if (elementIndex >= 0) {
			setSelectedIndex(elementIndex);
		}
	}

	public final void setSelectedIndex(int elementIndex) {
		final boolean changed;
		final int elementCount = getNumWidgets();

		// Any out-of-range index, -1 included, falls back to the first element, or to -1 when the
		// list is empty.
		if (elementIndex < 0 || elementIndex >= elementCount) {
			elementIndex = elementCount > 0 ? 0 : -1;
			changed = this.selectedIndex != elementIndex;
			this.selectedIndex = elementIndex;
		} else {
			changed = this.selectedIndex != elementIndex;
			this.selectedIndex = elementIndex;
		}

		if (changed) {
			// A change drops the pre-selection, updates element states, scrolls the selection into
			// view and notifies change listeners.
			this.preSelectedIndex = -1;
			buildNotifyEventIndexMap();
			ensureVisible(selectedIndex);
			fireChange();
		}
	}
}
