package tga;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;

import java.io.IOException;

/**
 * A Truevision TGA image as read from a file. After {@link #read}, true-color texels are RGB or
 * RGBA (16-bit pixels widened to RGB), gray texels are as stored (gray or gray and alpha),
 * color-mapped texels are one index each, and the color map holds 3 bytes (RGB) per entry from
 * entry 0, so an index addresses it directly.
 */
public class TgaImage
{
	protected Header header;
	protected byte[] texels;
	protected byte[] colorMap;
	
	public final int getWidth()
	{
		return header.width;
	}
	
	public final int getHeight()
	{
		return header.height;
	}
	
	private static final void rgb555(int value, byte[] out, int offset)
	{
		for (int c = 0; c < 3; c++)
		{
			// red in bits 10-14, green in 5-9, blue in 0-4, widened to 8 bits
			final int v = (value >> (10 - 5 * c)) & 0x1F;
			out[offset + c] = (byte) ((v << 3) | (v >> 2));
		}
	}
	
	/**
	 * Turns bpp-byte little-endian B, G, R (, A) pixels into R, G, B (, A).
	 */
	private static final byte[] toRgb(byte[] in, int bpp)
	{
		final int count = in.length / bpp;
		final byte[] out = new byte[count * (bpp == 4 ? 4 : 3)];
		for (int i = 0, o = 0; i < in.length; i += bpp)
		{
			if (bpp == 2)
			{
				rgb555((in[i] & 0xFF) | (in[i + 1] & 0xFF) << 8, out, o);
				o += 3;
				continue;
			}
			out[o++] = in[i + 2];
			out[o++] = in[i + 1];
			out[o++] = in[i];
			if (bpp == 4)
				out[o++] = in[i + 3];
		}
		return out;
	}
	
	private static final void readRle(ByteInputStream in, byte[] out, int bpp) throws IOException
	{
		for (int i = 0; i < out.length;)
		{
			final int packet = in.readByte() & 0xFF;
			final int length = ((packet & 0x7F) + 1) * bpp;
			if (i + length > out.length)
				throw new IOException("TGA packet runs past the image.");
			if ((packet & 0x80) == 0)
			{
				in.readBytes(out, i, length);
			}
			else
			{
				// run-length packet: one pixel, repeated
				in.readBytes(out, i, bpp);
				for (int k = i + bpp; k < i + length; k++)
					out[k] = out[k - bpp];
			}
			i += length;
		}
	}
	
	/**
	 * Reads the header, color map and texels; RLE data is unpacked.
	 */
	public void read(ByteInputStream in) throws IOException
	{
		final Header h = new Header();
		h.idLength = in.readByte() & 0xFF;
		h.colorMapType = in.readByte() & 0xFF;
		h.imageType = in.readByte() & 0xFF;
		h.colorMapStart = in.readShort() & 0xFFFF;
		h.colorMapLength = in.readShort() & 0xFFFF;
		h.colorMapDepth = in.readByte() & 0xFF;
		in.readShort(); // x origin
		in.readShort(); // y origin
		h.width = in.readShort() & 0xFFFF;
		h.height = in.readShort() & 0xFFFF;
		h.pixelDepth = in.readByte() & 0xFF;
		h.imageDescriptor = in.readByte() & 0xFF;
		in.readBytes(new byte[h.idLength], 0, h.idLength);
		header = h;
		texels = null;
		colorMap = null;
		
		if (h.colorMapType != 0)
		{
			final int bpc = (h.colorMapDepth + 7) >> 3;
			final byte[] entries = new byte[h.colorMapLength * bpc];
			in.readBytes(entries, 0, entries.length);
			final byte[] rgb = toRgb(entries, bpc);
			final int size = bpc == 4 ? 4 : 3;
			colorMap = new byte[(h.colorMapStart + h.colorMapLength) * 3];
			for (int i = 0; i < h.colorMapLength; i++)
				System.arraycopy(rgb, i * size, colorMap, (h.colorMapStart + i) * 3, 3);
		}
		
		final int type = h.imageType & 7;
		if (type < 1 || type > 3)
			return;
		final int bpp = (h.pixelDepth + 7) >> 3;
		if (bpp < 1 || bpp > 4 || (type == 1 && bpp != 1))
			throw new IOException("Unsupported TGA pixel depth: " + h.pixelDepth + ".");
		final byte[] raw = new byte[h.width * h.height * bpp];
		if (h.imageType > 8)
			readRle(in, raw, bpp);
		else
			in.readBytes(raw, 0, raw.length);
		texels = type == 2 ? toRgb(raw, bpp) : raw;
	}
	
	public static class Header
	{
		public int idLength;
		public int colorMapType;
		public int imageType;
		public int colorMapStart;
		public int colorMapLength;
		public int colorMapDepth;
		public int width, height;
		public int pixelDepth;
		public int imageDescriptor;
		
		public Header copy()
		{
			final Header h = new Header();
			h.idLength = idLength;
			h.colorMapType = colorMapType;
			h.imageType = imageType;
			h.colorMapStart = colorMapStart;
			h.colorMapLength = colorMapLength;
			h.colorMapDepth = colorMapDepth;
			h.width = width;
			h.height = height;
			h.pixelDepth = pixelDepth;
			h.imageDescriptor = imageDescriptor;
			return h;
		}
		
		/**
		 * Writes the 18 header bytes, with the origin at 0, 0.
		 */
		public void write(ByteOutputStream out) throws IOException
		{
			out.writeByte((byte) idLength);
			out.writeByte((byte) colorMapType);
			out.writeByte((byte) imageType);
			out.writeShort((short) colorMapStart);
			out.writeShort((short) colorMapLength);
			out.writeByte((byte) colorMapDepth);
			out.writeShort((short) 0);
			out.writeShort((short) 0);
			out.writeShort((short) width);
			out.writeShort((short) height);
			out.writeByte((byte) pixelDepth);
			out.writeByte((byte) imageDescriptor);
		}
	}
}
