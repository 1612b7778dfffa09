/*
 * Listener methods, each synchronized on this object, record key codes, held buttons, the last
 * pointer position and per-button drag totals into pending fields. readInput copies that pending
 * state into the polled fields and zeroes the drag totals, so every getter reports one consistent
 * snapshot until the next call. The polled points are returned directly rather than copied.
 * lockPointer replaces the reported pointer position while drags keep adding up from real events.
 */
package com.ixledex.io.input;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Point;

import java.util.HashSet;

/**
 * Collects the events of a component and publishes them as a polled state on
 * {@link #readInput()}, once a frame. Events may arrive on any thread. Losing the focus releases
 * every key and button, so none stays held.
 */
public class GenericInput implements IInput, KeyListener, MouseListener, MouseMotionListener, FocusListener
{
	/**
	 * Slots 0 to 2 hold event buttons 1 to 3; see setButton.
	 */
	private static final int	NUM_BUTTONS	= 3;

	// Written by the listeners under this object's lock
	private final HashSet		keysDown		= new HashSet();
	private final boolean[]		buttonsDown		= new boolean[NUM_BUTTONS];
	/**
	 * Movement summed since the last readInput for each button while it is held.
	 */
	private final Point[]		pendingDrags	= new Point[NUM_BUTTONS];
	/**
	 * Position of the latest mouse event, the base that moveTo measures deltas from.
	 */
	private final Point			pendingPointer	= new Point();

	// Polled state, read by the frame
	private final HashSet		keys			= new HashSet();
	private final boolean[]		buttons			= new boolean[NUM_BUTTONS];
	private final Point[]		drags			= new Point[NUM_BUTTONS];
	private final Point			pointer			= new Point();
	/**
	 * Non-null while locked; kept by reference, so its coordinates are read afresh at each poll.
	 */
	private Point				lockedPointer;

	public GenericInput()
	{
		for(int i = 0; i < NUM_BUTTONS; i++)
		{
			// Each slot gets its own Point so readInput and moveTo can update them in place.
			this.pendingDrags[i] = new Point();
			this.drags[i] = new Point();
		}
	}

	/**
	 * Publishes the events received since the last call.
	 */
	public final synchronized void readInput()
	{
		this.keys.clear();
		this.keys.addAll(this.keysDown);
		for(int i = 0; i < NUM_BUTTONS; i++)
		{
			this.buttons[i] = this.buttonsDown[i];
			// Copy then zero, so a drag covers one frame only: with the left button held, moves of
			// (3,0) and (2,1) poll as drags[0] = (5,1), and a following frame without moves polls
			// (0,0).
			this.drags[i].set(this.pendingDrags[i].x, this.pendingDrags[i].y);
			this.pendingDrags[i].set(0, 0);
		}
		if(this.lockedPointer != null)
		{
			this.pointer.set(this.lockedPointer.x, this.lockedPointer.y);
		}
		else
		{
			this.pointer.set(this.pendingPointer.x, this.pendingPointer.y);
		}
	}

	@Override
	public final synchronized Point getPointer()
	{
		// The polled Point itself: readInput overwrites it, so callers that keep it across frames
		// must copy it.
		return this.pointer;
	}

	@Override
	public final synchronized Point getPointerDrag(int button)
	{
		// Takes the 0-based polled index; a value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return this.drags[button];
	}

	@Override
	public final synchronized float isButtonPressed(int button)
	{
		return this.buttons[button] ? 1.0f : 0.0f;
	}

	@Override
	public final synchronized float isKeyPressed(int keyCode)
	{
		// Boxed to match the Integer elements that keyPressed stores.
		return this.keys.contains(Integer.valueOf(keyCode)) ? 1.0f : 0.0f;
	}

	@Override
	public final synchronized void lockPointer(Point point)
	{
		this.lockedPointer = point;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Event buttons count from 1 (left), polled buttons from 0; other buttons are ignored.
	 */
	private final void setButton(MouseEvent e, boolean down)
	{
		// Example: event button 1 becomes slot 0; button 4 becomes 3 and is dropped.
		final int button = e.getButton() - 1;
		if(button >= 0 && button < NUM_BUTTONS)
		{
			this.buttonsDown[button] = down;
		}
	}

	/**
	 * Moves the pointer, adding the move to the drag of each button held.
	 */
	private final void moveTo(MouseEvent e)
	{
		// Deltas count from the previous event position, not from the polled pointer, so a lock
		// does not change them. Callers must hold this object's lock; each shown caller is
		// synchronized.
		final int dx = e.getX() - this.pendingPointer.x;
		final int dy = e.getY() - this.pendingPointer.y;
		for(int i = 0; i < NUM_BUTTONS; i++)
		{
			if(this.buttonsDown[i])
			{
				this.pendingDrags[i].set(this.pendingDrags[i].x + dx, this.pendingDrags[i].y + dy);
			}
		}
		this.pendingPointer.set(e.getX(), e.getY());
	}

	@Override
	public final void focusGained(FocusEvent e)
	{
	}

	@Override
	public final synchronized void focusLost(FocusEvent e)
	{
		// Only the pending state is cleared; the polled keys and buttons drop at the next
		// readInput. Drag totals and the pointer stay as they are.
		this.keysDown.clear();
		for(int i = 0; i < NUM_BUTTONS; i++)
		{
			this.buttonsDown[i] = false;
		}
	}

	@Override
	public final synchronized void keyPressed(KeyEvent e)
	{
		this.keysDown.add(Integer.valueOf(e.getKeyCode()));
	}

	@Override
	public final synchronized void keyReleased(KeyEvent e)
	{
		this.keysDown.remove(Integer.valueOf(e.getKeyCode()));
	}

	@Override
	public final void keyTyped(KeyEvent e)
	{
	}

	@Override
	public final boolean mouseClicked(MouseEvent e)
	{
		// Clicks are ignored and never consumed; each mouse handler here returns false.
		return false;
	}

	@Override
	public final synchronized boolean mouseDragged(MouseEvent e)
	{
		moveTo(e);
		return false;
	}

	@Override
	public final void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public final void mouseExited(MouseEvent e)
	{
	}

	@Override
	public final synchronized boolean mouseMoved(MouseEvent e)
	{
		moveTo(e);
		return false;
	}

	@Override
	public final synchronized boolean mousePressed(MouseEvent e)
	{
		// The press only places the pointer, so this button's drag starts from the press point and
		// the jump to it is not counted.
		this.pendingPointer.set(e.getX(), e.getY());
		setButton(e, true);
		return false;
	}

	@Override
	public final synchronized boolean mouseReleased(MouseEvent e)
	{
		// Move before releasing, so the last stretch up to the release still counts toward this
		// button's drag.
		moveTo(e);
		setButton(e, false);
		return false;
	}
}
