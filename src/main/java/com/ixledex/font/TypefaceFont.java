/*
 * Draws text packets with the platform's rasterizer, one texture per packet per draw. getTextSize
 * sets the paint's size and fills the shared metrics field, and draw relies on that call coming
 * before it splits the lines and places the base lines. Each packet's lines are drawn into a new
 * bitmap, copied into a byte texture and drawn as one premultiplied-colour quad through the
 * renderer's batch. The texture is unloaded at the end of the same draw. The paint, metrics, size,
 * area and vertex arrays are reused by every call.
 */
package com.ixledex.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GL;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.Batch;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;

/**
 * Font from a font file (or the system's default typeface for none), drawn by the platform's
 * text rasterizer: each packet's text is drawn into an image, uploaded as a texture and drawn as
 * one quad in the packet's colour, cut to its clip area.
 */
public final class TypefaceFont implements IFont
{
	private final String path;
	private final int size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
	private final TextSize textSize = new TextSize(0, 0, 0, 0);
	private final TextArea textArea = new TextArea(0, 0, 0, 0, 0, 0);
	private final TextureLoader loader = new TextureLoader();
	private final TextureParam param = new TextureParam();
	private final float[] positions = new float[12];
	private final float[] texCoords = new float[8];
	private final byte[] colors = new byte[16];
	private boolean loaded;

	/** @param path font file, null for the default typeface; size in pixels */
	public TypefaceFont(String path, int size)
	{
		this.path = path;
		this.size = size;
		paint.setColor(0xffffffff);
		param.setMipmap(false);
		param.setWrapS(GL.GL_CLAMP_TO_EDGE);
		param.setWrapT(GL.GL_CLAMP_TO_EDGE);
	}

	@Override
	public int getFontSize()
	{
		return size;
	}

	@Override
	public boolean isLoadedOrLoad()
	{
		// Loading only picks the typeface. An unreadable file leaves the default typeface, so this
		// always returns true.
		if (!loaded)
		{
			Typeface typeface = Typeface.DEFAULT;
			if (path != null)
			{
				try
				{
					typeface = Typeface.createFromFile(path);
				}
				catch (RuntimeException e)
				{
					Log.println("font " + path + " not readable, default typeface used: " + e);
				}
			}
			paint.setTypeface(typeface);
			loaded = true;
		}
		return true;
	}

	@Override
	public void getTextSize(TextSize out, FontPacket packet, boolean wordwrap)
	{
		isLoadedOrLoad();
		// A size of zero or less, such as -1, falls back to the font's own size.
		paint.setTextSize(packet.getSize() > 0 ? packet.getSize() : size);
		paint.getFontMetricsInt(metrics);
		final String[] lines = lines(packet, wordwrap);
		float width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		// The platform gives ascent as a negative offset, so the line height is descent minus
		// ascent. For example, ascent -12, descent 4 and three lines give height 48, ascent 12 and
		// descent 4.
		out.set((int)Math.ceil(width), lines.length * (metrics.descent - metrics.ascent), -metrics.ascent, metrics.descent);
	}

	/**
	 * The text's lines; with word wrap, a word that would reach past the width of the packet's clip
	 * area starts a new line.
	 */
	private String[] lines(FontPacket packet, boolean wordwrap)
	{
		// The limit -1 keeps trailing empty strings, so "a\n" yields two lines and its measured
		// height covers both.
		final String[] lines = (packet.getText() != null ? packet.getText() : "").split("\n", -1);
		if (!wordwrap || packet.getClipArea() == null)
			return lines;
		final Array<String> wrapped = new Array<String>();
		for (String line : lines)
		{
			String current = null;
			for (String word : line.split(" ", -1))
			{
				// A line only breaks when it already holds a word, so a single word wider than the
				// clip still gets its own line and is never split.
				if (current != null && paint.measureText(current + " " + word) > packet.getClipArea().width)
				{
					wrapped.add(current);
					current = word;
				}
				else
					current = current == null ? word : current + " " + word;
			}
			wrapped.add(current);
		}
		return wrapped.toArray(new String[wrapped.size()]);
	}

	@Override
	public void render(IGL gl, Array packets, boolean translucent)
	{
		for (int i = 0; i < packets.size(); i++)
			draw(gl, (FontPacket)packets.get(i));
	}

	@Override
	public void render(IGL gl, FontPacket[] packets, boolean translucent)
	{
		for (FontPacket packet : packets)
			draw(gl, packet);
	}

	private void draw(IGL gl, FontPacket packet)
	{
		getTextSize(textSize, packet, packet.isWordwrap());
		// Empty text still yields one line with height, but its width is 0, so it draws nothing.
		if (textSize.width <= 0 || textSize.height <= 0)
			return;
		final Bitmap image = Bitmap.createBitmap(textSize.width, textSize.height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(image);
		final String[] lines = lines(packet, packet.isWordwrap());
		final int lineHeight = metrics.descent - metrics.ascent;
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], 0, i * lineHeight - metrics.ascent, paint);
		final ByteBuffer pixels = ByteBuffer.allocate(image.getByteCount());
		image.copyPixelsToBuffer(pixels);
		// The pixels now live in the buffer, so the bitmap's memory is released right away.
		image.recycle();
		final TextureID texture = loader.loadTexture(gl, new ITexture[] { new TextureByte(4, textSize.width, textSize.height, 1, pixels.array()) },
				param, TextureID.RgbMode.Rgb, TextureID.AlphaMode.AlphaBlend);
		if (texture == null)
			return;
		(packet.getAnchor() != null ? packet.getAnchor() : Anchor.BotLeft).getTextArea(textArea, textSize);
		float x0 = packet.getPos().x + textArea.left, y0 = packet.getPos().y + textArea.bottom;
		float x1 = x0 + textSize.width, y1 = y0 + textSize.height;
		// image row 0 is the top line: v runs from 0 at the top to 1 at the bottom
		float u0 = 0, u1 = 1, vTop = 0, vBot = 1;
		final Area clip = packet.getClipArea();
		if (clip != null)
		{
			final float cx0 = Math.max(x0, clip.x), cx1 = Math.min(x1, clip.x + clip.width);
			final float cy0 = Math.max(y0, clip.y), cy1 = Math.min(y1, clip.y + clip.height);
			// When the quad lies fully outside the clip, the texture made for this draw is
			// unloaded before returning.
			if (cx1 <= cx0 || cy1 <= cy0)
			{
				loader.unloadTexture(gl, texture);
				return;
			}
			// For example, x0 10, width 100 and a clip spanning x 30 to 80 give u0 0.2 and u1 0.7.
			u0 = (cx0 - x0) / textSize.width;
			u1 = (cx1 - x0) / textSize.width;
			// Quad y grows upward while v grows downward. For example, y0 0, height 40 and a clip
			// spanning y 10 to 30 give vBot 0.75 and vTop 0.25.
			vBot = 1 - (cy0 - y0) / textSize.height;
			vTop = 1 - (cy1 - y0) / textSize.height;
			x0 = cx0;
			x1 = cx1;
			y0 = cy0;
			y1 = cy1;
		}
		final float[] c = packet.getColor() != null ? packet.getColor() : new float[] { 1, 1, 1, 1 };
		for (int i = 0; i < 16; i++)
			colors[i] = Color4.floatToByte((i & 3) == 3 ? c[3] : c[i & 3] * c[3]);
		quad(x0, y0, x1, y1, u0, vTop, u1, vBot);
		texture.bind(gl);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
		final Batch batch = IxleDex.get().getRenderer().getBatch();
		batch.reserve(4, 6, 4);
		batch.alloc(true, false, true);
		batch.putVertex(4, positions, texCoords, null, colors);
		batch.putQuadAsTriangles(0, 1, 2, 3);
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
		// The default blend function is restored for other renderers that cache it.
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable(GL.GL_BLEND);
		texture.unbind(gl);
		// Every draw builds its own texture, so the texture is freed here and never cached.
		loader.unloadTexture(gl, texture);
	}

	/** Corners in the order bottom-left, top-left, top-right, bottom-right. */
	private void quad(float x0, float y0, float x1, float y1, float u0, float vTop, float u1, float vBot)
	{
		final float[] p = { x0, y0, 0, x0, y1, 0, x1, y1, 0, x1, y0, 0 };
		System.arraycopy(p, 0, positions, 0, 12);
		// The two bottom corners take vBot and the two top corners take vTop, following the corner
		// order of the positions.
		final float[] t = { u0, vBot, u0, vTop, u1, vTop, u1, vBot };
		System.arraycopy(t, 0, texCoords, 0, 8);
	}
}
