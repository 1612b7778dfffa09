package normalmap;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/**
 * Turns a height map into a DOT3 normal map.
 */
public final class NormalMapConverter
{
	/** Height difference (0-255 scale) over two pixels that tilts a normal by 45 degrees. */
	private static final float SCALE = 32f;
	
	private NormalMapConverter()
	{
	}
	
	/**
	 * Each pixel's normal comes from the height slope across its neighbours, stored as RGB
	 * (x, y, z mapped from -1..1 to 0..255, so a flat map is 128, 128, 255). Only the first
	 * texture's level 0 is used.
	 * 
	 * @param channel Channel of heightMap that holds the heights.
	 * @param wrap <code>true</code> to take the neighbours of edge pixels from the opposite edge
	 * (for tiling maps), else the edge pixels repeat.
	 */
	public static ITexture toDot3(ITexture heightMap, int channel, boolean wrap)
	{
		final int w = heightMap.getWidth(), h = heightMap.getHeight(), n = heightMap.getNumChannels();
		final byte[] src = new byte[heightMap.getSizeInBytes(0)];
		heightMap.getRaw(0, 0, src);
		final byte[] dst = new byte[w * h * 3];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				final float dx = height(src, n, channel, w, h, x + 1, y, wrap) - height(src, n, channel, w, h, x - 1, y, wrap);
				final float dy = height(src, n, channel, w, h, x, y + 1, wrap) - height(src, n, channel, w, h, x, y - 1, wrap);
				final float nx = -dx, ny = -dy, length = (float) Math.sqrt(nx * nx + ny * ny + SCALE * SCALE);
				final int o = (y * w + x) * 3;
				dst[o] = (byte) Math.round((nx / length + 1) * 127.5f);
				dst[o + 1] = (byte) Math.round((ny / length + 1) * 127.5f);
				dst[o + 2] = (byte) Math.round((SCALE / length + 1) * 127.5f);
			}
		}
		return new TextureByte(3, w, h, 1, dst);
	}
	
	private static int height(byte[] src, int n, int channel, int w, int h, int x, int y, boolean wrap)
	{
		x = wrap ? (x + w) % w : Math.max(0, Math.min(w - 1, x));
		y = wrap ? (y + h) % h : Math.max(0, Math.min(h - 1, y));
		return src[(y * w + x) * n + channel] & 0xFF;
	}
}
