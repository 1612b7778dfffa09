/*
 * Checks that GenericInput queues mouse, key and focus events as they arrive and shows them only
 * after readInput turns a frame's events into button, key, pointer and drag state. The second
 * frame checks that drag is measured per frame and that losing the focus clears the pressed
 * buttons and keys.
 */
package com.ixledex.io.input;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;

public class GenericInputTest
	{
	
	/**
	 * Builds a mouse event with the given id at (x, y). The remaining constructor arguments are
	 * fixed values that these checks never read.
	 */
	private static MouseEvent mouse(int id, int x, int y)
		{
		return new MouseEvent(null, id, 0L, 0, x, y, 0, 1);
		}
	
	@Test
	public void pollsTheEventsOfEachFrame()
		{
		final GenericInput input = new GenericInput();
		input.mousePressed(mouse(501, 10, 10));
		input.mouseDragged(mouse(506, 14, 7));
		input.mouseDragged(mouse(506, 20, 5));
		input.keyPressed(new KeyEvent(null, 401, 0L, 64, 16, '\uffff'));
		// Events wait in the queue until readInput, so the press is not visible yet.
		assertEquals(0.0f, input.isButtonPressed(0), 0.0f);
		
		input.readInput();
		assertEquals(1.0f, input.isButtonPressed(0), 0.0f);
		assertEquals(0.0f, input.isButtonPressed(2), 0.0f);
		assertEquals(1.0f, input.isKeyPressed(16), 0.0f);
		// The drag sums the frame's moves from the press point: x goes 10 to 14 to 20, giving +10,
		// and y goes 10 to 7 to 5, giving -5.
		assertEquals(10, input.getPointerDrag(0).x);
		assertEquals(-5, input.getPointerDrag(0).y);
		assertEquals(20, input.getPointer().x);
		
		// a frame without moves drags nothing; losing the focus releases everything
		input.focusLost(new FocusEvent(null, 1005));
		input.readInput();
		assertEquals(0, input.getPointerDrag(0).x);
		assertEquals(0.0f, input.isButtonPressed(0), 0.0f);
		assertEquals(0.0f, input.isKeyPressed(16), 0.0f);
		}
	
	}
