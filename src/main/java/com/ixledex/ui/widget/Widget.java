package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.util.Objects;
import java.util.Set;

public class Widget {
	protected static boolean RENDER_BACKGROUND = true;
	protected static boolean RENDER_FOREGROUND = true;

	/**
	 * Shared scratch objects for all widgets. They are only valid within a single call, on one
	 * thread.
	 */
	private static final Point scratchPoint = new Point();
	private static final Point scratchPoint2 = new Point();
	private static final Size scratchSize = new Size();
	private static final Viewport scratchViewport = new Viewport();

	/**
	 * Widget notify events.
	 * @see #notifyEvent(NotifyEvent)
	 */
	public enum NotifyEvent {
		/** Parent has been updated. */
		parentSync,

		/** Parent has been changed. */
		parent,

		/** A child has changed. */
		child,

		/** Resize synchronization requested. */
		resizeSync,

		/** Resized performed. */
		resized,

		/** Location synchronization requested. */
		moveSync,

		/** Location changed. */
		moved,

		/** Visibility synchronization requested. */
		visibleSync,

		/**
		 * Visbility has changed.
		 */
		visible,

		/** Enabled synchronization requested. */
		enabledSync,

		/** Enabled has been changed. */
		enabled,

		/** Size constraint synchronization requested. */
		minSync,

		/** Widget should be brought into view. */
		ensureVisible,

		/** Position/size constraints(s) has been updated. */
		constraint,

		/** Request focus (only if focusable) */
		requestFocus,

		/** Focus synchronization requested. */
		focusSync
	}

	/* Visual */

	private Sprite background;
	private Sprite backgroundBorder;
	private Sprite backgroundFocus;
	private Sprite backgroundOver;
	private Sprite backgroundPress;

	/** Extra size around the widget used when rendering the border sprite. */
	private int borderSize = 1;

	/**
	 * Multiplier used for background color when widget is disabled.<br>
	 * @see #isEnabled()
	 * @see #isEnabledHerited()
	 */
	private float disableFade = 0.4f;

	private final float[] backgroundColor = new float[] { 1, 1, 1, 0 };

	/* Layout */

	private int width, height;
	private int minWidth, minHeight;
	private int maxWidth, maxHeight;

	private Anchor locationAnchor = Anchor.BotLeft;
	private String locationRef; // widget name
	private Widget locationRefWidget;
	private Anchor locationRefAnchor = Anchor.BotLeft;

	private int locationX, locationY;

	/** Minimum width computed during width synchronization called 'minSync'. */
	private int minWidthLayout;

	/** Minimum height computed during height synchronization called 'minSync'. */
	private int minHeightLayout;

	/** Widget opacity. */
	private float opacity = 1;

	/** Widget insets (also known as border): top, left, bottom, right. */
	private int insetsTop = 2, insetsLeft = 2, insetsBottom = 2, insetsRight = 2;

	/**
	 * Current area of the widget on screen, insets included.
	 */
	private final Viewport viewport = new Viewport();

	/**
	 * Viewport inside the widget, computed from the insets and the scale9 border of the
	 * reference background sprite.
	 */
	private final Viewport viewportInternal = new Viewport();

	private boolean focused;

	/* */

	protected String fontName;
	protected int fontSize = -1;
	protected int lastFontSize = -1;
	protected IFont lastFont;
	protected int fontChangeId;

	/* Util */

	private Array focusListeners, keyListeners, mouseListeners, mouseMotionListeners, mouseWheelListeners, mouseFocusListeners, actionListeners, changeListeners;
	private Array animators;

	/* States */

	/** Style name. */
	private String styleName;

	/** Last applied style. */
	private Style style;

	/** Pack widget to its minimum size. */
	private boolean autoPackWidth, autoPackHeight;

	/** Mouse drag continues while the mouse is outside the widget. */
	private boolean externalDrag;

	/** Trigger mouse entered events while dragging over this widget. */
	private boolean eventsOnExternalDrag;

	/** Default result of the mouse pressed, released and moved handlers. */
	private boolean catchAllEvents = true;

	/** If widget is visible. */
	private boolean visible = true;

	/** If widget is enabled (represent disable user settings). */
	private boolean enabled = true;

	/** If widget is focusable. */
	private boolean focusable;

	/** Focus owner widget, otherwise <i>null</i>. */
	private Widget focusOwner;

	/** If current widget is locate on foreground or background. */
	private boolean isBackground = true;

	/* Herited states */

	/** Current widget and all parents enabled */
	private volatile boolean enabledHerited = true;

	/** Current widget and all parents visibles */
	private volatile boolean visibleHerited = true;

	/** Mouse over widget. */
	private boolean mouseOver;

	/** Mouse click press on widget. */
	private boolean mouseDown;

	/** Pressed state set by subclasses. */
	private boolean down;

	/** If widget location has changed during minSync and needs a relayout. */
	private boolean relayoutRequested;

	private MenuPopup menuPopup;

	private Widget tooltip;
	private Widget popup;

	/** Last pressed key code, used to trigger key typed on release. */
	private int lastKeyCode = 0;

	private final Array delayedEvents = new Array(5);

	/* constraints */

	private final Constraint constraint = new Constraint();

	/** Parent panel. */
	private Panel parent;

	/** Widget unique identifier. */
	private String name;

	/** Listeners registered on this widget referencing its position using {@link #locationRef}. */
	private Set positionListeners;

	/** Texture ID of the ref background, used to detect when a relayout is needed if the texture change. */
	private TextureID textureId;

	/** Last style change detected. */
	private int styleChangeId;

	/** Used to count consecutive clicks. */
	private long lastClickTime;

	/** Used to count consecutive clicks. */
	private int lastClickModifiers;

	/** Used to count consecutive clicks. */
	private int lastClickX;

	/** Used to count consecutive clicks. */
	private int lastClickY;

	/** Used to count consecutive clicks. */
	private int clickCount;

	/**
	 * Simple construction of widget.
	 */
	public Widget() {
	}

	protected boolean onKeyPressed(UI ui, KeyEvent e) {
		return false;
	}

	protected boolean onKeyReleased(UI ui, KeyEvent e) {
		return false;
	}

	protected boolean onKeyTyped(UI ui, KeyEvent e) {
		return false;
	}

	/**
	 * @return the catchAllEvents
	 */
	@Deprecated
	protected boolean isCatchAllEvents() {
		return catchAllEvents;
	}

	protected boolean onMousePressed(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}

	protected boolean onMouseReleased(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}

	protected boolean onMouseClicked(UI ui, MouseEvent e) {
		return false;
	}

	protected boolean onMouseDragged(UI ui, MouseEvent e) {
		return false;
	}

	protected boolean onMouseMoved(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}

	protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent e) {
		return false;
	}

	protected boolean onMouseDownDragUp(UI ui, MouseEvent e) {
		return false;
	}

	protected void onMouseEntered(UI ui, MouseEvent e) {
	}

	protected void onMouseExited(UI ui, MouseEvent e) {
	}

	protected void onMouseFocusChanged(UI ui, FocusEvent e) {
	}

	protected void onFocusChanged(UI ui, FocusEvent e) {
	}

	protected void onStyleChanged() {
	}

	protected void onFontChanged() {
	}

	protected void onActionPerformed(UI ui, ActionEvent e) {
	}

	protected void onStateChanged(ChangeEvent e) {
	}

	/** @param e */
	private void dispatchKeyEvent(KeyEvent e) {
		if(isVisibleAndEnabledHerited() && keyListeners != null) {
			for (int i = 0; i < keyListeners.size(); i++) {
				final KeyListener l = (KeyListener) keyListeners.get(i);
				try {
					// A listener that throws is logged and the remaining listeners still receive
					// the event.
					switch (e.getID()) {
					case 400: // typed
						l.keyTyped(e);
						break;

					case 401: // pressed
						l.keyPressed(e);
						break;

					case 402: // released
						l.keyReleased(e);
						break;
					}
				} catch (Throwable err) {
					Log.printStack(err);
				}
			}
		}
	}

	private boolean dispatchMouseEvent(MouseEvent e) {
		boolean result = false;

		if(isVisibleAndEnabledHerited() && mouseListeners != null) {
			for (int i = 0; i < mouseListeners.size(); i++) {
				final MouseListener l = (MouseListener) mouseListeners.get(i);
				try {
					switch (e.getID()) {
					case 500: // clicked
						// Results are ORed, so every listener is called even after one has
						// consumed the event.
						result |= l.mouseClicked(e);
						break;

					case 501: // pressed
						result |= l.mousePressed(e);
						break;

					case 502: // released
						result |= l.mouseReleased(e);
						break;

					case 504: // entered
						l.mouseEntered(e);
						break;

					case 505: // exited
						l.mouseExited(e);
						break;
					}
				} catch (Throwable err) {
					Log.printStack(err);
				}
			}
		}

		return result;
	}

	private boolean dispatchMouseWheelEvent(MouseWheelEvent e) {
		boolean result = false;

		if(isVisibleAndEnabledHerited() && mouseWheelListeners != null) {
			for (int i = 0; i < mouseWheelListeners.size(); i++) {
				final MouseWheelListener l = (MouseWheelListener) mouseWheelListeners.get(i);
				try {
					switch (e.getID()) {
					case 507: // wheel
						result |= l.mouseWheelMoved(e);
						break;
					}
				} catch (Throwable err) {
					Log.printStack(err);
				}
			}
		}

		return result;
	}

	private boolean dispatchMouseMotionEvent(MouseEvent e) {
		boolean result = false;

		if(isVisibleAndEnabledHerited() && mouseMotionListeners != null) {
			for (int i = 0; i < mouseMotionListeners.size(); i++) {
				final MouseMotionListener l = (MouseMotionListener) mouseMotionListeners.get(i);
				try {
					switch (e.getID()) {
					case 503: // moved
						result |= l.mouseMoved(e);
						break;

					case 506: // dragged
						result |= l.mouseDragged(e);
						break;
					}
				} catch (Throwable err) {
					Log.printStack(err);
				}
			}
		}

		return result;
	}

	/**
	 * Add a new mouse listener to this widget.
	 * @param listener
	 */
	public final synchronized void addMouseListener(MouseListener listener) {
		if (mouseListeners == null) {
			mouseListeners = new Array(1, 1);
		}
		mouseListeners.add(listener);
	}

	/**
	 * Add a new key listener to this widget.
	 * @param listener
	 */
	public synchronized void addKeyListener(KeyListener listener) {
		if (keyListeners == null) {
			keyListeners = new Array(1, 1);
		}
		keyListeners.add(listener);
	}

	/**
	 * Add a new focus listener to this widget.
	 * @param listener
	 */
	public final synchronized void addFocusListener(FocusListener listener) {
		if (focusListeners == null) {
			focusListeners = new Array(1, 1);
		}
		focusListeners.add(listener);
	}

	/**
	 * Add a new mouse motion listener to this widget.
	 * @param listener
	 */
	public final synchronized void addMouseMotionListener(MouseMotionListener listener) {
		if (mouseMotionListeners == null) {
			mouseMotionListeners = new Array(1, 1);
		}
		mouseMotionListeners.add(listener);
	}

	/**
	 * Add a new mouse wheel listener to this widget.
	 * @param listener
	 */
	public final synchronized void addMouseWheelListener(MouseWheelListener listener) {
		if (mouseWheelListeners == null) {
			mouseWheelListeners = new Array(1, 1);
		}
		mouseWheelListeners.add(listener);
	}

	/**
	 * Add a new mouse focus listener to this widget.
	 * @param listener
	 */
	public final synchronized void addMouseFocusListener(FocusListener listener) {
		if (mouseFocusListeners == null) {
			mouseFocusListeners = new Array(1, 1);
		}
		mouseFocusListeners.add(listener);
	}

	protected synchronized boolean addActionListener(ActionListener listener) {
		if (actionListeners == null) {
			actionListeners = new Array(1, 1);
		}
		return actionListeners.add(listener);
	}

	protected synchronized boolean addChangeListener(ChangeListener listener) {
		if (changeListeners == null) {
			changeListeners = new Array(1, 1);
		}
		return changeListeners.add(listener);
	}

	/**
	 * Add a widget animator.
	 *
	 * @param animator the animator to add to the current widget.
	 */
	public final synchronized void addAnimator(WidgetAnimator animator) {
		if (animators == null) {
			animators = new Array(1, 1);
		}
		animators.add(animator);
	}

	/**
	 * Remove a mouse listener from this widget.
	 * @param listener
	 * @return true is listener has been successfully removed
	 */
	public final boolean removeMouseListener(MouseListener listener) {
		if (mouseListeners == null) {
			return false;
		}
		return mouseListeners.remove(listener);
	}

	/**
	 * Remove a key listener from this widget.
	 * @param listener
	 * @return true if listener has been successfully removed
	 */
	public final boolean removeKeyListener(KeyListener listener) {
		if (keyListeners == null) {
			return false;
		}
		return keyListeners.remove(listener);
	}

	/**
	 * Remove a focus listener from this widget.
	 * @param listener
	 * @return true if listener has been successfully removed
	 */
	public final boolean removeFocusListener(FocusListener listener) {
		if (focusListeners == null) {
			return false;
		}
		return focusListeners.remove(listener);
	}

	/**
	 * Remove a mouse motion listener from this widget
	 * @param listener
	 * @return true if listener has been successfully removed
	 */
	public final boolean removeMouseMotionListener(MouseMotionListener listener) {
		if (mouseMotionListeners == null) {
			return false;
		}
		return mouseMotionListeners.remove(listener);
	}

	/**
	 * Remove a mouse wheel listener from this widget
	 * @param listener
	 * @return true if listener has been successfully removed
	 */
	public final boolean removeMouseWheelListener(MouseWheelListener listener) {
		if (mouseWheelListeners == null) {
			return false;
		}
		return mouseWheelListeners.remove(listener);
	}

	/**
	 * Remove a mouse focus listener from this widget
	 * @param listener
	 * @return true if listener has been successfully removed
	 */
	public final boolean removeMouseFocusListener(FocusListener listener) {
		if (mouseFocusListeners == null) {
			return false;
		}
		return mouseFocusListeners.remove(listener);
	}

	protected boolean removeActionListener(ActionListener listener) {
		return actionListeners == null ? false : actionListeners.remove(listener);
	}

	protected boolean removeChangeListener(ChangeListener listener) {
		return changeListeners == null ? false : changeListeners.remove(listener);
	}

	/**
	 * Remove an animator.
	 *
	 * @param animator the animator to remove from the widget.
	 * @return <code>true</code> if the animator has been successfully removed.
	 */
	public final boolean removeAnimator(WidgetAnimator animator) {
		return animators == null ? false : animators.remove(animator);
	}

	/**
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		if (this.visible == visible) {
			return;
		}
		this.visible = visible;

		notifyEventNow(NotifyEvent.visibleSync);
	}

	/**
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;

		// enabledSync fires enabled itself when the herited state changes, so enabled may run
		// twice for one call.
		notifyEventNow(NotifyEvent.enabledSync);
		notifyEventNow(NotifyEvent.enabled);
	}

	/**
	 * @param styleName
	 */
	public final void setStyle(String styleName) {
		if (!Objects.equals(this.styleName, styleName)) {
			this.styleName = styleName;

			// The new style is applied at the next update, not here.
			styleChangeId = 0; // force detection of style change
		}
	}

	/**
	 * Returns the width of the widget.
	 *
	 * @see #getHeight()
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Returns the height of the widget.
	 *
	 * @see #getWidth()
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Define the widget size. A negative value keeps the current one.
	 *
	 * @see #setMinSize(int, int)
	 * @see #setMaxSize(int, int)
	 *
	 * @param width
	 *            the width of the widget
	 * @param height
	 *            the height of the widget
	 */
	public final void setSize(int width, int height) {
		if (width < 0) {
			width = this.width;
		}
		if (height < 0) {
			height = this.height;
		}

		if (this.width == width && this.height == height) {
			return;
		}

		this.width = width;
		this.height = height;

		// A widget that is not visible through all its parents queues the resize for when it is shown.
		if (isVisibleHerited()) {
			requestResize();
		} else {
			notifyEventDelay(NotifyEvent.resizeSync);
		}
	}

	/**
	 * @see #setSize(int, int)
	 * @param size
	 */
	public final void setSize(Size size) {
		setSize(size.width, size.height);
	}

	/**
	 * Change widget location via location reference.
	 * @param locationRef
	 */
	public final void setLocationRef(String locationRef) {
		if (!Objects.equals(this.locationRef, locationRef)) {
			this.locationRef = locationRef;

			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}

	/**
	 * Change widget location via location reference widget.
	 * @param locationRef2
	 */
	public final void setLocationRef2(Widget locationRef2) {
		if (locationRefWidget != locationRef2) {
			locationRefWidget = locationRef2;

			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}

	/**
	 * @param anchor
	 * @see #setLocationRefAnchor(Anchor)
	 * @see #setLocationRef(String)
	 */
	public final void setLocationAnchor(Anchor anchor) {
		if (locationAnchor != anchor) {
			locationAnchor = anchor;

			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}

	/**
	 * @param refAnchor
	 * @see #setLocationAnchor(Anchor)
	 */
	public final void setLocationRefAnchor(Anchor refAnchor) {
		if (locationRefAnchor != refAnchor) {
			locationRefAnchor = refAnchor;

			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}

	/**
	 * Set the location and pick an anchor keeping the widget inside the given viewport.
	 * @param viewport
	 */
	public final void setLocationAndAnchorInViewport(int locationX, int locationY, Anchor anchor, Insets insets, Viewport viewport) {
		final float w = getWidthOnScreen();
		final float h = getHeightOnScreen();

		// viewport location matching parent (if any)
		int viewportX = 0, viewportY = 0;
		final Widget parent = getParent();
		if (parent != null) {
			// Offset of the parent's origin from the viewport origin, so it can be added to a
			// location given relative to the parent.
			viewportX = parent.getLocationXOnScreen() - viewport.x;
			viewportY = parent.getLocationYOnScreen() - viewport.y;
		}

		final int posX = locationX + viewportX;
		final int posY = locationY + viewportY;

		// The right edge test keeps an extra 10 px margin. With a viewport 800 wide, a widget 200
		// wide at x 600 gives 600 + 200 + 10 = 810 and flips to a right anchor.
		final boolean right = (posX + w + 10) > viewport.width;
		final boolean top = (posY + h) > viewport.height;
		final boolean left = (posX - w) < 0;
		final boolean bot = (posY - h) < 0;

		// Corner cases are tried first. A single overflowing edge keeps the other axis of the
		// requested anchor.
		if (right && top) {
			anchor = Anchor.TopRight;
		} else if (right && bot) {
			anchor = Anchor.BotRight;
		} else if (left && top) {
			anchor = Anchor.TopLeft;
		} else if (left && bot) {
			anchor = Anchor.BotLeft;
		} else if (right) {
			anchor = anchor.isTopAlign() ? Anchor.TopRight : Anchor.BotRight;
		} else if (left) {
			anchor = anchor.isTopAlign() ? Anchor.TopLeft : Anchor.BotLeft;
		} else if (top) {
			anchor = anchor.isLeftAlign() ? Anchor.TopLeft : Anchor.TopRight;
		} else if (bot) {
			anchor = anchor.isLeftAlign() ? Anchor.BotLeft : Anchor.BotRight;
		}

		if (insets != null) {
			// The insets push the widget away from the point on the side its anchor faces.
			setLocation(anchor.isRightAlign() ? (locationX - insets.left) : (locationX + insets.right),
					anchor.isBotAlign() ? (locationY + insets.top) : (locationY - insets.bottom));
		} else {
			setLocation(locationX, locationY);
		}
		setLocationAnchor(anchor);
	}

	public final void setLocation(int x, int y) {
		final int prevX = locationX;
		final int prevY = locationY;
		if (prevX != x || prevY != y) {
			this.locationX = x;
			this.locationY = y;

			onMove(x - prevX, y - prevY);
		}
	}

	public final void setLocation(Point point) {
		setLocation(point.x, point.y);
	}

	protected void onMove(int offsetX, int offsetY) {
		notifyEventInUiThread(NotifyEvent.moveSync);
	}

	/** Move the screen viewport by the given offset without a full location update. */
	protected void doMoveOpti(int offsetX, int offsetY) {
		viewport.setLocation(viewport.x + offsetX, viewport.y + offsetY);
		updateViewportInternal(false);
		updateListenersForPosition();
	}

	/**
	 * @param name
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @see #setInsets(int, int, int, int)
	 * @param insets
	 */
	public final void setInsets(Insets insets) {
		setInsets(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Define widget insets. Insets are used by layouts to display content inside
	 * the widget but not under its borders.
	 *
	 * @see #setAutoPack(boolean)
	 *
	 * @param top
	 *            inset space in pixels between top border and displayed content
	 * @param left
	 *            inset space in pixels between left border and displayed content
	 * @param bottom
	 *            inset space in pixels between bottom border and displayed content
	 * @param right
	 *            inset space in pixels between right border and displayed content
	 */
	public final void setInsets(int top, int left, int bottom, int right) {
		if (insetsTop == top && insetsLeft == left && insetsBottom == bottom && insetsRight == right) {
			return;
		}

		// Both differences use the old insets, so they must be computed before the fields are
		// overwritten. Old 2 + 2 and new 5 + 5 give widthDiff = -6.
		final int widthDiff = getInsetsWidth() - (left + right);
		final int heightDiff = getInsetsHeight() - (top + bottom);

		// Move inset offset to keep menu position (bot-left)
		final int offsetX = insetsLeft - left;
		final int offsetY = insetsBottom - bottom;

		insetsTop = top;
		insetsLeft = left;
		insetsBottom = bottom;
		insetsRight = right;

		int minWidth = getMinWidthLayout();
		int minHeight = getMinHeightLayout();
		// A layout minimum of zero is passed on unchanged, which leaves it as it is.
		setMinSizeLayout(minWidth > 0 ? minWidth - widthDiff : minWidth, minHeight > 0 ? minHeight - heightDiff : minHeight);

		applyLocation(viewport.x - offsetX, viewport.y - offsetY);
		setSizeOnScreen(viewport.width - widthDiff, viewport.height - heightDiff);

		notifyEventInUiThread(NotifyEvent.moveSync);
		notifyEventInUiThread(NotifyEvent.resizeSync);
	}

	/**
	 * Define maximum size that can be allocated to the widget by a layout.
	 * A negative value keeps the current one.
	 *
	 * @param maxWidth
	 *            maximum width allocated to the widget
	 * @param maxHeight
	 *            maximum height allocated to the widget
	 */
	public final void setMaxSize(int maxWidth, int maxHeight) {
		if (maxWidth < 0) {
			maxWidth = this.maxWidth;
		}
		if (maxHeight < 0) {
			maxHeight = this.maxHeight;
		}
		if (this.maxWidth != maxWidth || this.maxHeight != maxHeight) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;

			requestResize();
		}
	}

	/**
	 * @see #setMaxSize(int, int)
	 * @param size
	 */
	public final void setMaxSize(Size size) {
		setMaxSize(size.width, size.height);
	}

	/**
	 * Set the minimum size allocated to the widget in pixels during the layout
	 * process. A negative value keeps the current one.
	 *
	 * @see #setMaxSize(int, int)
	 *
	 * @param minWidth
	 *            minimum width allocated to this widget
	 * @param minHeight
	 *            minimum height allocated to this widget
	 */
	public final void setMinSize(int minWidth, int minHeight) {
		if (minWidth < 0) {
			minWidth = this.minWidth;
		}
		if (minHeight < 0) {
			minHeight = this.minHeight;
		}
		if (this.minWidth != minWidth || this.minHeight != minHeight) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;

			requestResize();
		}
	}

	/**
	 * @see #setMinSize(int, int)
	 * @param size
	 */
	public final void setMinSize(Size size) {
		setMinSize(size.width, size.height);
	}

	/**
	 * @param minWidthLayout
	 *            the minWidthLayout to set
	 * @param minHeightLayout
	 *            the minHeightLayout to set
	 */
	protected final void setMinSizeLayout(int minWidthLayout, int minHeightLayout) {
		if (minWidthLayout < 0) {
			minWidthLayout = this.minWidthLayout;
		}
		if (minHeightLayout < 0) {
			minHeightLayout = this.minHeightLayout;
		}
		if (this.minWidthLayout != minWidthLayout || this.minHeightLayout != minHeightLayout) {
			this.minWidthLayout = minWidthLayout;
			this.minHeightLayout = minHeightLayout;

			requestResize();
		}
	}

	/** Resynchronize the size, and the parent layout if any. */
	private final void requestResize() {
		notifyEventInUiThread(NotifyEvent.resizeSync);
		// Only a parent with a layout needs to lay out its children again. The parent handles it
		// on its next update.
		if (parent != null && parent.getLayout() != null) {
			parent.notifyEventDelay(NotifyEvent.resizeSync);
		}
	}

	/**
	 * @param parent
	 *            the parent panel to set
	 */
	protected final void setParent(Panel parent) {
		if (this.parent == parent) {
			return;
		}

		this.parent = parent;

		notifyEventNow(NotifyEvent.parentSync);
		notifyEventInUiThread(NotifyEvent.parent);
	}

	/**
	 * @param focusOwner
	 *            the focusOwner to set
	 */
	public final void setFocusOwner(Widget focusOwner) {
		this.focusOwner = focusOwner;
	}

	/**
	 * Get widget and parents visibility state.
	 *
	 * @see #getRoot()
	 * @see #isVisible()
	 *
	 * @return <code>true</code> if widget and all its parents are visibles.
	 */
	public final boolean isVisibleHerited() {
		return visibleHerited;
	}

	/**
	 * Get widget visibility state.
	 *
	 * @see #getParent()
	 * @see #setVisible(boolean)
	 * @see #isVisibleHerited()
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Get widget visibility and enabled state including all parents.
	 *
	 * @see #setEnabled(boolean)
	 *
	 * @return <code>true</code> if widget and all parents are visible and enabled
	 */
	public final boolean isVisibleAndEnabledHerited() {
		return visibleHerited && enabledHerited;
	}

	/**
	 * Get herited enabled status.
	 *
	 * @see #isEnabled()
	 *
	 * @return <code>true</code> if widget and all parents are enabled
	 */
	public final boolean isEnabledHerited() {
		return enabledHerited;
	}

	/**
	 * Get widget status.
	 *
	 * @see #isEnabledHerited()
	 * @see #setEnabled(boolean)
	 *
	 * @return <code>true</code> if widget is enabled
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set whether the widget can take the focus.
	 *
	 * @param focusable
	 *            focusable state
	 */
	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * Get focusable status of this widget.
	 *
	 * @see #setFocusable(boolean)
	 *
	 * @return <code>true</code> if widget is focusable otherwise <code>false</code>
	 */
	public final boolean isFocusable() {
		return focusable;
	}

	/**
	 * Return focus status of the top focus owner.
	 *
	 * @see #refreshFocus()
	 */
	public final boolean hasFocus() {
		Widget focusOwner = this;
		// Follows the focus owner chain to its top. The chain must not form a cycle, or this loop
		// never ends.
		while (focusOwner.focusOwner != null) {
			focusOwner = focusOwner.focusOwner;
		}
		return focusOwner.focused;
	}

	/**
	 * Resynchronize the focus state of this widget with the UI.
	 *
	 * @see #requestFocus()
	 */
	public final void refreshFocus() {
		notifyEventInUiThread(NotifyEvent.focusSync);
	}

	/**
	 * Request current widget to obtain focus, if focusable.
	 *
	 * @see #refreshFocus()
	 */
	public final void requestFocus() {
		notifyEventInUiThread(NotifyEvent.requestFocus);
	}

	/**
	 * Widget is rendered on background part.
	 *
	 * @see #setIsBackground(boolean)
	 *
	 * @return background state
	 */
	protected final boolean getIsBackground() {
		return isBackground;
	}

	/**
	 * Set if widget need to be placed on background or on foreground.
	 *
	 * @see #getIsBackground()
	 *
	 * @param state
	 *            on/off background
	 */
	protected final void setIsBackground(boolean state) {
		isBackground = state;
	}

	/**
	 * @return the width
	 */
	public final int getWidthOnScreen() {
		return viewport.width;
	}

	/**
	 * @return the height
	 */
	public final int getHeightOnScreen() {
		return viewport.height;
	}

	/**
	 * Define size of the widget viewport. A negative value keeps the current one.
	 * @param width
	 * @param height
	 */
	protected final void setSizeOnScreen(int width, int height) {
		final int prevWidth = viewport.width;
		final int prevHeight = viewport.height;
		if (width < 0) {
			width = prevWidth;
		}
		if (height < 0) {
			height = prevHeight;
		}

		if (prevWidth != width || prevHeight != height) {
			viewport.setSize(width, height);
			// Reports a move when the scale9 or inset offsets shift the internal origin.
			updateViewportInternal(true);
			// viewport resized, propagate update
			notifyEventInUiThread(NotifyEvent.resized);
		}
	}

	/**
	 * Pack widget using minimum size constraint provided by {@link #setMinSize(int, int)} and/or
	 * {@link #setMinSizeLayout(int, int)}.
	 */
	public final void setAutoPack(boolean autoPack) {
		if (autoPackWidth != autoPack || autoPackHeight != autoPack) {
			autoPackWidth = autoPack;
			autoPackHeight = autoPack;

			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	/**
	 * Pack widget height using minimum size constraint provided by {@link #setMinSize(int, int)} and/or
	 * {@link #setMinSizeLayout(int, int)}.
	 */
	public final void setAutoPackHeight(boolean autoPackHeight) {
		if (this.autoPackHeight != autoPackHeight) {
			this.autoPackHeight = autoPackHeight;

			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	/**
	 * Pack widget width using minimum size constraint provided by {@link #setMinSize(int, int)} and/or
	 * {@link #setMinSizeLayout(int, int)}.
	 */
	public final void setAutoPackWidth(boolean autoPackWidth) {
		if (this.autoPackWidth != autoPackWidth) {
			this.autoPackWidth = autoPackWidth;

			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	public final boolean isAutoPackWidth() {
		return autoPackWidth;
	}

	public final boolean isAutoPackHeight() {
		return autoPackHeight;
	}

	/**
	 * Define default widget background sprite.
	 *
	 * @see #setBackgroundFocus(Sprite)
	 * @see #setBackgroundOver(Sprite)
	 * @see #setBackgroundPress(Sprite)
	 * @param background
	 */
	public final void setBackground(Sprite background) {
		this.background = background;
	}

	/**
	 * Define widget border sprite, rendered while the mouse is over the widget.
	 *
	 * @see #setBorderSize(int)
	 * @param backgroundBorder
	 */
	public final void setBackgroundBorder(Sprite backgroundBorder) {
		this.backgroundBorder = backgroundBorder;
	}

	/**
	 * Define widget background color, rendered behind the background sprite.
	 *
	 * @param color
	 */
	public final void setBackgroundColor(Color4 color) {
		backgroundColor[0] = color.r;
		backgroundColor[1] = color.g;
		backgroundColor[2] = color.b;
		backgroundColor[3] = color.a;
	}

	/**
	 * Replace widget default background sprite if widget gain focus.
	 *
	 * @see #setBackgroundPress(Sprite)
	 * @see #setBackgroundOver(Sprite)
	 * @param backgroundFocus
	 */
	public final void setBackgroundFocus(Sprite backgroundFocus) {
		this.backgroundFocus = backgroundFocus;
	}

	/**
	 * Replace default widget background sprite if mouse cursor is over this widget.
	 *
	 * @param backgroundOver
	 */
	public final void setBackgroundOver(Sprite backgroundOver) {
		this.backgroundOver = backgroundOver;
	}

	/**
	 * Replace default widget background sprite if mouse button is down.
	 *
	 * @see #setBackgroundOver(Sprite)
	 * @param backgroundPress
	 */
	public final void setBackgroundPress(Sprite backgroundPress) {
		this.backgroundPress = backgroundPress;
	}

	/**
	 * Define the fade multiplier applied to the background when the widget is disabled.
	 *
	 * @see #setEnabled(boolean)
	 * @see #isEnabledHerited()
	 * @see #isEnabled()
	 * @param disableFade
	 *            from 0 to 1
	 */
	public void setDisableFade(float disableFade) {
		this.disableFade = disableFade;
	}

	/**
	 * Extra size around the widget used to render the border sprite.
	 *
	 * @see #setBorderSize(int)
	 */
	public final int getBorderSize() {
		return borderSize;
	}

	/**
	 * Set the extra size around the widget used to render the border sprite.
	 *
	 * @see #getBorderSize()
	 * @param borderSize
	 *            size of the border in pixels
	 */
	public final void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
	}

	public final int getLocationX() {
		return locationX;
	}

	public final int getLocationY() {
		return locationY;
	}

	public final String getLocationRef() {
		return locationRef;
	}

	public final Widget getLocationRef2() {
		return locationRefWidget;
	}

	public final Anchor getLocationAnchor() {
		return locationAnchor;
	}

	public final Anchor getLocationRefAnchor() {
		return locationRefAnchor;
	}

	/**
	 * @return the minSize
	 */
	public final int getMinWidth() {
		return minWidth;
	}

	/**
	 * @return the minSize
	 */
	public final int getMinHeight() {
		return minHeight;
	}

	/**
	 * Width used by layout as a widget size, which is the maximum value between
	 * {@link #minWidth} or {@link #minWidthLayout}.
	 *
	 * @return layout minimum width.
	 */
	public final int getMinWidthWidget() {
		// Larger of the user minimum and the minimum computed during minSync.
		return MathFunc.max(getMinWidth(), getMinWidthLayout());
	}

	/**
	 * Height used by layout as a widget size, which is the maximum value between
	 * {@link #minHeight} or {@link #minHeightLayout}.
	 *
	 * @return layout minimum height.
	 */
	public final int getMinHeightWidget() {
		return MathFunc.max(getMinHeight(), getMinHeightLayout());
	}

	/**
	 * @return the maxSize
	 */
	public final int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * @return the maxSize
	 */
	public final int getMaxHeight() {
		return maxHeight;
	}

	/**
	 * @return the minLayoutSize
	 */
	protected final int getMinWidthLayout() {
		return minWidthLayout;
	}

	/**
	 * @return the minLayoutSize
	 */
	protected final int getMinHeightLayout() {
		return minHeightLayout;
	}

	/**
	 * @return largest of height, minimum height and layout minimum height, limited by
	 *         the maximum height if one is set.
	 */
	protected final int getPreferredHeight() {
		final int height = MathFunc.max(MathFunc.max(getHeight(), getMinHeight()), getMinHeightLayout());
		final int maxHeight = getMaxHeight();
		// A maximum of zero or less means no cap. Height 30, min 40, layout min 25 and max 35 give
		// 35.
		return (maxHeight <= 0 || height <= maxHeight) ? height : maxHeight;
	}

	/**
	 * @return largest of width, minimum width and layout minimum width, limited by
	 *         the maximum width if one is set.
	 */
	protected final int getPreferredWidth() {
		final int width = MathFunc.max(MathFunc.max(getWidth(), getMinWidth()), getMinWidthLayout());
		final int maxWidth = getMaxWidth();
		return (maxWidth <= 0 || width <= maxWidth) ? width : maxWidth;
	}

	/**
	 * Set maximum size, size and viewport size at once.
	 * @param width
	 * @param height
	 */
	public final void forceSize(int width, int height) {
		boolean sync = false, size = false;

		// Setting the maximum as well caps the preferred size, so a later resizeSync keeps this
		// size.
		if (maxWidth != width || maxHeight != height) {
			maxWidth = width;
			maxHeight = height;
			sync = true;
		}
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			sync = true;
		}
		if (viewport.width != width || viewport.height != height) {
			viewport.setSize(width, height);
			// The parent is told through the resized event queued below, not through this call.
			updateViewportInternal(false);
			sync = true;
			size = true;
		}
		if (sync) {
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
		if (size) {
			// viewport resized, propagate update
			notifyEventInUiThread(NotifyEvent.resized);
		}
	}

	/**
	 * @return border width between viewport and internal viewport
	 */
	/* virtual */
	protected int getViewportBorderWidth() {
		int width = getInsetsWidth();

		final Sprite ref = getRefBackground();
		if (ref != null) {
			// Insets plus the stretchable borders of the reference sprite. Without a reference
			// sprite only the insets count.
			width += ref.getScale9Width();
		}
		return width;
	}

	/**
	 * @return border height between viewport and internal viewport
	 */
	/* virtual */
	protected int getViewportBorderHeight() {
		int height = getInsetsHeight();

		final Sprite ref = getRefBackground();
		if (ref != null) {
			height += ref.getScale9Height();
		}
		return height;
	}

	/**
	 * Get the left offset of the internal viewport.
	 */
	/* virtual */
	protected int getViewportBorderLeft() {
		int x = insetsLeft;
		final Sprite ref = getRefBackground();
		if (ref != null) {
			x += ref.getScale9Left();
		}
		return x;
	}

	/**
	 * Get the bottom offset of the internal viewport.
	 */
	/* virtual */
	protected int getViewportBorderBottom() {
		int y = insetsBottom;
		final Sprite ref = getRefBackground();
		if (ref != null) {
			y += ref.getScale9Bottom();
		}
		return y;
	}

	/** Update viewport and include viewport inset. */
	private final void updateViewportInternal(boolean change) {
		boolean changed = false;
		final int x = (viewport.x + getViewportBorderLeft());
		final int y = (viewport.y + getViewportBorderBottom());
		final int w = (viewport.width - getViewportBorderWidth());
		final int h = (viewport.height - getViewportBorderHeight());
		if (x != viewportInternal.x || y != viewportInternal.y) {
			changed = true;
		}
		viewportInternal.set(x, y, w, h);
		// Only a change of origin counts as a move. Callers that report their own change pass
		// false to avoid a second moved event.
		if (change && changed) {
			notifyEventInUiThread(NotifyEvent.moved);
		}
	}

	/**
	 * @return <code>true</code> if the widget has focus, or is not focusable and the mouse is over it
	 */
	private final boolean isFocusedOrHovered() {
		// A widget that cannot take focus gets keys and wheel events while the mouse is over it.
		return hasFocus() || (!isFocusable() && isMouseOver());
	}

	/**
	 * Find the next focusable widget, starting with this one, then its content, then its parent.
	 */
	public final Widget focusTraversal(boolean next) {
		Widget widget = this;
		if (isVisibleAndEnabledHerited()) {
			// A focusable widget that does not have focus yet is the answer. Otherwise the search
			// goes into the content, then to the parent.
			if (isFocusable() && !hasFocus()) {
				return widget;
			}
			widget = focusableTraversalDown(next);
			if (widget != null) {
				return widget;
			}
		}
		return focusableTraversalUp(next);
	}

	protected Widget focusableTraversalDown(boolean next) {
		return null;
	}

	protected final Widget focusableTraversalUp(boolean next) {
		return isVisibleAndEnabledHerited() && parent != null ? parent.focusableTraversal(this, next) : null;
	}

	/**
	 * Follow the focus owners up to the top one, as long as each is focusable, visible and
	 * enabled. Returns <i>null</i> otherwise.
	 */
	protected final Widget getFocusable() {
		Widget focusOwner = this;
		// Stops with null as soon as one widget on the owner chain is not focusable, visible and
		// enabled. Only a fully eligible chain returns its top widget.
		while (focusOwner.focusable && focusOwner.isVisibleAndEnabledHerited()) {
			final Widget focusParent = focusOwner.focusOwner;
			if (focusParent == null) {
				return focusOwner;
			}
			focusOwner = focusParent;
		}
		return null;
	}

	/**
	 * Widget is free to be sized and placed when it has no parent or its parent has no layout.
	 */
	protected final boolean isFree() {
		final Panel parent = getParent();
		return parent == null || parent.getLayout() == null;
	}

	/**
	 * Get parent panel.
	 * @return panel
	 */
	public final Panel getParent() {
		return parent;
	}

	/** Return the current root (the ultimate parent if any) */
	public final Widget getRoot() {
		Widget out = this;
		while (out.parent != null) {
			out = out.parent;
		}
		return out;
	}

	public final void uiFireAction(UI ui, InputEvent event) {
		fireAction(ui, event);
	}

	/**
	 * Notify the action to the widget and its action listeners.
	 */
	protected final void fireAction(UI ui, InputEvent event) {
		// A disabled widget fires nothing. The widget's own handler runs before the listeners.
		if (isEnabledHerited()) {
			// 1001: action performed
			final ActionEvent actionEvent = new ActionEvent(this, 1001, event.getWhen(), "", event.getModifiersEx());
			onActionPerformed(ui, actionEvent);

			if (actionListeners != null) {
				for (int i = 0; i < actionListeners.size(); ++i) {
					final ActionListener l = (ActionListener) actionListeners.get(i);
					try {
						l.actionPerformed(actionEvent);
					} catch (Throwable e) {
						Log.printStack(e);
					}
				}
			}
		}
	}

	protected final void fireChange() {
		if (isEnabledHerited()) {
			final ChangeEvent event = new ChangeEvent(this);
			onStateChanged(event);

			if (changeListeners != null) {
				for (int i = 0; i < changeListeners.size(); ++i) {
					final ChangeListener l = (ChangeListener) changeListeners.get(i);
					try {
						l.stateChanged(event);
					} catch (Throwable e) {
						Log.printStack(e);
					}
				}
			}
		}
	}

	/**
	 * Update all animators of the current widget.
	 */
	protected final void fireAnimator(long timeFrame) {
		// A frame time of 0 skips the animators.
		if (isVisibleAndEnabledHerited() && timeFrame != 0L && animators != null) {
			for (int i = 0; i < animators.size();) {
				// An animator that throws is logged and the remaining animators still run.
				try {
					((WidgetAnimator) animators.get(i)).update(this, timeFrame);
				} catch (Throwable e) {
					Log.printStack(e);
				}
				++i;
			}
		}
	}

	public void update(UI ui, long timeFrame) {
		if (!isVisibleHerited()) {
			return;
		}

		final Theme theme = ui.getTheme();
		final int fontChangeId = theme.getFontChangeId();
		final int styleChangeId = theme.getStyleChangeId();

		// setStyle resets styleChangeId to 0, so the theme's id differs at the next update and the
		// style is looked up again.
		if (this.styleChangeId != styleChangeId) {
			this.styleChangeId = styleChangeId;

			// apply style if needed
			if (styleName != null) {
				final Style style = ui.getTheme().getStyle(styleName);
				// The style is only applied again when the theme returns a different Style object.
				// A style that throws is logged, and onStyleChanged still runs.
				if (this.style != style) {
					this.style = style;
					if (style != null) {
						try {
							style.apply(ui, this);
						} catch (Throwable e) {
							Log.printStack(e);
						}
						onStyleChanged();
					}
				}
			}
		}

		// Also retries while the named font is not loaded yet (lastFont null), and reacts to a
		// change of fontSize by comparing it with the size resolved last time.
		if (this.fontChangeId != fontChangeId || (fontName != null && lastFont == null)
				|| lastFontSize != resolveFontSize(lastFont)) {
			this.fontChangeId = fontChangeId;

			if (fontName == null) {
				lastFontSize = -1;
			} else {
				final IFont newFont = ui.getTheme().getFontIfLoaded(fontName);
				final int newFontSize = resolveFontSize(newFont);
				if (lastFont != newFont || lastFontSize != newFontSize) {
					lastFont = newFont;
					lastFontSize = newFontSize;
					onFontChanged();
				}
			}
		}

		if (isVisibleAndEnabledHerited()) {
			// Only one of menu popup, popup and tooltip is handed to the UI per update, in that
			// order of priority. A tooltip needs the mouse over the widget.
			if (menuPopup != null && menuPopup.isVisible()) {
				ui.setPopup(menuPopup);
			} else if (popup != null && popup.isVisible()) {
				ui.setPopup(popup);
			} else if (tooltip != null && mouseOver) {
				ui.setTooltip(tooltip);
			}
		} else {
			// Once the widget is hidden or disabled its open popups are closed.
			if (menuPopup != null && menuPopup.isVisible()) {
				menuPopup.setVisible(false);
			}
			if (popup != null && popup.isVisible()) {
				popup.setVisible(false);
			}
		}

		/* Check if texture change for this style size */
		final Sprite ref = getRefBackground();
		final TextureID textureId = ref != null ? ref.getTextureID() : null;
		// The texture is compared by reference. A new texture for the reference sprite may have
		// other scale9 borders, so the internal viewport and minimum size are recomputed.
		if (this.textureId != textureId) {
			this.textureId = textureId;

			updateViewportInternal(true);

			notifyEvent(NotifyEvent.minSync);
			notifyEvent(NotifyEvent.resizeSync);
		}

		// Cleared here so only minSync runs during this update can stop the event loop below.
		relayoutRequested = false;

		final int maxCount = delayedEvents.size();
		int n = 0;
		// At most maxCount + 1 events run per update, counting from the queue size taken before
		// the loop. Events queued while this loop runs (for example minSync queued by resizeSync)
		// can be pushed to the next update rather than looping here without end.
		while (!delayedEvents.isEmpty()) {
			final NotifyEvent event;
			// keep synchronization minimal
			synchronized (delayedEvents) {
				// The emptiness test outside the lock only skips the lock when the queue is idle.
				// It must be repeated here because another thread may have emptied the queue in
				// between.
				if (delayedEvents.isEmpty()) {
					break;
				}
				event = (NotifyEvent) delayedEvents.remove(0);
			}
			notifyEvent(event);

			++n;
			// relayout requested, no need to wait for current synchronization which may
			// request relayout
			if (relayoutRequested) {
				// minSync clears this flag before the loop and sets it when an auto-packed widget
				// had to move itself. The rest of the queue waits for the next update, so it runs
				// against the new location.
				break;
			}
			// limit the amount of events to update, to prevent unwantend loop, leave the
			// update call to avoid possible hang
			if (n > maxCount) {
				break;
			}
		}

		fireAnimator(timeFrame);
	}

	/**
	 * Process the event directly when a UI is current, otherwise queue it for the next update.
	 * @param event
	 */
	protected final void notifyEventInUiThread(NotifyEvent event) {
		// Without a current UI (a call from outside the UI update) the event is queued and runs
		// during the next update() of this widget.
		if (UI.current() != null) {
			notifyEvent(event);
		} else {
			notifyEventDelay(event);
		}
	}

	/**
	 * Execute {@link #notifyEvent(NotifyEvent) notifyEvent} immediately.
	 */
	protected final void notifyEventNow(NotifyEvent event) {
		notifyEvent(event);
	}

	/**
	 * Queue the event for {@link #notifyEvent(NotifyEvent) notifyEvent} at the next update,
	 * moving it to the end if already queued.
	 */
	protected final void notifyEventDelay(NotifyEvent event) {
		synchronized (delayedEvents) {
			// Removing first keeps each event at most once in the queue and moves a repeated
			// request to the end. Three resizeSync requests in one frame therefore cost one
			// resize.
			delayedEvents.remove(event);
			delayedEvents.add(event);
		}
	}

	/**
	 * @return <code>true</code> if events are waiting to be processed
	 */
	protected final boolean triggerChildsUpdate() {
		return !delayedEvents.isEmpty();
	}

	/**
	 * @param event
	 */
	protected void notifyEvent(NotifyEvent event) {
		switch (event) {
		case parentSync: {
			// need everytime notification of state due to widget latency
			notifyEvent(NotifyEvent.enabledSync);
			notifyEvent(NotifyEvent.visibleSync);

			// update for movement
			notifyEventInUiThread(NotifyEvent.moveSync);
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
		break;

		case resizeSync: {
			// A widget inside a layout is sized by that layout, so only a free widget packs
			// itself.
			if (isFree()) { // only pack if not in a layout
				setSizeOnScreen(getPreferredWidth(), getPreferredHeight());
			}
			notifyEventDelay(NotifyEvent.minSync);
		}
		break;

		case resized: {
			// relative position depending on size
			if (locationAnchor != Anchor.BotLeft) {
				updateLocation();
			}
			updateListenersForPosition();
			notifyEventDelay(NotifyEvent.minSync);

			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
		}
		break;

		case moveSync: {
			updateLocation();
		}
		break;

		case moved: {
			updateListenersForPosition();

			if (isFree()) {
				notifyEventDelay(NotifyEvent.minSync);

				if (parent != null) {
					parent.notifyEventDelay(NotifyEvent.resizeSync);
				}
			}
		}
		break;

		case visibleSync: {
			// Herited visibility = own flag AND parent's herited visibility. A root uses only its
			// own flag.
			final boolean visible = parent != null ? (this.visible && parent.isVisibleHerited()) : this.visible;
			if (visibleHerited != visible) {
				visibleHerited = visible;
				if (!visibleHerited) {
					// A key pressed before hiding must not produce a typed event when released
					// later.
					lastKeyCode = 0;
				}
				// visible state has changed
				notifyEvent(NotifyEvent.visible);
			}
		}
		break;

		case visible: {
			// Clears hover and press state so a hidden or disabled widget does not keep drawing
			// them.
			if (!isVisibleAndEnabledHerited()) { // reset
				mouseOver = false;
				mouseDown = false;
				down = false;
			}
			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
		}
		break;

		case enabledSync: {
			// Herited enabled state = own flag AND parent's herited enabled state.
			final boolean enabled = parent != null ? (this.enabled && parent.isEnabledHerited()) : this.enabled;
			if (enabledHerited != enabled) {
				enabledHerited = enabled;
				if (!enabledHerited) {
					lastKeyCode = 0;
				}
				notifyEvent(NotifyEvent.enabled);
			}
		}
		break;

		case enabled: {
			if (!isVisibleAndEnabledHerited()) { // reset
				mouseOver = false;
				mouseDown = false;
				// Clears hover and press state so a disabled widget does not keep drawing them.
				down = false;
			}
		}
		break;

		// Layout minimum = positive part of the min viewport origin + its size + insets and scale9
		// border. For a min viewport of (-3, 0, 40, 20) with a border width of 10, the minimum
		// width is 0 + 40 + 10 = 50. With x = 5 it is 55.
		case minSync: {
			// Shared static scratch object: the viewport passed to updateMinViewport must not be
			// kept past this call, and this code may only run on one thread at a time.
			final Viewport tmpViewport = scratchViewport;
			updateMinViewport(tmpViewport);

			// A zero width or height means there is nothing to pack to, so the location is left
			// alone.
			final boolean zeroSize = tmpViewport.width == 0 || tmpViewport.height == 0;
			if ((isAutoPackWidth() || isAutoPackHeight()) && isFree() && !zeroSize) {
				int x = locationX;
				int y = locationY;
				// An auto-packed free widget moves by the min viewport offset on each packed axis.
				// updateMinViewport is then run again because the move may change the result.
				setLocation(isAutoPackWidth() ? x + tmpViewport.x : x, isAutoPackHeight() ? y + tmpViewport.y : y);

				updateMinViewport(tmpViewport);

				if (isAutoPackWidth()) {
					relayoutRequested |= (tmpViewport.x != 0);
				}
				if (isAutoPackHeight()) {
					relayoutRequested |= (tmpViewport.y != 0);
				}
				// reset initial location to work with updateLocation
				tmpViewport.setLocation(0, 0);
			}
			final int width = MathFunc.max(tmpViewport.x, 0) + tmpViewport.width + getViewportBorderWidth();
			final int height = MathFunc.max(tmpViewport.y, 0) + tmpViewport.height + getViewportBorderHeight();
			setMinSizeLayout(width, height);
		}
		break;

		case constraint: {
			// size change, relayout
			if (parent != null) {
				parent.notifyEventDelay(NotifyEvent.resizeSync);
			}
		}
		break;

		case requestFocus: {
			if (isFocusable()) {
				// Requires a current UI at the time this event runs.
				UI.current().setFocus(this);
			}
		}
		break;

		case focusSync: {
			final UI context = UI.current();

			final boolean focused = context.hasFocus(this);
			if (this.focused != focused) {
				this.focused = focused;
				if (!isEnabledHerited()) {
					break;
				}
				// The focused flag is always updated, but no event fires while disabled. A gain
				// while hidden is also silent, whereas a loss while hidden is still reported.
				if (focused && !isVisibleHerited()) {
					break;
				}
				// 1004: focus gained, 1005: focus lost
				final FocusEvent focusEvent = new FocusEvent(this, focused ? 1004 : 1005);
				onFocusChanged(context, focusEvent);
				if (!focused) {
					lastKeyCode = 0;
				}
				if (focusListeners != null) {
					for (int i = 0; i < focusListeners.size(); i++) {
						final FocusListener l = (FocusListener) focusListeners.get(i);
						try {
							if (focused) {
								l.focusGained(focusEvent);
							} else {
								l.focusLost(focusEvent);
							}
						} catch (Throwable e) {
							Log.printStack(e);
						}
					}
				}
			}
		}
		break;
		}
	}

	/**
	 * Font size to use, falling back to the font's own size when none is set.
	 *
	 * @param font
	 *            font used as fallback
	 */
	private final int resolveFontSize(IFont font) {
		return chooseFontSize(font, fontSize);
	}

	/**
	 * @param font
	 * @param size
	 * @return the given size, or the font size if the given size is not positive and a font is given
	 */
	private static final int chooseFontSize(IFont font, final int size) {
		// A size of zero or less falls back to the font's own size: fontSize -1 with a 14 px font
		// gives 14. Without a font the size is returned as is.
		return font != null && size <= 0 ? font.getFontSize() : size;
	}

	/**
	 * Get font size scaled for rendering.
	 *
	 * @param font
	 *            used for UI rendering.
	 */
	protected final int getFontSizeForRender(IFont font) {
		return UI.scale(chooseFontSize(font, lastFontSize));
	}

	/**
	 * Get menu popup attached to this widget, or <code>null</code> if no popup is
	 * attached.
	 *
	 * @see #setMenuPopup(MenuPopup)
	 * @see #hasMenuPopupVisible()
	 */
	public final MenuPopup getMenuPopup() {
		return menuPopup;
	}

	/**
	 * Set menu popup to this widget, or <code>null</code> to remove any attached
	 * popup.
	 *
	 * @see #getMenuPopup()
	 * @see #hasMenuPopupVisible()
	 *
	 * @param menuPopup
	 *            menu popup to apply
	 */
	public void setMenuPopup(MenuPopup menuPopup) {
		this.menuPopup = menuPopup;
	}

	protected boolean hasMenuPopupVisible() {
		return menuPopup != null ? menuPopup.isVisible() : false;
	}

	/**
	 * @param tooltip
	 */
	public void setTooltip(Widget tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Get current tooltip.
	 *
	 * @see #setTooltip(Widget)
	 *
	 * @return tooltip or <i>null</i>
	 */
	public final Widget getTooltip() {
		return tooltip;
	}

	/**
	 * @param popup
	 */
	public void setPopup(Widget popup) {
		this.popup = popup;
	}

	/**
	 * @return the popup, or <i>null</i>
	 */
	public final Widget getPopup() {
		return popup;
	}

	/**
	 * Get widget name (using {@link #setName(String)})
	 *
	 * @see #setName(String)
	 * @see #find(String)
	 *
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the current style name of this widget. This value refers to a style
	 * defined in theme.
	 *
	 * @see #setStyle(String)
	 *
	 * @return style name
	 */
	public final String getStyle() {
		return styleName;
	}

	/**
	 * Get the current widget viewport.
	 *
	 * @see #setSizeOnScreen(int, int)
	 */
	public final Viewport getViewport() {
		return viewport;
	}

	/**
	 * Get the current viewport internal without background border.
	 *
	 */
	public final Viewport getViewportInternal() {
		return viewportInternal;
	}

	/**
	 * Find a widget by name in this widget, its popup, tooltip and menu popup.
	 *
	 * @see #find(Widget)
	 *
	 * @param widget
	 *            name used to identify widget
	 * @return the first widget found, otherwise <i>null</i>
	 */
	public Widget find(String widget) {
		Widget out = this;
		// The name must not be null. The base class only searches itself, then its popup, tooltip
		// and menu popup, in that order.
		if (!widget.equals(name)) {
			out = null;
			if (popup != null) {
				out = popup.find(widget);
				if (out != null) {
					return out;
				}
			}
			if (tooltip != null) {
				out = tooltip.find(widget);
				if (out != null) {
					return out;
				}
			}
			if (menuPopup != null) {
				out = menuPopup.find(widget);
				if (out != null) {
					return out;
				}
			}
		}
		return out;
	}

	/**
	 * @see #find(String)
	 * @param widget
	 * @return <code>true</code> if the widget is this one or inside its popup, tooltip or menu popup
	 */
	public boolean find(Widget widget) {
		if (this == widget) {
			return true;
		}
		if (popup != null) {
			if (popup.find(widget)) {
				return true;
			}
		}
		if (tooltip != null) {
			if (tooltip.find(widget)) {
				return true;
			}
		}
		if (menuPopup != null) {
			if (menuPopup.find(widget)) {
				return true;
			}
		}
		return false;
	}

	private void updateLocation() {
		Widget ref = resolveLocationRef();
		boolean staticang;

		// A reference other than the parent registers this widget in the reference's weak set, so
		// a move of the reference sends moveSync back here. The parent needs no registration.
		if (ref != null && ref != parent) {
			// register to be notified when the reference moves
			if (ref.positionListeners == null) {
				ref.positionListeners = Sets.weak();
			}
			ref.positionListeners.add(this);
			staticang = false;
		} else if (ref == null) {
			// no reference: place relative to the parent's internal viewport
			ref = parent;
			staticang = true;
		} else {
			staticang = false;
		}

		int x = 0;
		int y = 0;
		if (ref != null) {
			final Viewport viewport = staticang ? ref.getViewportInternal() : ref.viewport;

			locationRefAnchor.getPositioningOffset(scratchPoint2, viewport.getSize(scratchSize));
			viewport.getLocation(scratchPoint);
			// Screen x = reference origin - reference anchor offset + own anchor offset +
			// locationX, and the same for y.
			x = scratchPoint.x - scratchPoint2.x + x;
			y = scratchPoint.y - scratchPoint2.y + y;
		}

		// viewport here is this widget's own field: the local of the same name only exists inside
		// the block above. The offset therefore comes from this widget's size, not the
		// reference's.
		locationAnchor.getPositioningOffset(scratchPoint2, viewport.getSize(scratchSize));
		x = x + scratchPoint2.x + locationX;
		y = y + scratchPoint2.y + locationY;

		applyLocation(x, y);
	}

	private final void applyLocation(int x, int y) {
		final int vx = viewport.x;
		final int vy = viewport.y;
		if (vx != x || vy != y) {
			viewport.setLocation(x, y);
			// The moved event below is the notice for this change, so none is raised here.
			updateViewportInternal(false);
			// viewport location has changed
			notifyEventInUiThread(NotifyEvent.moved);
		}
	}

	protected final void updateListenersForPosition() {
		if (positionListeners != null && !positionListeners.isEmpty()) {
			for (Widget widget: (Set<Widget>) positionListeners) {
				final Widget ref = widget.resolveLocationRef();
				// The listener resolves its reference again, so entries left over after its
				// reference changed are skipped rather than moved.
				if (ref == this) {
					widget.notifyEvent(NotifyEvent.moveSync);
				}
			}
		}
	}

	private final Widget resolveLocationRef() {
		Widget ref = null;
		if (locationRefWidget != null) {
			ref = locationRefWidget;
		} else if (locationRef != null) {
			// A widget reference wins over a name. The name is looked up from the root on every
			// call, so it may resolve to null until a widget with that name is reachable.
			ref = getRoot().find(locationRef);
		}
		return ref;
	}

	/**
	 * Compute the minimum visible size of the widget.
	 *
	 * @see #viewport
	 *
	 * @param viewport
	 *            to store visible viewport informations.
	 */
	protected void updateMinViewport(Viewport viewport) {
		int minWidth = 0;
		int minHeight = 0;
		// use texture area with no scaling capacity
		final Sprite ref = getRefBackground();
		if (ref != null) {
			if (isAutoPackWidth()) {
				// The non-stretchable part of the sprite, for example 32 px wide with 12 px of
				// scale9 border gives 20. minSync then adds insets and scale9 back, so with insets
				// 2 + 2 the layout minimum width becomes 20 + 4 + 12 = 36.
				minWidth = ref.getWidth() - ref.getScale9Width();
			}
			if (isAutoPackHeight()) {
				minHeight = ref.getHeight() - ref.getScale9Height();
			}
		}
		viewport.set(0, 0, minWidth, minHeight);
	}

	/** Render the widget if visible, applying its opacity. */
	public final void render(UI ui) {
		final SpriteRenderer r = ui.getSpriteRenderer();
		if (isVisibleHerited() && r.isVisible(this)) {
			if (isOverlappingRendering()) {
				r.onOverlap();
			}
			// Opacity 1 skips the opacity pass entirely.
			final boolean opacity = this.opacity != 1;
			if (opacity) {
				r.beginOpacity(this.opacity);
			}
			renderGL(ui);
			if (opacity) {
				r.endOpacity();
			}
		}
	}

	/**
	 * Render widget.
	 */
	protected void renderGL(UI ui) {
		// The static flag can suppress background widgets only. Foreground widgets always render.
		if (!isBackground || RENDER_BACKGROUND) {
			final SpriteRenderer renderer = ui.getSpriteRenderer();

			final int iw = getInsetsWidth();
			final int ih = getInsetsHeight();

			// render background color behind sprite
			if (backgroundColor[3] > 0) {
				renderer.renderRect(getLocationXOnScreen() + insetsLeft, getLocationYOnScreen()
						+ insetsBottom, getWidthOnScreen() - iw, getHeightOnScreen() - ih, backgroundColor,
						enabledHerited ? 1 : disableFade);
			}

			// render background sprite
			final Sprite sprite = getCurrentBackground();
			if (sprite != null) {
				renderer.renderSprite(getLocationXOnScreen() + insetsLeft, getLocationYOnScreen() + insetsBottom
						, getWidthOnScreen() - iw, getHeightOnScreen() - ih, sprite, enabledHerited ? 1 : disableFade);
			}

			final Sprite border = getBackgroundBorder();
			// The border is only drawn while hovering an enabled widget, so its fade factor is
			// always 1.
			if (border != null && enabledHerited && mouseOver) {
				// The border sprite extends borderSize past the inset area on each side: inset
				// width 96 with borderSize 1 gives 98 wide, starting 1 px further left.
				renderer.renderSprite(getLocationXOnScreen() + insetsLeft - borderSize,
						getLocationYOnScreen() + insetsBottom - borderSize, getWidthOnScreen() - iw + borderSize * 2,
						getHeightOnScreen() - ih + borderSize * 2, border, enabledHerited ? 1 : disableFade);
			}
		}
	}


	/**
	 * @return <i>true</i> if the renderer must be told the widget overlaps others
	 */
	protected boolean isOverlappingRendering() {
		return false;
	}

	/**
	 * Get the current background sprite used for rendering.
	 *
	 * @see #isDownOrMouseDown()
	 * @return current background sprite used
	 */
	protected final Sprite getCurrentBackground() {
		Sprite sprite = background;
		// Press wins over focus, and focus wins over hover. The plain background is used when the
		// matching sprite is unset.
		if (isDownOrMouseDown() && backgroundPress != null) {
			sprite = backgroundPress;
		} else if (hasFocus() && backgroundFocus != null) {
			sprite = backgroundFocus;
		} else if (isMouseOver() && backgroundOver != null) {
			sprite = backgroundOver;
		}
		return sprite;
	}

	/**
	 * Get the reference sprite used for borders and autopack: the background, or the
	 * first set of focus, over and press backgrounds.
	 *
	 * @see #setAutoPack(boolean)
	 * @see #setAutoPackHeight(boolean)
	 * @see #setAutoPackWidth(boolean)
	 *
	 * @return the reference sprite, otherwise <i>null</i>.
	 */
	protected final Sprite getRefBackground() {
		// The first sprite set, in the order background, focus, over, press, gives the scale9
		// borders and the autopack size.
		Sprite sprite = background;
		if (sprite == null) {
			sprite = backgroundFocus;
		}
		if (sprite == null) {
			sprite = backgroundOver;
		}
		if (sprite == null) {
			sprite = backgroundPress;
		}
		return sprite;
	}

	public final Sprite getBackground() {
		return background;
	}

	public final Sprite getBackgroundBorder() {
		return backgroundBorder;
	}

	public final Sprite getBackgroundFocus() {
		return backgroundFocus;
	}

	public final Sprite getBackgroundOver() {
		return backgroundOver;
	}

	public final Sprite getBackgroundPress() {
		return backgroundPress;
	}

	/**
	 * Get widget background color, rendered behind the background sprite.
	 *
	 * @return RGB in range [0:1] and alpha [0:1].
	 */
	public final float[] getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Get widget opacity.
	 *
	 * @return opacity value
	 */
	public final float getOpacity() {
		return opacity;
	}

	public final void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/**
	 * Get widget disable fade.
	 */
	public final float getDisableFade() {
		return disableFade;
	}

	public void setCatchAllEvents(boolean catchAllEvents) {
		this.catchAllEvents = catchAllEvents;
	}

	public final Constraint getConstraint() {
		return constraint;
	}

	/** If key is currently pressed */
	protected final void setDown(boolean down) {
		this.down = down;
	}

	/** If mouse key is currently pressed */
	public final boolean isMouseDown() {
		return mouseDown;
	}

	/**
	 * Pressed state, either from the mouse or set with {@link #setDown(boolean)}.
	 */
	protected final boolean isDownOrMouseDown() {
		return mouseDown || down;
	}

	/**
	 * Are mouse entered events triggered while dragging over this widget
	 */
	public boolean isEventsOnExternalDrag() {
		return eventsOnExternalDrag;
	}

	/** Set whether mouse entered events are triggered while dragging over this widget */
	public void setEventsOnExternalDrag(boolean eventsOnExternalDrag) {
		this.eventsOnExternalDrag = eventsOnExternalDrag;
	}

	/**
	 * Is externalDrag enabled on this widget
	 */
	public final boolean isExternalDrag() {
		return externalDrag;
	}

	/** Set externalDrag flag */
	public final void setExternalDrag(boolean externalDrag) {
		this.externalDrag = externalDrag;
	}

	/**
	 * Is internal mouse over state is set.
	 *
	 * @return <code>true</code> if mouse is over the widget otherwise
	 *         <code>false</code>
	 */
	public final boolean isMouseOver() {
		return mouseOver;
	}

	/**
	 * Is internal mouse over or down state is set.
	 *
	 * @return <code>true</code> if mouse is over or down on the widget otherwise
	 *         <code>false</code>
	 */
	public final boolean isMouseOverOrDown() {
		return mouseOver || mouseDown;
	}

	public final void getLocation(Point out) {
		out.set(locationX, locationY);
	}

	public final Point getLocationOnScreen(Point out) {
		out.set(getLocationXOnScreen(), getLocationYOnScreen());
		return out;
	}

	public final int getLocationXOnScreen() {
		return viewport.x;
	}

	public final int getLocationYOnScreen() {
		return viewport.y;
	}

	/**
	 * Get widget insets in pixels.
	 *
	 * @see #getInsetsWidth()
	 * @see #getInsetsHeight()
	 *
	 * @param insets
	 *            structure that will be filled with insets values.
	 */
	public final void getInsets(Insets insets) {
		insets.bottom = insetsBottom;
		insets.left = insetsLeft;
		insets.right = insetsRight;
		insets.top = insetsTop;
	}

	/**
	 * Current widget insets width, the sum of the widget left and right insets in
	 * pixels.
	 *
	 * @see #getInsets(Insets)
	 */
	public final int getInsetsWidth() {
		return insetsLeft + insetsRight;
	}

	/**
	 * Current widget insets height, the sum of the widget top and bottom insets in
	 * pixels.
	 *
	 * @see #getInsets(Insets)
	 */
	public final int getInsetsHeight() {
		return insetsBottom + insetsTop;
	}

	/**
	 * Current widget top inset in pixels.
	 *
	 * @see #getInsets(Insets)
	 */
	public final int getInsetsTop() {
		return insetsTop;
	}

	/** @see #getInsetsHeight() */
	public final int getInsetsBottom() {
		return insetsBottom;
	}

	/** @see #getInsetsWidth() */
	public final int getInsetsLeft() {
		return insetsLeft;
	}

	/** @see #getInsetsWidth() */
	public final int getInsetsRight() {
		return insetsRight;
	}

	/** Whether the point is inside the widget, insets excluded */
	/*virtual*/ public boolean isOver(int mx, int my) {
		// Insets are outside the hit area and the right and top edges are excluded. A viewport at
		// x 10, width 50, with insets 2 + 2 accepts x from 12 to 57.
		final int x = viewport.x + insetsLeft;
		final int y = viewport.y + insetsBottom;
		final int w = getWidthOnScreen() - getInsetsWidth();
		final int h = getHeightOnScreen() - getInsetsHeight();
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	public final boolean mouseClicked(UI ui, MouseEvent e) {
		boolean result = false;
		if (isOver(e.getX(), e.getY()) && isVisibleAndEnabledHerited()) {
			result |= onMouseClicked(ui, e);
			result |= dispatchMouseEvent(e);
			// bit 0 of the UI flag marks a popup menu already shown for this event
			if ((ui.flag & 1) == 0) {
				MenuPopup popup = menuPopup;
				// The popup opens only for button 3 and only when it is not already showing.
				if (popup != null && e.getButton() == 3 && !hasMenuPopupVisible()) {
					if (popup.showPopup(ui, e.getPoint())) {
						ui.flag |= 1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param ui
	 * @param e
	 * @param consumed
	 * @return <code>true</code> if the event is consumed
	 */
	public boolean mouseDragged(UI ui, MouseEvent e, boolean consumed) {
		if (isVisibleAndEnabledHerited()) {
			boolean over = isOver(e.getX(), e.getY());
			// Lets a widget receive an enter while a drag that began elsewhere passes over it.
			if (over && eventsOnExternalDrag) {
				mouseEntered(ui, e);
			}
			// avoid to trigger mouse exit when mouse over during external drag
			if ((over || externalDrag) && mouseDown) {
				if (!consumed) {
					consumed |= onMouseDragged(ui, e);
					consumed |= dispatchMouseMotionEvent(e);
				}
			} else if (!over) {
				mouseExited(ui, e);
			}
		}
		return consumed;
	}

	/**
	 * Notify the widget that the mouse entered the widget.
	 */
	public void mouseEntered(UI ui, MouseEvent e) {
		if (isVisibleAndEnabledHerited() && !mouseOver) {
			setMouseOverState(ui, true);
			e = e.withID(504); // entered
			onMouseEntered(ui, e);
			dispatchMouseEvent(e);
		}
	}

	/**
	 * Notify the widget that mouse exited the widget and update internal
	 * state.
	 */
	public void mouseExited(UI ui, MouseEvent e) {
		if (isVisibleAndEnabledHerited() && mouseOver) {
			// During an external drag the hover state is kept, so the drag and press backgrounds
			// stay active outside the widget.
			if (externalDrag && mouseDown) { // still a drag in progress
				return;
			}
			setMouseOverState(ui, false);
			e = e.withID(505); // exited
			onMouseExited(ui, e);
			dispatchMouseEvent(e);
		}
	}

	/**
	 * Notify the widget that mouse is moved.
	 *
	 * @param ui
	 * @param e
	 * @param consumed
	 * @return <code>true</code> if the event is consumed
	 */
	public boolean mouseMoved(UI ui, MouseEvent e, boolean consumed) {
		if (isVisibleAndEnabledHerited()) {
			final boolean over = isOver(e.getX(), e.getY());
			if (over) {
				mouseEntered(ui, e);
			} else {
				mouseExited(ui, e);
			}
			// Motion handlers only run while hovering and not pressed. Enter and exit still run
			// when another widget has already consumed the event.
			if (over && !mouseDown) {
				if (!consumed) {
					consumed |= onMouseMoved(ui, e);
					consumed |= dispatchMouseMotionEvent(e);
				}
			}
		}
		return consumed;
	}

	/**
	 * Internal method to set state and notify update.
	 *
	 * @param state
	 *            <code>true</code> to set mouse over or <code>false</code> to
	 *            remove mouse over state
	 */
	private final void setMouseOverState(UI ui, boolean state) {
		if (mouseOver != state) {
			mouseOver = state;
			if (isVisibleAndEnabledHerited()) {
				// Mouse hover is reported as a focus gain or loss to the mouse focus listeners,
				// separately from keyboard focus.
				final boolean over = mouseOver;
				// 1004: focus gained, 1005: focus lost
				final FocusEvent e = new FocusEvent(this, over ? 1004 : 1005);
				onMouseFocusChanged(ui, e);

				if (mouseFocusListeners != null) {
					for (int i = 0; i < mouseFocusListeners.size(); i++) {
						final FocusListener l = (FocusListener) mouseFocusListeners.get(i);
						try {
							if (over) {
								l.focusGained(e);
							} else {
								l.focusLost(e);
							}
						} catch (Throwable err) {
							Log.printStack(err);
						}
					}
				}
			}
		}
	}

	/**
	 * @see #keyReleased(UI, KeyEvent)
	 */
	public boolean keyPressed(UI ui, KeyEvent e) {
		boolean result = false;
		if (isFocusedOrHovered() && isVisibleAndEnabledHerited()) {
			result = onKeyPressed(ui, e);
			dispatchKeyEvent(e);
			lastKeyCode = e.getKeyCode();
		}
		return result;
	}

	/**
	 * @see #keyPressed(UI, KeyEvent)
	 */
	public boolean keyReleased(UI ui, KeyEvent e) {
		boolean result = false;
		if (isFocusedOrHovered() && isVisibleAndEnabledHerited()) {
			result = onKeyReleased(ui, e);
			dispatchKeyEvent(e);
			// trigger key typed
			if (lastKeyCode == e.getKeyCode()) {
				result |= onKeyTyped(ui, e);
				// Listeners get the released event and then a typed copy.
				dispatchKeyEvent(e.withID(400)); // typed
			}
		}
		return result;
	}

	/**
	 * @param e
	 * @return <code>true</code> if the event is consumed
	 */
	public boolean mousePressed(UI ui, MouseEvent e) {
		boolean result = false;
		if (isOver(e.getX(), e.getY()) && isVisibleAndEnabledHerited()) {
			mouseDown = true;
			final long t = e.getWhen();
			// lastClickTime holds the deadline (press time + DOUBLE_CLICK_DELAY), not the press
			// time. The count restarts once the deadline has passed, the modifiers differ, or the
			// press is too far from the last one.
			if (t >= lastClickTime || lastClickModifiers != e.getModifiersEx()
					|| distanceSquared(lastClickX, lastClickY, e) > MouseEvent.CLICK_TOLERANCE) {
				lastClickModifiers = e.getModifiersEx();
				lastClickX = e.getX();
				lastClickY = e.getY();
				lastClickTime = t + MouseEvent.DOUBLE_CLICK_DELAY;
				clickCount = 0;
			}
			if (focusable && focusOwner == null
					&& (e.getButton() == 1 || e.getButton() == 3)) {
				ui.setFocus(this);
			}
			result |= onMousePressed(ui, e);
			result |= dispatchMouseEvent(e);
		}
		return result;
	}

	/**
	 * @param ui
	 * @param e
	 * @return <code>true</code> if the event is consumed
	 */
	public boolean mouseReleased(UI ui, MouseEvent e) {
		boolean result = false;
		final boolean isInside = isOver(e.getX(), e.getY());
		if (isInside && isVisibleAndEnabledHerited()) {
			final boolean dragged = mouseDown;
			mouseDown = false;
			// A release only counts as a click when this widget saw the press and the pointer
			// stayed within the tolerance of the press point.
			final boolean clicked = dragged
					&& distanceSquared(lastClickX, lastClickY, e) <= MouseEvent.CLICK_TOLERANCE;
			result = onMouseReleased(ui, e);
			if (clicked) {
				// The count is raised before dispatch so release listeners and the click see the
				// same value, for example 2 on the second click inside the delay.
				clickCount++;
			}
			e = e.withClickCount(clickCount);
			result |= dispatchMouseEvent(e);
			if (clicked) {
				e = e.withID(500); // clicked
				// Goes through mouseClicked so the popup handling and its isOver check also apply
				// to clicks produced by a release.
				result |= mouseClicked(ui, e);
			} else if (dragged) {
				e = e.withID(500); // clicked
				// A press followed by a release away from the press point reports a click id to
				// onMouseDownDragUp instead of a click.
				result |= onMouseDownDragUp(ui, e);
			}
		} else if (!isInside && mouseDown) {
			mouseDown = false;

			mouseExited(ui, e);
			e = e.withID(502); // released
			onMouseReleased(ui, e);
			dispatchMouseEvent(e);
		}
		return result;
	}

	public boolean mouseWheelMoved(UI ui, MouseWheelEvent e) {
		if (isFocusedOrHovered() && isVisibleAndEnabledHerited()) {
			return onMouseWheelMoved(ui, e) | dispatchMouseWheelEvent(e);
		}
		return false;
	}

	private static final int distanceSquared(int x, int y, MouseEvent e) {
		final int dx = x - e.getX();
		final int dy = y - e.getY();
		return dx * dx + dy * dy;
	}

	@Override
	public String toString() {
		return "widget:" + name;
	}
}
