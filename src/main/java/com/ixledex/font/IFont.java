package com.ixledex.font;

import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

/**
 * A font that measures and draws text packets.
 */
public interface IFont
{
	/** Size in pixels used when a packet asks for none (-1). */
	int getFontSize();

	/** True once the glyphs are ready; starts loading them otherwise. */
	boolean isLoadedOrLoad();

	/** Measures the packet's text at the packet's size. */
	void getTextSize(TextSize out, FontPacket packet, boolean wordwrap);

	/** Draws each FontPacket of the array. */
	void render(IGL gl, Array packets, boolean translucent);

	void render(IGL gl, FontPacket[] packets, boolean translucent);
}
