/*
 * Declares a toolkit-neutral window or widget surface that scene code works through: listeners are
 * added and removed per event kind, and size, location and focus are queried or set.
 */
package com.ixledex.scene;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * An IComponent is a unified interface for widget or window components.
 * 
 * This interface abstracts from different window toolkits.
 */
public interface IComponent
{
	/**
	 * Scene.init calls these add methods inside a catch for UnsupportedOperationException, so an
	 * implementation that cannot deliver an event kind may throw it.
	 */
	void addFocusListener(FocusListener l);
	void addKeyListener(KeyListener l);
	void addMouseListener(MouseListener l);
	void addMouseMotionListener(MouseMotionListener l);
	void addMouseWheelListener(MouseWheelListener l);
	
	Object getAwtCanvas();
	
	Iterable<FocusListener> getFocusListeners();
	Iterable<KeyListener> getKeyListeners();
	Size getSize();
	Point getLocation();
	Iterable<MouseListener> getMouseListeners();
	Iterable<MouseMotionListener> getMouseMotionListeners();
	Iterable<MouseWheelListener> getMouseWheelListeners();
	
	void removeFocusListener(FocusListener l);
	void removeKeyListener(KeyListener l);
	void removeMouseListener(MouseListener l);
	void removeMouseMotionListener(MouseMotionListener l);
	void removeMouseWheelListener(MouseWheelListener l);
	
	void requestFocus();
	
	void setSize(int width, int height);
}
