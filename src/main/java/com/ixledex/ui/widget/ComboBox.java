/*
 * Presents a selectable value as a label plus a button and, on request, opens a scrolling popup
 * list of the same elements above or below the box. The outer class owns the element array and the
 * selected index. The inner list and scroll pane forward resize, visibility and key events back to
 * it through their owner reference, so popup height, placement and scroll position are recomputed
 * from that outer state. Selection changes go through setSelectedIndex, which clamps the index,
 * updates the label and fires change listeners. The valueAdjusting flag is raised around changes
 * that come from key or popup input.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class ComboBox
	extends Panel
{
	/**
	 * Scroll step last used to size the popup; ComboBoxPopup compares it on resize so the layout
	 * is rebuilt only when the list's step has changed.
	 */
	private int lastScrollStep;
	private final Array elements;
	/**
	 * Index into elements, or -1 only while elements is empty, because setSelectedIndex clamps
	 * every other value into range.
	 */
	private int selectedIndex;
	/**
	 * Gates key and mouse handling on the box itself and, together with a non-empty element list,
	 * the enabled state of the button.
	 */
	private boolean editable;
	/**
	 * True only during a setSelectedIndex call triggered by keys or by picking from the popup, so
	 * listeners can use isValueAdjusting to tell those changes apart.
	 */
	private boolean valueAdjusting;
	/**
	 * Maximum number of rows the popup shows before it must scroll; read each time the popup
	 * layout is rebuilt.
	 */
	private int numVisiblePopupElements;
	private final ComboBoxList list;
	private final ComboBoxPopup popup;
	private final Label label;
	private final Button button;

	class ComboBoxList
		extends List
	{
		private ComboBox owner;
		/**
		 * Set when the list becomes visible, so that hiding it later hands focus back to the combo
		 * box once.
		 */
		private boolean focusPending;

		ComboBoxList()
		{
			this.owner = ComboBox.this;
		}

		protected void notifyEvent( NotifyEvent event )
		{
			super.notifyEvent( event );

			switch ( event ) {
				case resized:
					this.owner.buildNotifyEventIndexMap();
					break;
				case visible:
					if ( isVisibleHerited() ) {
						this.focusPending = true;
						// Deferred through notifyEventDelay; the ensureVisible case below then
						// scrolls to the selected row.
						this.notifyEventDelay( NotifyEvent.ensureVisible );
					}
					else if ( this.focusPending ) {
						this.focusPending = false;
						this.owner.requestFocus();
					}
					break;
				case ensureVisible:
					int size = this.owner.elements.size();
					// The offset counts from the last element: with 10 elements, index 2 selected
					// and a step of 20, (9 - 2) * 20 = 140.
					ComboBox.this.popup.ensureValueVisible( ( ( size - 1 ) - this.owner.selectedIndex ) * this.owner.popup.getVerticalScroll()
						.getStep() );
					break;
			}
		}

		protected void onActionPerformed( UI ui, ActionEvent event )
		{
			super.onActionPerformed( ui, event );

			// Raised only around copying the list's choice into the box, so change listeners fired
			// inside see isValueAdjusting() as true.
			this.owner.valueAdjusting = true;
			this.owner.setSelectedIndex( this.getSelectedIndex() );
			this.owner.valueAdjusting = false;
			this.owner.popup.setVisible( false );
		}

		protected boolean onKeyPressed( UI ui, KeyEvent event )
		{
			boolean success = super.onKeyPressed( ui, event );

			// While the pointer is over either popup scroll bar these keys get only the base
			// handling; otherwise the view follows the pre-selected row, using the same
			// last-element-based offset as ensureVisible.
			if ( !this.owner.popup.getHorizontalScroll().isMouseOver() &&
				!this.owner.popup.getVerticalScroll().isMouseOver() ) {
				switch ( event.getKeyCode() ) {
					case 38:
					case 40:
						int size = this.owner.elements.size();
						ComboBox.this.popup.ensureValueVisible( ( ( size - 1 ) - this.owner.list.getPreSelectedIndex() ) *
							this.owner.popup.getVerticalScroll().getStep() );
						success = true;
						break;
				}
			}

			return success;
		}
	}

	class ComboBoxPopup
		extends ScrollPane
	{
		private ComboBox owner;

		ComboBoxPopup()
		{
			this.owner = ComboBox.this;
		}

		protected void notifyEvent( NotifyEvent event )
		{
			super.notifyEvent( event );

			if ( event == NotifyEvent.resized
				&& this.owner.lastScrollStep != this.owner.list.getStepForVerticalScrolling() ) {
				this.owner.buildNotifyEventIndexMap();
			}
		}
	}

	/**
	 * Sizes the popup to min(numVisiblePopupElements, size) rows of the list's scroll step, for
	 * example 4 visible of 10 elements at step 20 gives 80. It also sets horizontal scrolling to
	 * half the viewport width, places the popup and queues a scroll to the selection. It does
	 * nothing while there are no elements.
	 */
	private final void buildNotifyEventIndexMap()
	{
		int size = this.elements.size();

		if ( size > 0 ) {
			// Recorded so ComboBoxPopup can detect a later step change.
			int step = this.lastScrollStep = this.list.getStepForVerticalScrolling();
			int height = MathFunc.min( this.numVisiblePopupElements, size ) * step;

			this.popup.getContainter().requestHeight( height );

			Viewport viewport = this.popup.getContainter().getViewport();

			this.popup.setHorizontalScrollStep( viewport.width / 2 );

			// open below the box if there is room above the popup height, otherwise above it
			if ( this.getLocationYOnScreen() >= height ) {
				this.popup.setLocation( this.getInsetsLeft(), this.getInsetsBottom() - 1 );
				this.popup.setLocationAnchor( Anchor.TopLeft );
				this.popup.setLocationRefAnchor( Anchor.BotLeft );
			}
			else {
				this.popup.setLocation( this.getInsetsLeft(), -this.getInsetsTop() + 1 );
				this.popup.setLocationAnchor( Anchor.BotLeft );
				this.popup.setLocationRefAnchor( Anchor.TopLeft );
			}

			this.list.notifyEventDelay( NotifyEvent.ensureVisible );
		}
	}

	private final void refreshElements( Object currentElement )
	{
		this.button.setEnabled( this.editable && !this.elements.isEmpty() );
		this.list.setElements( this.elements );
		// Kept to detect a replacement where the selected element changes but its index does not,
		// since setSelectedIndex then fires nothing.
		final int previousIndex = this.selectedIndex;
		this.setSelectedElement( currentElement );
		Object element = this.getSelectedElement();
		// Example: [a, b] with a selected is replaced by [c, d]; a is absent, so the index clamps
		// back to 0, unchanged, and c is shown and the change fired here. Had b been selected, the
		// index would move from 1 to 0 and setSelectedIndex would already have fired.
		if ( this.selectedIndex == previousIndex
			&& ( element == null ? currentElement != null : !element.equals( currentElement ) ) ) {
			this.label.setTextObject( element );
			this.notifyEvent( NotifyEvent.resizeSync );
			this.fireChange();
		}
	}

	/**
	 * Returns false and leaves the popup hidden when there are no elements; otherwise it syncs the
	 * list's selection to the box before laying out, so the scroll target is the current value.
	 */
	private final boolean showPopup()
	{
		final boolean popupShown;

		if ( !this.elements.isEmpty() ) {
			this.list.setSelectedIndex( this.selectedIndex );
			this.buildNotifyEventIndexMap();
			int width = this.getViewportInternal().width;
			this.popup.setMinSize( 0, 0 );
			// Popup width follows the box's inner viewport width.
			this.popup.forceSize( width, 0 );
			this.popup.setVisible( true );
			popupShown = true;
		}
		else {
			popupShown = false;
		}

		return popupShown;
	}

	/**
	 * Starts with no elements and index -1. The final setElements(null) runs refreshElements on
	 * the empty list, which leaves the button disabled and fires no change, because the index and
	 * the null element are unchanged.
	 */
	public ComboBox()
	{
		this.setStyle( "comboBox-default" );

		this.elements = new Array();
		this.selectedIndex = -1;
		this.editable = true;
		this.valueAdjusting = false;
		this.numVisiblePopupElements = 4;

		this.list = new ComboBoxList();
		this.list.setStyle( null );
		this.list.setFocusable( true );
		this.list.setInsets( 0, 0, 0, 0 );

		this.popup = new ComboBoxPopup();
		this.popup.setVisible( false );
		this.popup.setInsets( 0, 0, 0, 0 );
		this.popup.setStyle( "panelWithBorder-default" );
		this.popup.setAutoPackHeight( true );
		this.popup.add( this.list );
		this.popup.setLocationRef2( this );

		this.label = new Label();
		this.label.setFocusOwner( this );
		this.label.setStyle( "labelWithBorder-default" );
		this.label.setTextAnchor( Anchor.Left );
		this.label.setInsets( 0, 0, 0, 0 );

		Constraint c = this.label.getConstraint();
		c.gridX = 0;
		c.fillWidth = true;
		c.fillHeight = true;
		c.weightX = 1f;
		c.weightY = 1f;
		c.anchor = Anchor.Left;

		this.button = new Button();
		this.button.setFocusOwner( this );
		this.button.setEnabled( false );
		this.button.setStyle( "buttonDown-default" );
		this.button.setInsets( 0, 0, 0, 0 );

		c = this.button.getConstraint();
		c.gridX = 1;
		c.anchor = Anchor.Right;

		this.setLayout( new GridLayout() );
		this.add( this.label );
		this.add( this.button );
		this.setPopup( this.popup );

		this.setElements( (Object[])null );
	}

	public final boolean addChangeListener( ChangeListener changeListener )
	{
		return super.addChangeListener( changeListener );
	}

	public final float[] getColor()
	{
		return this.label.getColor();
	}

	public final float[] getColorOver()
	{
		return this.label.getColorOver();
	}

	public final float[] getColorPress()
	{
		return this.label.getColorPress();
	}

	public final Object getElement( int index )
	{
		return index >= 0 && index < this.elements.size() ? this.elements.get( index ) : null;
	}

	public final int getNumElements()
	{
		return this.elements.size();
	}

	public final int getNumVisiblePopupElements()
	{
		return this.numVisiblePopupElements;
	}

	public final Object getSelectedElement()
	{
		return this.getElement( this.selectedIndex );
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public final boolean isContentsFillWidth()
	{
		return this.list.getConstraint().fillWidth;
	}

	public final boolean isEditable()
	{
		return this.editable;
	}

	public final boolean isFitToContents()
	{
		return this.label.isFitToContents();
	}

	public final boolean isValueAdjusting()
	{
		return this.valueAdjusting;
	}

	protected boolean onKeyPressed( UI ui, KeyEvent event )
	{
		boolean success = super.onKeyPressed( ui, event );

		// With editing on, these two key codes step the selection by one in either direction; at
		// either end the clamp in setSelectedIndex keeps the index, so no change is fired.
		if ( this.editable ) {
			int kc = event.getKeyCode();

			if ( kc == 40 ) {
				this.valueAdjusting = true;
				this.setSelectedIndex( this.selectedIndex + 1 );
				this.valueAdjusting = false;
				success = true;
			}
			else if ( kc == 38 ) {
				this.valueAdjusting = true;
				this.setSelectedIndex( this.selectedIndex - 1 );
				this.valueAdjusting = false;
				success = true;
			}
		}

		return success;
	}

	protected boolean onKeyReleased( UI ui, KeyEvent event )
	{
		boolean success = super.onKeyReleased( ui, event );

		// The result of showPopup replaces the base handler's result, so the event counts as
		// unhandled for an empty box.
		if ( this.editable && event.getKeyCode() == 10 ) {
			success = this.showPopup();
		}

		return success;
	}

	protected boolean onMousePressed( UI ui, MouseEvent event )
	{
		boolean success = super.onMousePressed( ui, event );

		if ( this.editable ) {
			// Reports the event as handled for button 1 even when showPopup opens nothing because
			// the box is empty.
			if ( event.getButton() == 1 ) {
				this.showPopup();
				success = true;
			}
		}

		return success;
	}

	public final boolean removeChangeListener( ChangeListener changeListener )
	{
		return super.removeChangeListener( changeListener );
	}

	public final void setColor( Color4 col )
	{
		this.label.setColor( col );
	}

	public final void setColorOver( Color4 col )
	{
		this.label.setColorOver( col );
	}

	public final void setColorPress( Color4 col )
	{
		this.label.setColorPress( col );
	}

	public final void setContentsFillWidth( boolean fill )
	{
		this.list.getConstraint().fillWidth = fill;
	}

	public final void setEditable( boolean value )
	{
		this.editable = value;
		// The button stays disabled while there are no elements, whatever the flag.
		this.button.setEnabled( value && !this.elements.isEmpty() );
	}

	public final void setElements( Iterable elements )
	{
		// Read before clearing, because getSelectedElement looks up the old array.
		Object currentElement = this.getSelectedElement();

		this.elements.clear();

		if ( elements != null ) {
			this.elements.addElements( elements );
		}

		this.refreshElements( currentElement );
	}

	public final void setElements( Object... elements )
	{
		final Object currentElement = this.getSelectedElement();

		this.elements.clear();

		if ( elements != null ) {
			for ( int i = 0; i < elements.length; i++ ) {
				Object element = elements[i];
				this.elements.add( element );
			}
		}

		this.refreshElements( currentElement );
	}

	public final void setFitToContents( boolean value )
	{
		this.label.setFitToContents( value );
	}

	public final void setNumVisiblePopupElements( int elements )
	{
		// Takes effect the next time the popup layout is rebuilt; 0 gives a zero-height popup.
		this.numVisiblePopupElements = elements;
	}

	public final boolean setSelectedElement( Object element )
	{
		int index = this.elements.indexOf( element );

		this.setSelectedIndex( index );

		// False when the element is absent, though with a non-empty list the negative index still
		// moves the selection to 0.
		return index >= 0 && this.selectedIndex == index;
	}

	public final void setSelectedIndex( int selectedIndex )
	{
		final boolean valueChanged;
		final int newIndex;

		if ( selectedIndex >= 0 && selectedIndex < this.elements.size() ) {
			newIndex = selectedIndex;
		}
		else {
			// Out-of-range input clamps: a negative index with elements gives 0, an index that is
			// too large gives the last index, and an empty list gives -1. For example, with size
			// 3, -1 becomes 0 and 5 becomes 2.
			newIndex = !this.elements.isEmpty() && selectedIndex < 0 ? 0 : this.elements.size() - 1;
		}
		valueChanged = this.selectedIndex != newIndex;

		this.selectedIndex = newIndex;

		// Listeners fire only when the stored index moves; the same index holding a different
		// element is handled by refreshElements.
		if ( valueChanged ) {
			Object element = this.getSelectedElement();
			this.label.setTextObject( element );
			this.notifyEvent( NotifyEvent.resizeSync );
			this.fireChange();
		}
	}
}
