package com.ixledex.io.input;

import com.ixledex.math.Point;

/**
 * Input state polled once a frame. Buttons are 0 left, 1 middle, 2 right; keys use the key codes
 * of {@link com.ixledex.io.event.KeyEvent}. A pressed state reads above 0.
 */
public interface IInput
{
	/**
	 * Returns the pointer position at the last poll.
	 */
	public Point getPointer();

	/**
	 * Returns how far the pointer moved with the given button held during the last frame.
	 */
	public Point getPointerDrag(int button);

	public float isButtonPressed(int button);

	public float isKeyPressed(int keyCode);

	/**
	 * Holds the reported pointer at the given point while the drags go on, or releases it with
	 * null.
	 */
	public void lockPointer(Point point);
}
