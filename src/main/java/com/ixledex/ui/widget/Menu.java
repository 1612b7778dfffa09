/*
 * Turns a Label into a menu caption that owns a MenuPopup held in a hidden, auto-packed
 * popupPanel. A caption counts as top-level when walking three parents up does not reach a
 * MenuPopup. A top-level caption installs popupPanel as its popup and drops it below itself, while
 * a nested caption opens to the right. Submenus are chained by placing a submenu's popupPanel
 * after the first child of the parent's popupPanel, and choosing an item without a submenu hides
 * the popup at the top of its chain.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class Menu extends Label {
	protected final MenuPopup menuPopup;

	private final Panel popupPanel;

	public Menu() {
		this("");
	}
	
	/**
	 * @param text object whose toString() is displayed
	 */
	public Menu(Object text) {
		super(text);

		this.setStyle("menuText-default");
		
		menuPopup = new MenuPopup(this);
		menuPopup.setLocationRef2(this);
		popupPanel = new Panel();
		popupPanel.add(menuPopup);
		popupPanel.setAutoPack(true);
		popupPanel.setVisible(false);
		popupPanel.setInsets(0, 0, 0, 0);
	}
	
	/**
	 * Only a top-level caption reacts here: it shows its panel when the popup has a submenu,
	 * clears the popup selection and focuses the popup. The return value tells whether this
	 * caption is top-level.
	 */
	private final boolean measureText() {
		final boolean root = isRoot();
		if (root) {
			popupPanel.setVisible(hasSubmenu());
			menuPopup.setSelectedIndex(-1);
			menuPopup.requestFocus();
		}
		return root;
	}

	protected static final Menu getParentMenu (Widget menuCaption) {
		final MenuPopup mp = getParentMenuPopup(menuCaption);
		return mp != null ? mp.menu : null;
	}

	protected static final MenuPopup getParentMenuPopup (Widget menuCaption) {
		MenuPopup result;
		try {
			// Captions sit three levels below their MenuPopup; any failure on the way, such as a
			// missing parent or a widget of another type, gives null.
			result = (MenuPopup)menuCaption.getParent().getParent().getParent(); 
		} catch(Throwable t) {
			result = null;
		}
		return result;
	}

	protected static final void setSubMenu (Menu menuCaption, Menu subMenu) {
		setSubMenu(menuCaption.popupPanel, subMenu);
	}

	protected static final void setSubMenu (Panel popupPanel, Menu subMenu) {
		// Index 0 of a popup panel holds its own MenuPopup, and later indices hold the open
		// submenu panel.
		if (subMenu != null && subMenu.menuPopup.menuPanel.getNumWidgets() == 0) {
			// an empty submenu is handled as no submenu
			subMenu = null;
		}

		if (subMenu == null) {
			for (int i = 1; i < popupPanel.getNumWidgets(); ++i) {
				final Widget w = popupPanel.getWidget(i);
				if (w != null) {
					w.setVisible(false);
					popupPanel.remove(w);
				}
			}
		} else {
			// Before the submenu opens, its own nested submenus are closed and its selection is
			// cleared.
			setSubMenu(subMenu, null);
			subMenu.menuPopup.setSelectedIndex(-1);
			// The panel is swapped only when a different submenu is showing, so re-opening the
			// same one keeps it in place.
			if (popupPanel.getWidget(1) != subMenu.popupPanel) {
				for (int i = 1; i < popupPanel.getNumWidgets(); ++i) {
					popupPanel.remove(i);
				}
				popupPanel.add(subMenu.popupPanel);
			}
			subMenu.popupPanel.setVisible(true);
		}
	}

	public final boolean add(Widget menuElement) {
		return menuPopup.add(menuElement);
	}

	public final void addSeparator () {
		menuPopup.addSeparator();
	}

	@Override
	public Widget find(String name) {
		Widget result = super.find(name);
		// Lookups fall through to the popup panel, because menu items are children of the popup,
		// not of the caption.
		return result == null ? popupPanel.find(name) : result;
	}

	@Override
	public boolean find(Widget descendant) {
		return super.find(descendant) ? true : popupPanel.find(descendant);
	}

	protected final Menu getParentMenu() {
		final MenuPopup mp = getParentMenuPopup(this);
		return mp != null ? mp.menu : null;
	}

	protected final boolean hasSubmenu () {
		return menuPopup.hasSubmenu();
	}

	protected final boolean isRoot () {
		return getParentMenuPopup(this) == null;
	}

	@Override
	protected void notifyEvent(NotifyEvent e) {
		super.notifyEvent(e);
		boolean root;
		switch (e) {
		case parent:
			root = isRoot();
			// Only a top-level caption owns a popup and takes key actions; a nested caption is
			// shown through its parent's panel.
			super.setPopup(root ? popupPanel : null);
			menuPopup.setLocation(0, 0);
			if (root) {
				menuPopup.setLocationAnchor(Anchor.TopLeft);
				menuPopup.setLocationRefAnchor(Anchor.BotLeft);
			} else {
				menuPopup.setLocationAnchor(Anchor.TopLeft);
				menuPopup.setLocationRefAnchor(Anchor.TopRight);
			}
			menuPopup.lastViewportWidth = -1;
			keyActionEnabled = root;
			break;
		}
	}

	@Override
	protected void onActionPerformed(UI ui, ActionEvent cause) {
		super.onActionPerformed(ui, cause);
		measureText();
		// A leaf item walks up to the top menu and hides the popup that contains it. A root menu
		// has no parent popup, so its own popup panel is hidden instead.
		if (!hasSubmenu()) {
			Menu m = this;
			while (m.getParentMenu() != null) {
				m = m.getParentMenu();
			}
			MenuPopup mp = getParentMenuPopup(m);
			if (mp != null) {
				mp.hidePopup();
			} else {
				m.popupPanel.setVisible(false);
			}
		}
	}

	@Override
	protected boolean onMousePressed(UI ui, MouseEvent cause) {
		super.onMousePressed(ui, cause);
		// The press counts as consumed only when this caption is top-level.
		return measureText();
	}

	public final boolean remove(Widget w) {
		return menuPopup.remove(w);
	}
}
