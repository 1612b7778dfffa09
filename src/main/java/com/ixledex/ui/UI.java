package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/**
 * Drives a widget tree: input events are queued from any thread and handed to the tree during
 * update, which also lays it out in the viewport; render draws the tree, then the popup and the
 * tooltip of this frame over it. Holds the theme, the assets and the sprite renderer.
 */
public class UI implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{
	/** Pixel scale of the UI, applied to sizes given in the files. */
	public static float SCALE = 1f;

	private static UI current;

	/** Bit 0: a popup menu was already shown for the current click. */
	public int flag;

	/** Panels repeat their update pass (up to 3 times) while children ask for more. */
	public boolean bestUpdateConvergence = true;

	private final Theme theme;
	private final AssetManager assets;
	private final SpriteRenderer spriteRenderer;
	private final Array events = new Array();
	private final Viewport currentViewport = new Viewport();
	private Widget focus;
	private Widget popup, tooltip;

	public UI(Theme theme, AssetManager assets)
	{
		this.theme = theme;
		this.assets = assets;
		this.spriteRenderer = new SpriteRenderer(this);
	}

	public static final int scale(int value)
	{
		return Math.round(value * SCALE);
	}

	/** The UI updating its tree on this call stack, otherwise <i>null</i>. */
	public static final UI current()
	{
		return current;
	}

	public static final AssetManager createAssets()
	{
		return AssetManager.create();
	}

	public final Theme getTheme()
	{
		return theme;
	}

	public final AssetManager getAssets()
	{
		return assets;
	}

	public final SpriteRenderer getSpriteRenderer()
	{
		return spriteRenderer;
	}

	public final Viewport getCurrentViewport()
	{
		return currentViewport;
	}

	/** Shows the widget as this frame's popup; a widget asks again on each update. */
	public final void setPopup(Widget popup)
	{
		this.popup = popup;
	}

	public final void setTooltip(Widget tooltip)
	{
		this.tooltip = tooltip;
	}

	public final void setFocus(Widget widget)
	{
		final Widget previous = focus;
		focus = widget;
		if (previous != null && previous != widget)
			previous.refreshFocus();
		if (widget != null)
			widget.refreshFocus();
	}

	public final boolean hasFocus(Widget widget)
	{
		return focus == widget;
	}

	/** Listens to the component's mouse, wheel and key events. */
	public final void registerListeners(IComponent component)
	{
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		component.addMouseWheelListener(this);
		component.addKeyListener(this);
	}

	/**
	 * Lays the root out over the viewport, hands it the queued events, then updates it and the
	 * popup and tooltip it asks for.
	 */
	public final void update(Widget root, Viewport viewport, long timeFrame)
	{
		final UI previous = current;
		current = this;
		try
		{
			currentViewport.set(viewport.x, viewport.y, viewport.width, viewport.height);
			root.setLocation(viewport.x, viewport.y);
			root.forceSize(viewport.width, viewport.height);
			for (;;)
			{
				final InputEvent e;
				synchronized (events)
				{
					if (events.isEmpty())
						break;
					e = (InputEvent)events.remove(0);
				}
				dispatch(root, e);
			}
			popup = null;
			tooltip = null;
			root.update(this, timeFrame);
			// popups ask again each update, so those shown now are updated after the tree
			final Widget p = popup, t = tooltip;
			if (p != null)
				p.update(this, timeFrame);
			if (t != null)
				t.update(this, timeFrame);
		}
		finally
		{
			current = previous;
		}
	}

	/** Draws the root, then the popup and the tooltip of the last update. */
	public final void render(IGLApi api, Widget root, Viewport viewport)
	{
		spriteRenderer.start(api, viewport);
		root.render(this);
		if (popup != null)
			popup.render(this);
		if (tooltip != null)
			tooltip.render(this);
		spriteRenderer.end();
	}

	/**
	 * Platform mouse events count y down from the top of their component; widgets count it up from
	 * the bottom, as the viewport does.
	 */
	private InputEvent flipY(InputEvent e)
	{
		if (!(e instanceof MouseEvent))
			return e;
		final MouseEvent m = (MouseEvent)e;
		final int height = m.getComponent() != null ? m.getComponent().getSize().height : currentViewport.y + currentViewport.height;
		return new MouseEvent(m.getComponent(), m.getID(), m.getWhen(), m.getModifiersEx(), m.getX(), height - 1 - m.getY(), m.getClickCount(), m.getButton());
	}

	/** The popup, when shown, takes mouse events first; keys go to the focused widget's tree. */
	private void dispatch(Widget root, InputEvent e)
	{
		final Widget p = popup;
		e = flipY(e);
		switch (e.getID())
		{
		case 501: // pressed
			flag = 0;
			if (p == null || !p.mousePressed(this, (MouseEvent)e))
			{
				if (p != null && !p.isOver(((MouseEvent)e).getX(), ((MouseEvent)e).getY()))
					p.setVisible(false);
				root.mousePressed(this, (MouseEvent)e);
			}
			break;
		case 502: // released
			if (p == null || !p.mouseReleased(this, (MouseEvent)e))
				root.mouseReleased(this, (MouseEvent)e);
			break;
		case 503: // moved
			if (p != null)
				p.mouseMoved(this, (MouseEvent)e, false);
			root.mouseMoved(this, (MouseEvent)e, p != null && p.isOver(((MouseEvent)e).getX(), ((MouseEvent)e).getY()));
			break;
		case 506: // dragged
			if (p != null)
				p.mouseDragged(this, (MouseEvent)e, false);
			root.mouseDragged(this, (MouseEvent)e, false);
			break;
		case 507: // wheel
			if (p == null || !p.mouseWheelMoved(this, (MouseWheelEvent)e))
				root.mouseWheelMoved(this, (MouseWheelEvent)e);
			break;
		case 401: // key pressed
			if (((KeyEvent)e).getKeyCode() == 9) // tab: focus traversal
			{
				final Widget next = (focus != null ? focus : root).focusTraversal(!((KeyEvent)e).isShiftDown());
				if (next != null)
					setFocus(next);
				break;
			}
			if (p == null || !p.keyPressed(this, (KeyEvent)e))
				root.keyPressed(this, (KeyEvent)e);
			break;
		case 402: // key released
			if (p == null || !p.keyReleased(this, (KeyEvent)e))
				root.keyReleased(this, (KeyEvent)e);
			break;
		default:
			break;
		}
	}

	private void queue(InputEvent e)
	{
		synchronized (events)
		{
			events.add(e);
		}
	}

	@Override
	public boolean mousePressed(MouseEvent e)
	{
		queue(e);
		return false;
	}

	@Override
	public boolean mouseReleased(MouseEvent e)
	{
		queue(e);
		return false;
	}

	/** Clicks are made by the widgets from press and release. */
	@Override
	public boolean mouseClicked(MouseEvent e)
	{
		return false;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public boolean mouseMoved(MouseEvent e)
	{
		queue(e);
		return false;
	}

	@Override
	public boolean mouseDragged(MouseEvent e)
	{
		queue(e);
		return false;
	}

	@Override
	public boolean mouseWheelMoved(MouseWheelEvent e)
	{
		queue(e);
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		queue(e);
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		queue(e);
	}

	/** Typed keys are made by the widgets from press and release. */
	@Override
	public void keyTyped(KeyEvent e)
	{
	}
}
