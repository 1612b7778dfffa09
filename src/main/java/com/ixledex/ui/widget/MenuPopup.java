/*
 * Shows a list of widgets as a scrollable menu. Each added widget becomes an Item row of three
 * grid cells: a background, the content, and an arrow button. Keys, hovering and Item activity set
 * selectedIndex, and changing it closes any open submenu through Menu.setSubMenu. showPopup puts
 * the popup in a wrapper panel that the UI shows as its popup. update then places the popup
 * against its reference widget and caps its size to the viewport, recomputing only after
 * lastViewportWidth is reset to -1 or the viewport size changes.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.util.HashMap;

/**
 * A list of components that show as a menu.
 * @see Menu
 */
public class MenuPopup extends ScrollPane {
	/** Used internally to track the highlighted menu item and close submenus. Should never be accessed. */
	private int selectedIndex;
	protected final Menu menu;
	protected Panel menuContainer;

	protected final Panel menuPanel;
	private Anchor defaultLocationAnchor;
	private boolean mouseDragged;
	protected int lastViewportWidth;
	private int lastViewportHeight;
	private final Array items;

	/** Should be set before first update. If the location should be adjusted to keep the menu on screen, else false. */
	private boolean adjustLocationAndAnchor;

	/** Creates a hidden menu popup without a parent menu. */
	public MenuPopup () {
		// With no parent menu, update uses the keep-in-viewport branch instead of placing the
		// popup against a reference widget.
		this(null);

		setVisible(false);
		setAdjustLocationAndAnchor(true);
	}

	MenuPopup (final Menu menu) {
		this.menu = menu;

		items = new Array();

		menuPanel = new Panel();
		menuPanel.setStyle("list-default");
		menuPanel.setLayout(new GridLayout());
		menuPanel.setInsets(0, 0, 0, 0);
		{
			final Constraint constraint = menuPanel.getConstraint();

			constraint.fillWidth = true;
			constraint.fillHeight = true;
		}
		menuPanel.moveDragUncatchable = true;

		setInsets(0, 0, 0, 0);
		setLocation(0, 0);
		// The popup's top-left corner is pinned to the reference's bottom-left, so by default it
		// opens below the reference.
		setLocationAnchor(Anchor.TopLeft);
		setLocationRefAnchor(Anchor.BotLeft);

		setContents(menuPanel);
		setVerticalScrollPercent(1F);
		setAutoPack(true);
		setFocusable(true);
	}

	/** {@inheritDoc} <hr> Use {@link MenuPopup#addSeparator()} for a separator. */
	@Override
	public final boolean add (final Widget widget) {
		// The Item is built before its widgets are added, so its constructor's three getNextGridY
		// calls all see the same count and share one row.
		final Item item = new Item(this, widget);
		items.add(item);

		menuPanel.add(item);
		menuPanel.add(item.content);
		menuPanel.add(item.actionButton);

		return true;
	}

	/** Adds a separator to the menu. */
	public final boolean addSeparator () {
		final Button button = new Button();
		button.setStyle("menuSeparator-default");
		{
			final Constraint constraint = button.getConstraint();

			constraint.gridX = 0;
			constraint.gridY = getNextGridY();
			constraint.weightX = 1F;
			constraint.gridWidth = 2;
			constraint.fillWidth = true;
		}
		// A separator adds one widget, so the next row's gridY drops by one instead of three.
		return menuPanel.add(button);
	}

	/** @return The next unoccupied {@link Constraint#gridY} value. */
	final protected int getNextGridY () {
		// The widget count grows with each row, so every row gets a distinct value. Example: after
		// one item (3 widgets) and one separator (1 widget) the next row is -4.
		return -menuPanel.getNumWidgets();
	}

	/** @return True if this menu popup contains actual menu items. */
	final protected boolean hasSubmenu () {
		// Counts only Items, not separators, so a popup holding only separators reports false.
		return !items.isEmpty();
	}

	/** Hides this menu popup. */
	public void hidePopup () {
		// When shown through showPopup, hiding the wrapper also hides this popup, because the
		// wrapper's setVisible forwards to it.
		if (menuContainer != null) {
			menuContainer.setVisible(false);
		} else {
			setVisible(false);
		}
	}

	/** @return If the location should be adjusted to keep the menu on screen, else false. */
	final public boolean isAdjustLocationAndAnchor () {
		return adjustLocationAndAnchor;
	}

	@Override
	protected void notifyEvent (NotifyEvent event) {
		super.notifyEvent(event);
		if (event == NotifyEvent.resized || event == NotifyEvent.moved) {
			// -1 never equals a real viewport width, so the next update recomputes both location
			// and maximum size.
			lastViewportWidth = -1;
		}
	}

	@Override
	protected boolean onKeyPressed (final UI ui, final KeyEvent event) {
		boolean updated = super.onKeyPressed(ui, event);

		switch (event.getKeyCode()) {
		case 38: // up
			// setSelectedIndex clamps the result, so Up on the first item and Down on the last
			// item leave the selection where it is.
			setSelectedIndex(selectedIndex - 1);
			updated = true;
			break;
		case 40: // down
			setSelectedIndex(selectedIndex + 1);
			updated = true;
			break;
		case 39: // right
		case 10: // enter
			// selectedIndex is -1 when there are no items, so this check also covers the empty
			// menu.
			if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
				((Item)items.get(selectedIndex)).updateViewportInternal(true);
				updated = true;
			}
			break;
		case 37: // left
			if (menu != null) {
				final Menu parent = menu.getParentMenu();
				if (parent != null) {
					// Closes the parent's open submenu, which is this one, and hands focus back to
					// the parent popup.
					Menu.setSubMenu(parent, null);
					parent.menuPopup.requestFocus();
					updated = true;
				}
			}
			break;
		}

		return updated;
	}

	@Override
	protected boolean onMouseDragged (final UI ui, final MouseEvent event) {
		final boolean updated = super.onMouseDragged(ui, event);
		// The flag is read by Item.onMouseReleased to suppress the action after a drag.
		// onMousePressed clears it.
		if (updated) mouseDragged = true;
		return updated;
	}

	@Override
	protected void onMouseEntered (final UI ui, final MouseEvent event) {
		super.onMouseEntered(ui, event);
		// Focus follows the pointer, and Item.update uses that focus to decide which row to
		// highlight.
		requestFocus();
	}

	@Override
	protected boolean onMousePressed (final UI ui, final MouseEvent event) {
		final boolean updated = super.onMousePressed(ui, event);
		mouseDragged = false;
		return updated;
	}

	/** {@inheritDoc} <hr> The response will be false if no item was removed. */
	@Override
	public final boolean remove (final Widget widget) {
		boolean removed;

		// The loop ends on the first matching Item or after the last one. Widgets that are not
		// item contents, such as separators, are removed from the panel directly.
		for (int i = 0;; i++) {
			if (i >= items.size()) {
				removed = menuPanel.remove(widget);
				break;
			}
			final Item item = (Item)items.get(i);
			if (item.content == widget) {
				items.remove(i);
				menuPanel.remove(item);
				menuPanel.remove(item.content);
				menuPanel.remove(item.actionButton);

				// Keeps the selection in range. If the list is now empty, the clamp gives -1.
				if (selectedIndex >= items.size()) setSelectedIndex(items.size() - 1);
				removed = true;
				break;
			}
		}

		return removed;
	}

	@Override
	public final void removeAll () {
		items.clear();
		menuPanel.removeAll();
	}

	/** Should be set before first update.
	 * @param adjustLocationAndAnchor If the location should be adjusted to keep the menu on screen. */
	final public void setAdjustLocationAndAnchor (final boolean adjustLocationAndAnchor) {
		this.adjustLocationAndAnchor = adjustLocationAndAnchor;
	}

	/** Selects the item at the clamped index and closes any open submenu if the selection changed. */
	final protected void setSelectedIndex (final int index) {
		int i = items.size();
		int clampedIndex;
		// Example: with 3 items, index 5 becomes 2 and index -1 becomes 0.
		if (i > 0) clampedIndex = MathFunc.clamp(index, 0, (i - 1));
		else clampedIndex = -1;

		if (selectedIndex != clampedIndex) {
			selectedIndex = clampedIndex;
			if (menu != null) Menu.setSubMenu(menu, null);
		}
	}

	/** @return True if the menu popup was shown. */
	public boolean showPopup (final UI ui, final Point location) {
		boolean showing = true;

		// Disabled or empty popups are not shown, and the call returns false.
		if (!isEnabledHerited() || (menuPanel.getNumWidgets() == 0)) {
			showing = false;
		} else {
			lastViewportWidth = -1;
			if (menuContainer == null) {
				// The wrapper is created once and reused for later showings.
				menuContainer = new MenuContainerWrapper();
				menuContainer.setInsets(0, 0, 0, 0);
			}
			// Clearing it first ensures the wrapper holds only this popup.
			menuContainer.removeAll();
			menuContainer.add(this);
			setLocation(location.x, location.y);
			menuContainer.setVisible(true);
			// Closes any submenu left open from an earlier showing.
			Menu.setSubMenu(menuContainer, null);
			ui.setPopup(menuContainer);
		}

		return showing;
	}

	/** @return A menu holding the items of this menu popup. */
	public final Menu toMenu () {
		// Builds fresh Items that share the original content widgets. The map swaps each old Item
		// and its action button for the new ones, and every other widget is added as is.
		final Menu menu = new Menu();
		final HashMap<Widget, Widget> map = new HashMap<Widget, Widget>();
		for (int i = 0; i < menuPanel.getNumWidgets(); i++) {
			final Widget widget = menuPanel.getWidget(i);
			// An exact class check, so subclasses of Item are copied as plain widgets.
			if (widget.getClass() == Item.class) {
				final Item item = (Item)widget;
				final Item newItem = new Item(menu.menuPopup, item.content);
				menu.menuPopup.items.add(newItem);

				map.put(item, newItem);
				map.put(item.actionButton, newItem.actionButton);
			}
			{
				// Within a row the Item comes before its action button, so the button's mapping
				// already exists by the time the loop reaches it.
				final Widget newWidget = map.get(widget);
				menu.menuPopup.menuPanel.add((newWidget != null)? newWidget: widget);
			}
		}
		return menu;
	}

	@Override
	public void update (final UI ui, final long time) {
		if (isVisibleHerited()) {
			super.update(ui, time);

			if (lastViewportWidth < 0) {
				if (menu == null) {
					if (adjustLocationAndAnchor) {
						// Captured on the first placement and reused, so every later placement
						// starts from the same anchor.
						if (defaultLocationAnchor == null) defaultLocationAnchor = getLocationAnchor();
						setLocationAndAnchorInViewport(getLocationX(), getLocationY(), defaultLocationAnchor, null,
							ui.getCurrentViewport());
					}
				} else {
					final Viewport viewport = ui.getCurrentViewport();

					// For a submenu this is its Item row in the parent popup, set in Item's
					// constructor.
					final Widget locationRef = getLocationRef2();
					final int locationRefX = locationRef.getLocationXOnScreen();
					final int locationRefY = locationRef.getLocationYOnScreen();
					final int locationRefWidth = locationRef.getWidthOnScreen();
					final int locationRefHeight = locationRef.getHeightOnScreen();

					final int width = getInsetsWidth() + menuPanel.getWidthOnScreen();
					int height = getInsetsHeight() + menuPanel.getHeightOnScreen();

					int locationX;
					int locationY;

					// Each value is the space left above or below the reference after fitting the
					// popup. A negative value means the popup does not fit on that side.
					final int heightAbove = (locationRefY - height);
					final int heightBelow = (viewport.height - (locationRefHeight + locationRefY + height));

					if (menu.isRoot()) {
						final int widthRight = (viewport.width - (locationRefX + width));

						final boolean vertLoc = (heightAbove < 0) && (heightBelow > heightAbove);

						if (vertLoc) {
							// The popup's bottom-left is pinned to the reference's top-left.
							setLocationAnchor(Anchor.BotLeft);
							setLocationRefAnchor(Anchor.TopLeft);
						}

						// Shifts left by any overflow. Example: viewport width 800, reference x
						// 700 and popup width 150 give widthRight -50, so the popup moves 50 to
						// the left. If it fits, the offset is 0.
						locationX = MathFunc.min(widthRight, 0);
						locationY = 0;
					} else {
						final int widthLeft = (locationRefX - menuPanel.getWidthOnScreen());
						final int widthRight = (viewport.width - (locationRefX + locationRefWidth + menuPanel
							.getWidthOnScreen()));

						// When the right side is short and the left side has more room, the popup
						// is pinned to the reference's left edge instead of its right edge.
						final boolean horizLoc = (widthRight < 0) && (widthLeft > widthRight);
						final boolean vertLoc = (heightAbove < 0) && (heightBelow > heightAbove);

						if (getHorizontalScroll().isVisibleAndEnabledHerited()) {
							height += getHorizontalScroll().getHeightOnScreen();
						}

						if (vertLoc) {
							if (horizLoc) {
								setLocationAnchor(Anchor.BotRight);
								setLocationRefAnchor(Anchor.BotLeft);
							} else {
								setLocationAnchor(Anchor.BotLeft);
								setLocationRefAnchor(Anchor.BotRight);
							}

							locationX = 0;
							// Example: viewport height 600, height 200 and reference y 500 give
							// min(-100, 0) = -100 and max(-100, -500) = -100. The offset never
							// goes past -locationRefY.
							locationY = MathFunc.max(MathFunc.min(viewport.height - (height + locationRefY), 0), -locationRefY);
						} else {
							if (horizLoc) {
								setLocationAnchor(Anchor.TopRight);
								setLocationRefAnchor(Anchor.TopLeft);
							} else {
								setLocationAnchor(Anchor.TopLeft);
								setLocationRefAnchor(Anchor.TopRight);
							}

							locationX = 0;
							final int locationRefBot = (locationRefY + locationRef.getHeightOnScreen());
							// Example: height 200, reference bottom 150 and viewport height 600
							// give min(max(50, 0), 450) = 50.
							locationY = MathFunc.min(MathFunc.max(height - locationRefBot, 0), viewport.height - locationRefBot);
						}
					}
					setLocation(locationX, locationY);
				}
			}

			final Viewport viewport = ui.getCurrentViewport();

			// The size cap is recomputed only when the viewport size changes or after a reset to
			// -1.
			if ((lastViewportWidth != viewport.width) || (lastViewportHeight != viewport.height)) {
				lastViewportWidth = viewport.width;
				lastViewportHeight = viewport.height;

				final Viewport currentViewport = ui.getCurrentViewport();

				// Example: x 100, width 300 and viewport width 350 give min(400, 250) = 250. A
				// negative result is raised to 0.
				int width = MathFunc.min(getLocationXOnScreen() + getWidthOnScreen(), currentViewport.width
					- getLocationXOnScreen());
				if (width <= 0) width = 0;

				int height = (getLocationAnchor().isTopAlign()? (getLocationYOnScreen() + getHeightOnScreen())
					: currentViewport.height - getLocationYOnScreen());
				if (height <= 0) height = 0;

				setMaxSize(width, height);

				if (items.size() != 0) {
					final Widget item = (Widget)items.get(0);
					// Scrolling moves one row of the first item's height vertically, and half the
					// container's viewport width horizontally.
					setVerticalScrollStep(item != null? item.getHeightOnScreen(): 1);
					setHorizontalScrollStep(getContainter().getViewport().width / 2);
				}
			}
		}
	}

	/**
	 * Wraps the popup for UI.setPopup and forwards visibility changes to it.
	 */
	final class MenuContainerWrapper extends Panel {
		private MenuPopup popup;

		@Override
		public final void setVisible (final boolean visible) {
			popup.setVisible(visible);
			super.setVisible(visible);
		}

		private MenuContainerWrapper () {
			popup = MenuPopup.this;
		}
	}

	/**
	 * The row's background widget spans both grid columns. The content sits in column 0 and the
	 * arrow button in column 1 of the same row.
	 */
	static class Item extends Widget {
		private final MenuPopup owner;

		private final Widget content;

		private final boolean isSubmenu;

		private final Button actionButton;

		Item (final MenuPopup owner, final Widget content) {
			this.owner = owner;
			{
				final Constraint constraint = getConstraint();
				constraint.gridX = 0;
				constraint.gridY = owner.getNextGridY();
				constraint.weightX = 1F;
				constraint.gridWidth = 2;
				constraint.fillWidth = true;
				constraint.fillHeight = true;
			}

			this.content = content;
			{
				final Constraint constraint = content.getConstraint();
				constraint.gridX = 0;
				constraint.gridY = owner.getNextGridY();
				constraint.weightX = 1F;
				constraint.anchor = Anchor.Left;
			}

			isSubmenu = (content instanceof Menu);
			if (isSubmenu) {
				final Menu subMenu = (Menu)content;
				// The submenu's popup is pinned to this row's top-right corner.
				subMenu.menuPopup.setLocationRef2(this);
				subMenu.menuPopup.setLocationRefAnchor(Anchor.TopRight);
			}

			actionButton = new Button();
			{
				final Constraint constraint = actionButton.getConstraint();
				constraint.gridX = 1;
				constraint.gridY = owner.getNextGridY();
				constraint.anchor = Anchor.Center;
			}
			setInsets(0, 0, 0, 0);
		}

		/**
		 * Selects this row, then opens its submenu (a Menu with items) or closes any open one.
		 * This happens in the content's parent menu, or else in the owner's wrapper. fireSubmenu
		 * is true for keyboard use, which moves focus into the submenu, and false for hovering.
		 */
		private final void updateViewportInternal (final boolean fireSubmenu) {
			owner.setSelectedIndex(owner.items.indexOf(this));

			Menu subMenu;

			if (isSubmenu && (subMenu = (Menu)content).hasSubmenu()) {
				// Set the new submenu, which will fire it.
			} else {
				subMenu = null;
			}

			final Menu parent = Menu.getParentMenu(content);
			if (parent != null) {
				Menu.setSubMenu(parent, subMenu);
			} else if (owner.menuContainer != null) {
				Menu.setSubMenu(owner.menuContainer, subMenu);
			}

			if ((subMenu != null) && fireSubmenu) subMenu.menuPopup.requestFocus();
		}

		@Override
		protected void onActionPerformed (final UI ui, final ActionEvent event) {
			super.onActionPerformed(ui, event);
			// Forwards the row's action to its content widget.
			content.fireAction(ui, event);
		}

		@Override
		protected boolean onKeyPressed (final UI ui, final KeyEvent event) {
			boolean updated = super.onKeyPressed(ui, event);

			// 10: enter
			if ((event.getKeyCode() == 10) && (!isSubmenu || !((Menu)content).hasSubmenu())) {
				// Enter fires only for leaf rows and Menus without items. Menus with items are
				// opened by the popup's own Enter handling.
				fireAction(ui, event);
				updated = true;
			}

			return updated;
		}

		@Override
		protected void onMouseEntered (final UI ui, final MouseEvent event) {
			super.onMouseEntered(ui, event);
			updateViewportInternal(false);
		}

		@Override
		protected boolean onMouseReleased (final UI ui, final MouseEvent event) {
			final boolean updated = super.onMouseReleased(ui, event);

			if (!owner.mouseDragged
				&& (!isSubmenu || !((Menu)content).hasSubmenu())
				&& (event.getButton() == 1)
				&& !content.isOver(event.getX(), event.getY())) {
				// Fires on a button-1 release that followed no drag, on a leaf row, with the
				// pointer outside the content widget.
				fireAction(ui, event);

				return true;
			}

			return updated;
		}

		@Override
		public void update (final UI ui, final long time) {
			// The block also runs when this row's visibility differs from the content's, so the
			// row follows the content even while hidden.
			final boolean contentVisible = content.isVisible();
			if (isVisibleHerited() || (isVisible() != contentVisible)) {
				final boolean contentEnabled = content.isEnabled();
				setEnabled(contentEnabled);
				actionButton.setEnabled(contentEnabled);
				setVisible(contentVisible);

				final String actionStyle;
				if (isSubmenu && ((Menu)content).hasSubmenu()) {
					actionStyle = "menuSubmenu-default";
				} else {
					actionStyle = "menuNoSubmenu-default";
				}

				actionButton.setStyle(actionStyle);
				// String literals are interned, so this reference comparison matches the constant
				// assigned above. The arrow shows only for submenus that have items.
				actionButton.setVisible(contentVisible && (actionStyle != "menuNoSubmenu-default"));

				// The owner popup, or one of its open submenus, holds the focus
				boolean isOver = false;

				// Walks from the owner down the chain of open submenus, following each selected
				// item that is a Menu with items. If any popup along the chain has focus, the row
				// may be highlighted.
				for (MenuPopup popup = owner;;) {
					if (popup.hasFocus()) {
						isOver = true;
						break;
					}
					if (popup.selectedIndex >= 0 && popup.selectedIndex < popup.items.size()) {
						final Item selectedItem = ((Item)popup.items.get(popup.selectedIndex));
						if (selectedItem.isSubmenu) {
							final Menu subMenu = ((Menu)selectedItem.content);
							if (subMenu.hasSubmenu()) {
								popup = subMenu.menuPopup;
								continue;
							}
						}
					}

					break;
				}
				// Only the owner's selected row is highlighted. Example: with focus two submenus
				// deeper, the row leading to them stays lit.
				if (isOver) isOver = owner.items.indexOf(this) == owner.selectedIndex;
				setStyle(isOver? "menuBack-default": "menuBackOff-default");

				super.update(ui, time);
			}
		}
	}
}
