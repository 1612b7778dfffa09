package com.ixledex.io.event;

import com.ixledex.scene.IComponent;

/**
 * A key typed (id 400), pressed (401) or released (402) on a component. Key codes are the
 * java.awt virtual key codes (16 shift, 17 ctrl, 65 'A').
 */
public class KeyEvent extends InputEvent
{
	private final int	keyCode;
	private final char	keyChar;

	public KeyEvent(IComponent source, int id, long when, int modifiers, int keyCode, char keyChar)
	{
		super(source, id, when, modifiers);
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}

	public final int getKeyCode()
	{
		return this.keyCode;
	}

	/**
	 * Returns a copy of this event with another id.
	 */
	public final KeyEvent withID(int id)
	{
		return new KeyEvent((IComponent)this.source, id, this.when, this.modifiers, this.keyCode, this.keyChar);
	}
}
