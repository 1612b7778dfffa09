/*
 * Holds an ordered list of child widgets and relays updates, rendering, moves, focus traversal and
 * input to them on top of the base widget behavior. Children are updated and drawn from first to
 * last, while mouse events walk the list from last to first, so the child drawn on top gets the
 * first chance to consume them. Adding or removing a child raises a child notification, which
 * becomes resizeSync, and that only marks the layout as pending. The pending layout is resolved
 * later inside update, after the children and the base widget have updated. The minimum viewport
 * comes from the layout when one is set, otherwise from the union of the visible children's
 * viewports when the panel is free.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class Panel extends Widget {

	/**
	 * Children in insertion order; this order is the draw order, and mouse input walks it
	 * backwards.
	 */
	private final Array widgets = new Array();
	private ILayout layout = null;
	/**
	 * When true and there is no background, isOver also requires the point to hit a child, not
	 * just the panel bounds.
	 */
	private boolean accurateMouseOver = true;
	/**
	 * When true, mouse move and drag reach every child even after a child above has claimed the
	 * cursor, and each child gets the caller's over flag instead of the accumulated one.
	 */
	protected boolean moveDragUncatchable = false;
	private boolean overlappingRendering = false;
	/**
	 * Set by resolveLayout and cleared in update just before the layout runs, so several
	 * notifications between updates lead to one resolve.
	 */
	private boolean layoutPending;
	
	private final void notifyChildren(NotifyEvent notifyEvent) {
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				widget.notifyEvent(notifyEvent);
		}
	}
	
	public boolean add(Widget widget) {
		return add(widget, true);
	}
	
	/**
	 * The parent is set before insertion, and a null widget returns false without touching the
	 * list; notifyChild false lets a subclass add several children and send a single child
	 * notification afterwards.
	 */
	protected final boolean add(Widget widget, boolean notifyChild) {
		if(widget == null)
			return false;
		widget.setParent(this);
		this.widgets.add(widget);
		if(notifyChild)
			sendNotifyEventChild();
		return true;
	}
	
	@Override
	protected void doMoveOpti(int offsetX, int offsetY) {
		super.doMoveOpti(offsetX, offsetY);
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				widget.doMoveOpti(offsetX, offsetY);
		}
	}
	
	@Override
	public Widget find(String name) {
		Widget widget = super.find(name);
		if(widget == null) {
			for(int i = 0; i < widgets.size(); i++) {
				Widget widget2 = getWidget(i);
				if(widget2 != null) {
					widget = widget2.find(name);
					if(widget != null)
						return widget;
				}
			}
		}
		return widget;
	}
	
	@Override
	public boolean find(Widget widgetToFind) {
		if(super.find(widgetToFind))
			return true;
		
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				if(widget.find(widgetToFind))
					return true;
		}
		return false;
	}
	
	/**
	 * Finds the next focusable widget after the given child in the chosen direction. Siblings are
	 * scanned only when the panel itself is not focusable and is visible and enabled through its
	 * ancestors; each sibling is tried as focusable itself, then searched inside with
	 * focusableTraversalDown. Running off either end or meeting a null entry hands the search to
	 * focusableTraversalUp. Example: with three children and the widget at index 1 going forward,
	 * index 2 is tried, then index 3 is out of range and the search moves up.
	 */
	protected final Widget focusableTraversal(Widget widget, boolean forward) {
		if(!isFocusable() && isVisibleAndEnabledHerited()) {
			int idx = widgets.indexOf(widget);
			int size = getNumWidgets();
			int increment = (forward ? 1 : -1);
			do {
				idx += increment;
				if(idx >= 0 && idx < size) {
					widget = getWidget(idx);
					if(widget != null) {
						Widget focusable = widget.getFocusable();
						if(focusable != null)
							return focusable;
						focusable = widget.focusableTraversalDown(forward);
						if(focusable != null)
							return focusable;
					} else {
						return focusableTraversalUp(forward);
					}
				} else {
					return focusableTraversalUp(forward);
				}
			} while(true);
		} else {
			return focusableTraversalUp(forward);
		}
	}
	
	@Override
	protected final Widget focusableTraversalDown(boolean forward) {
		if(!isFocusable() && isVisibleAndEnabledHerited()) {
			int size = getNumWidgets();
			int increment = (forward ? 1 : -1);
			for(int i = (forward ? 0 : size - 1); i >= 0 && i < size; i += increment) {
				Widget widget = getWidget(i);
				if(widget == null)
					break;
				Widget focusable = widget.getFocusable();
				if(focusable != null)
					return focusable;
				focusable = widget.focusableTraversalDown(forward);
				if(focusable != null)
					return focusable;
			}
		}
		return null;
	}
	
	public final ILayout getLayout() {
		return layout;
	}
	
	public final int getNumWidgets() {
		return widgets.size();
	}
	
	public final Widget getWidget(int index) {
		// An index at or past the end yields null instead of failing; other indexes go straight to
		// the list.
		return widgets.size() <= index ? null : (Widget)widgets.get(index);
	}
	
	/**
	 * Looks only at direct children, unlike find(String), which searches the whole subtree.
	 */
	public final Widget getWidget(String name) {
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				if(widget.getName().equals(name))
					return widget;
		}
		return null;
	}
	
	@Override
	protected boolean hasMenuPopupVisible() {
		if(super.hasMenuPopupVisible())
			return true;
		
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				if(widget.hasMenuPopupVisible())
					return true;
		}
		return false;
	}
	
	protected final int indexOf(Widget widget) {
		return widgets.indexOf(widget);
	}
	
	public final boolean isAccurateMouseOver() {
		return accurateMouseOver;
	}
	
	@Override
	protected boolean isCatchAllEvents() {
		return getCurrentBackground() != null;
	}
	
	@Override
	public boolean isOver(int x_, int y_) {
		boolean over;
		Sprite bg = getRefBackground();
		if(accurateMouseOver && bg == null) {
			if(super.isOver(x_, y_)) {
				for(int i = 0; i < getNumWidgets(); i++) {
					Widget widget = getWidget(i);
					if(widget != null) {
						if(widget.isOver(x_, y_)) {
							over = true;
							return over;
						}
					}
				}
				over = false;
			} else {
				over = false;
			}
		} else {
			over = super.isOver(x_, y_);
		}
		return over;
	}
	
	@Override
	public final boolean isOverlappingRendering() {
		return overlappingRendering;
	}
	
	@Override
	public boolean keyPressed(UI ui, KeyEvent e) {
		if(isVisibleAndEnabledHerited()) {
			for(int i = 0; i < widgets.size(); i++) {
				Widget widget = getWidget(i);
				if(widget != null)
					if(widget.keyPressed(ui, e))
						return true;
			}
			
			return super.keyPressed(ui, e);
		}
		return false;
	}
	
	@Override
	public boolean keyReleased(UI ui, KeyEvent e) {
		if(isVisibleAndEnabledHerited()) {
			for(int i = 0; i < widgets.size(); i++) {
				Widget widget = getWidget(i);
				if(widget != null)
					if(widget.keyReleased(ui, e))
						return true;
			}
			return super.keyReleased(ui, e);
		}
		return false;
	}
	
	@Override
	public boolean mouseDragged(UI ui, MouseEvent e, boolean parentOrOwnerOver) {
		if(isVisibleAndEnabledHerited()) {
			boolean mouseover = parentOrOwnerOver,
					mouseCursorCut = false;
			for(int i = widgets.size() - 1; i >= 0; i--) {
				Widget widget = getWidget(i);
				if(widget != null) {
					if(moveDragUncatchable || !mouseCursorCut) {
						boolean dragged = widget.mouseDragged(ui, e, (moveDragUncatchable ? parentOrOwnerOver : mouseover));
						mouseover |= dragged;
						mouseCursorCut |= dragged && widget.isMouseOver();
					} else {
						widget.mouseExited(ui, e);
					}
				}
			}
			mouseover |= super.mouseDragged(ui, e, mouseover);
			return mouseover;
		} else {
			return parentOrOwnerOver;
		}
	}
	
	@Override
	public boolean mouseMoved(UI ui, MouseEvent e, boolean parentOrOwnerOver) {
		if(isVisibleAndEnabledHerited()) {
			boolean mouseover = parentOrOwnerOver;
			if(isOver(e.getX(), e.getY())) {
				boolean mouseCursorCut = false;
				for(int i = widgets.size() - 1; i >= 0; i--) {
					Widget widget = getWidget(i);
					if(widget != null) {
						if(moveDragUncatchable || !mouseCursorCut) {
							boolean moved = widget.mouseMoved(ui, e, (moveDragUncatchable ? parentOrOwnerOver : mouseover));
							mouseover |= moved;
							mouseCursorCut |= moved && widget.isMouseOver();
						} else {
							widget.mouseExited(ui, e);
						}
					}
				}
			}
			// The base widget receives the caller's flag here, not the value raised by the
			// children as in the drag path.
			mouseover |= super.mouseMoved(ui, e, parentOrOwnerOver);
			return mouseover;
		} else {
			return parentOrOwnerOver;
		}
	}
	
	@Override
	public boolean mousePressed(UI ui, MouseEvent e) {
		boolean result = false;
		if(isVisibleAndEnabledHerited()) {
			if(isOver(e.getX(), e.getY())) {
				for(int i = widgets.size() - 1; i >= 0; i--) {
					Widget widget = getWidget(i);
					if(widget == null)
						continue;
					if(widget.mousePressed(ui, e)) {
						result = true;
						break;
					}
				}
			}
			result |= super.mousePressed(ui, e);
		}
		return result;
	}
	
	@Override
	public boolean mouseReleased(UI ui, MouseEvent e) {
		boolean result = false;
		if(isVisibleAndEnabledHerited()) {
			// A press still held on this panel keeps children receiving the release even when the
			// cursor has left the panel.
			if(isOver(e.getX(), e.getY()) || isMouseDown()) {
				for(int i = widgets.size() - 1; i >= 0; i--) {
					Widget widget = getWidget(i);
					// After one child has consumed the release, only children still holding a
					// mouse-down get it, so a child pressed earlier always sees its release.
					if(widget == null || result && !widget.isMouseDown())
						continue;
					result |= widget.mouseReleased(ui, e);
				}
			}
			result |= super.mouseReleased(ui, e);
		}
		return result;
	}
	
	@Override
	public boolean mouseWheelMoved(UI ui, MouseWheelEvent e) {
		boolean result = false;
		if(isVisibleAndEnabledHerited()) {
			for(int i = widgets.size() - 1; i >= 0; i--) {
				Widget widget = getWidget(i);
				if(widget != null)
					if(widget.mouseWheelMoved(ui, e)) {
						result = true;
						break;
					}
			}
			if(result)
				return true;
			else
				return super.mouseWheelMoved(ui, e);
		}
		return result;
	}
	
	@Override
	protected void notifyEvent(NotifyEvent notifyEvent) {
		super.notifyEvent(notifyEvent);
		switch(notifyEvent) {
		case child: 
			notifyEvent(Widget.NotifyEvent.resizeSync);
			break;
		case resizeSync: 
			resolveLayout();
			break;
		case resized: 
			resolveLayout();
			for(int i = 0; i < widgets.size(); i++) {
				Widget child = getWidget(i);
				// Children anchored BotLeft are skipped on resize; every other anchor gets
				// moveSync.
				if(child != null && child.getLocationAnchor() != Anchor.BotLeft)
					child.notifyEvent(NotifyEvent.moveSync);
			}
			break;
		case moved: 
			notifyChildren(NotifyEvent.moveSync);
			break;
		case visible: 
			notifyChildren(NotifyEvent.visibleSync);
			break;
		case enabled: 
			notifyChildren(NotifyEvent.enabledSync);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onMouseExited(UI ui, MouseEvent e) {
		super.onMouseExited(ui, e);
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				widget.mouseExited(ui, e);
		}
	}
	
	/**
	 * Unlike getWidget, the index goes to the list unchecked; the child is detached before removal
	 * and a child notification follows.
	 */
	protected final Widget remove(int index) {
		Widget widget = (Widget)widgets.get(index);
		widget.setParent(null);
		widgets.remove(index);
		sendNotifyEventChild();
		return widget;
	}
	
	/**
	 * The parent is cleared and a child notification is sent whether or not the widget was in the
	 * list; the return value tells whether it was.
	 */
	public boolean remove(Widget widget) {
		widget.setParent(null);
		boolean result = widgets.remove(widget);
		sendNotifyEventChild();
		return result;
	}
	
	public void removeAll() {
		removeAll(true);
	}
	
	/**
	 * Empties the list from the front and clears each parent; notifyChild false leaves the single
	 * child notification to the caller.
	 */
	protected final void removeAll(boolean notifyChild) {
		while(!widgets.isEmpty()) {
			Widget widget = (Widget)widgets.remove(0);
			widget.setParent(null);
		}
		if(notifyChild)
			sendNotifyEventChild();
	}
	
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		renderGLAfterBackground(ui);
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				widget.render(ui);
		}
	}

	/**
	 * Empty hook for subclasses to draw between the base rendering and the children.
	 */
	protected void renderGLAfterBackground(UI ui) {
		
	}
	
	/**
	 * Only sets the flag; the resolve happens in update, so repeated calls before the next update
	 * lead to one resolve.
	 */
	protected void resolveLayout() {
		layoutPending = true;
	}
	
	protected final void sendNotifyEventChild() {
		notifyEventInUiThread(NotifyEvent.child);
	}
	
	public final void setAccurateMouseOver(boolean accurateMouseOver) {
		this.accurateMouseOver = accurateMouseOver;
	}
	
	/**
	 * A null layout is accepted; update then skips resolving, and updateMinViewport falls back to
	 * the children's bounds or an empty area.
	 */
	public void setLayout(ILayout layout) {
		this.layout = layout;
		resolveLayout();
	}
	
	public final void setOverlappingRendering(boolean overlappingRendering) {
		this.overlappingRendering = overlappingRendering;
	}
	
	@Override
	public void update(UI ui, long elapsedTime) {
		if(!isVisibleHerited())
			return;
		
		// repeat at most 3 times while children request another update pass
		for(int i = 0;;) {
			updateChilds(ui, elapsedTime);
			boolean b = triggerChildsUpdate();
			super.update(ui, elapsedTime);
			if(layout != null && layoutPending) {
				// The flag is cleared before the resolve, so if the resolve triggers more
				// notifications, the flag is set again for the next round.
				layoutPending = false;
				layout.resolve(this);
			}
			if(++i == 3 || !ui.bestUpdateConvergence || !b) {
				break;
			}
			elapsedTime = 0L;
		}
	}

	protected void updateChilds(UI ui, long elapsedTime) {
		for(int i = 0; i < widgets.size(); i++) {
			Widget widget = getWidget(i);
			if(widget != null)
				widget.update(ui, elapsedTime);
		}
	}

	@Override
	protected void updateMinViewport(Viewport viewport_) {
		if(layout != null) {
			layout.resolveMinViewport(this, viewport_);
		} else if(isFree()) {
			int nw = 0, nh = 0;
			Sprite bg = getRefBackground();
			if(bg != null) {
				if(isAutoPackWidth())
					nw += bg.getWidth() - bg.getScale9Width();
				if(isAutoPackHeight())
					nh += bg.getHeight() - bg.getScale9Height();
			}
			viewport_.set(0, 0, 0, 0);
			for(int i = 0; i < widgets.size(); i++) {
				Widget widget = getWidget(i);
				if(widget == null || !widget.isVisibleHerited())
					continue;
				viewport_.concatenate(viewport_, widget.getViewport());
			}
			viewport_.setSize(MathFunc.max(viewport_.width, nw), MathFunc.max(viewport_.height, nh));
			Viewport myViewport = getViewportInternal();
			// Subtracting the panel's own position makes the result relative to the panel rather
			// than to its parent's coordinates.
			viewport_.translate(-myViewport.x, -myViewport.y);
		} else {
			viewport_.set(0, 0, 0, 0);
		}
	}
	
}
