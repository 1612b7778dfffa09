package com.ixledex.texture;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureCompressed;

import java.io.IOException;
import java.nio.ByteOrder;

import static com.ixledex.texture.format.TextureByte.size;

/**
 * The DirectDraw Surface (DDS) texture codec: 8-bit gray, gray-alpha, RGB and RGBA data and the
 * DXT1/3/5, ATI1/2 and ETC1 block formats, with mipmaps, cube maps and volumes. DDS stores rows
 * top to bottom, so rows and blocks are flipped on the way in and out when
 * {@link #isAllowFlip()} allows it (ETC1 blocks stay as they are).
 */
public class Dds implements ITextureIO
{
	private static final int MAGIC = 0x20534444; // "DDS "
	private static final int DDSD_CAPS = 0x1, DDSD_HEIGHT = 0x2, DDSD_WIDTH = 0x4, DDSD_PITCH = 0x8,
		DDSD_PIXELFORMAT = 0x1000, DDSD_MIPMAPCOUNT = 0x20000, DDSD_LINEARSIZE = 0x80000, DDSD_DEPTH = 0x800000;
	private static final int DDPF_ALPHAPIXELS = 0x1, DDPF_FOURCC = 0x4, DDPF_RGB = 0x40, DDPF_LUMINANCE = 0x20000;
	private static final int DDSCAPS_COMPLEX = 0x8, DDSCAPS_TEXTURE = 0x1000, DDSCAPS_MIPMAP = 0x400000;
	private static final int DDSCAPS2_CUBEMAP_ALLFACES = 0xFE00, DDSCAPS2_VOLUME = 0x200000;
	
	/** ETC1 modifier tables: the small and the large step of each. */
	private static final int[][] ETC1_TABLES = { { 2, 8 }, { 5, 17 }, { 9, 29 }, { 13, 42 }, { 18, 60 },
		{ 24, 80 }, { 33, 106 }, { 47, 183 } };
	
	private static final int fourCC(String s)
	{
		return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
	}
	
	/**
	 * Byte offset in a pixel of each channel (gray or R, G, B, then alpha), from the channel masks.
	 */
	private static final int[] channelOffsets(DdsHeader h, int numChannels) throws IOException
	{
		final int[] offsets = new int[numChannels];
		for (int c = 0; c < numChannels; c++)
		{
			final int mask = h.masks[c == numChannels - 1 && h.hasAlpha() ? 3 : c];
			final int shift = Integer.numberOfTrailingZeros(mask);
			if ((shift & 7) != 0 || mask >>> shift != 0xFF)
				throw new IOException("Unsupported DDS pixel format.");
			offsets[c] = shift >> 3;
		}
		return offsets;
	}
	
	/**
	 * Flips one level bottom to top: rows of pixels, or rows of blocks and the rows in each block.
	 */
	private static final void flip(byte[] data, int offset, DdsFormat format, int bpp, int w, int h, int d)
	{
		final int rowSize = format.blockSize > 0 ? ((w + 3) >> 2) * format.blockSize : w * bpp;
		final int numRows = format.blockSize > 0 ? (h + 3) >> 2 : h;
		final byte[] row = new byte[rowSize];
		for (int s = 0; s < d; s++, offset += rowSize * numRows)
		{
			for (int y = 0; y < numRows / 2; y++)
			{
				final int a = offset + y * rowSize, b = offset + (numRows - 1 - y) * rowSize;
				System.arraycopy(data, a, row, 0, rowSize);
				System.arraycopy(data, b, data, a, rowSize);
				System.arraycopy(row, 0, data, b, rowSize);
			}
			if (format.blockSize == 0 || format == DdsFormat.ETC1)
				continue;
			final int n = Math.min(h, 4);
			for (int i = offset; i < offset + rowSize * numRows; i += format.blockSize)
			{
				switch (format)
				{
					case DXT1:
						flipBytes(data, i + 4, n, 1);
						break;
					case DXT3:
						flipBytes(data, i, n, 2);
						flipBytes(data, i + 12, n, 1);
						break;
					case DXT5:
						flipAlphaBlock(data, i, n);
						flipBytes(data, i + 12, n, 1);
						break;
					case ATI2:
						flipAlphaBlock(data, i + 8, n);
					case ATI1:
						flipAlphaBlock(data, i, n);
						break;
					default:
				}
			}
		}
	}
	
	/** Reverses the first n rows of size bytes each. */
	private static final void flipBytes(byte[] data, int offset, int n, int size)
	{
		for (int y = 0; y < n / 2; y++)
		{
			for (int k = 0; k < size; k++)
			{
				final int a = offset + y * size + k, b = offset + (n - 1 - y) * size + k;
				final byte t = data[a];
				data[a] = data[b];
				data[b] = t;
			}
		}
	}
	
	/** Reverses the first n rows of 12 index bits of an 8-byte DXT5-style alpha block. */
	private static final void flipAlphaBlock(byte[] data, int offset, int n)
	{
		final long bits = readBits(data, offset + 2, 6);
		long flipped = bits;
		for (int y = 0; y < n; y++)
		{
			flipped &= ~(0xFFFL << (12 * y));
			flipped |= ((bits >>> (12 * (n - 1 - y))) & 0xFFF) << (12 * y);
		}
		writeBits(data, offset + 2, 6, flipped);
	}
	
	static final long readBits(byte[] data, int offset, int numBytes)
	{
		long bits = 0;
		for (int k = numBytes - 1; k >= 0; k--)
			bits = bits << 8 | (data[offset + k] & 0xFF);
		return bits;
	}
	
	private static final void writeBits(byte[] data, int offset, int numBytes, long bits)
	{
		for (int k = 0; k < numBytes; k++)
			data[offset + k] = (byte) (bits >>> (8 * k));
	}
	
	// =-=-=-=-=-=-=-=-=-=-=-=-=-
	// start: block compression
	// =-=-=-=-=-=-=-=-=-=-=-=-=-
	
	/**
	 * Gathers a 4x4 block as RGBA (gray spread to R, G and B; no alpha gives 255), repeating the
	 * last row and column past the edge.
	 */
	private static final void getBlock(byte[] src, int numChannels, boolean alpha, int w, int h, int offset,
		int bx, int by, DdsSwizzling swizzling, int[][] out)
	{
		final int colors = Math.max(1, alpha ? numChannels - 1 : numChannels);
		for (int p = 0; p < 16; p++)
		{
			final int x = Math.min(bx + (p & 3), w - 1), y = Math.min(by + (p >> 2), h - 1);
			final int i = offset + (y * w + x) * numChannels;
			for (int c = 0; c < 3; c++)
				out[p][c] = src[i + Math.min(c, colors - 1)] & 0xFF;
			out[p][3] = alpha ? src[i + numChannels - 1] & 0xFF : 255;
			if (swizzling == DdsSwizzling.RedToAlpha)
			{
				out[p][3] = out[p][0];
				out[p][0] = 0;
			}
		}
	}
	
	private static final int to565(int[] c)
	{
		return (c[0] * 31 + 127) / 255 << 11 | (c[1] * 63 + 127) / 255 << 5 | (c[2] * 31 + 127) / 255;
	}
	
	static final void from565(int v, int[] c)
	{
		c[0] = (v >> 11) * 255 / 31;
		c[1] = (v >> 5 & 63) * 255 / 63;
		c[2] = (v & 31) * 255 / 31;
	}
	
	/**
	 * A DXT color block: the block's two colors farthest apart as its ends and, for each pixel,
	 * the nearest of the four colors between them.
	 */
	private static final void encodeColor(int[][] block, byte[] out, int offset)
	{
		int[] end0 = block[0], end1 = block[0];
		int farthest = 0;
		for (int[] p : block)
		{
			for (int[] q : block)
			{
				final int distance = (p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2]);
				if (distance > farthest)
				{
					farthest = distance;
					end0 = p;
					end1 = q;
				}
			}
		}
		int c0 = to565(end0), c1 = to565(end1);
		if (c0 < c1)
		{
			final int t = c0;
			c0 = c1;
			c1 = t;
		}
		long indices = 0;
		if (c0 != c1)
		{
			final int[][] palette = new int[4][3];
			from565(c0, palette[0]);
			from565(c1, palette[1]);
			for (int c = 0; c < 3; c++)
			{
				palette[2][c] = (2 * palette[0][c] + palette[1][c]) / 3;
				palette[3][c] = (palette[0][c] + 2 * palette[1][c]) / 3;
			}
			for (int p = 0; p < 16; p++)
				indices |= (long) nearest(block[p], palette, 3) << (2 * p);
		}
		writeBits(out, offset, 2, c0);
		writeBits(out, offset + 2, 2, c1);
		writeBits(out, offset + 4, 4, indices);
	}
	
	private static final int nearest(int[] value, int[][] palette, int numChannels)
	{
		int best = 0, bestError = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++)
		{
			int error = 0;
			for (int c = 0; c < numChannels; c++)
				error += (value[c] - palette[i][c]) * (value[c] - palette[i][c]);
			if (error < bestError)
			{
				bestError = error;
				best = i;
			}
		}
		return best;
	}
	
	/**
	 * A DXT5/ATI alpha block of one channel: the channel's range and a 3-bit index per pixel into
	 * the eight values spread over it.
	 */
	private static final void encodeAlpha(int[][] block, int channel, byte[] out, int offset)
	{
		int a0 = 0, a1 = 255;
		for (int[] p : block)
		{
			a0 = Math.max(a0, p[channel]);
			a1 = Math.min(a1, p[channel]);
		}
		final int[][] palette = new int[8][1];
		palette[0][0] = a0;
		palette[1][0] = a1;
		for (int i = 1; i < 7; i++)
			palette[i + 1][0] = ((7 - i) * a0 + i * a1) / 7;
		long indices = 0;
		for (int p = 0; p < 16; p++)
			indices |= (long) (a0 == a1 ? 0 : nearest(new int[] { block[p][channel] }, palette, 1)) << (3 * p);
		out[offset] = (byte) a0;
		out[offset + 1] = (byte) a1;
		writeBits(out, offset + 2, 6, indices);
	}
	
	/**
	 * An ETC1 block in individual mode as two 2x4 halves (left, right), each with its average color
	 * in 4 bits and the modifier table that fits its pixels best.
	 */
	private static final void encodeEtc1(int[][] block, byte[] out, int offset)
	{
		long bits = 0;
		for (int half = 0; half < 2; half++)
		{
			final int[] base = new int[3];
			for (int p = 0; p < 16; p++)
			{
				if ((p & 3) >> 1 != half)
					continue;
				for (int c = 0; c < 3; c++)
					base[c] += block[p][c];
			}
			for (int c = 0; c < 3; c++)
			{
				final int v = (base[c] / 8 * 15 + 127) / 255;
				bits |= (long) v << (60 - 8 * c - 4 * half);
				base[c] = v << 4 | v;
			}
			int bestTable = 0, bestError = Integer.MAX_VALUE;
			long bestIndices = 0;
			for (int t = 0; t < 8; t++)
			{
				final int[] mods = { ETC1_TABLES[t][0], ETC1_TABLES[t][1], -ETC1_TABLES[t][0], -ETC1_TABLES[t][1] };
				final int[][] palette = new int[4][3];
				for (int m = 0; m < 4; m++)
					for (int c = 0; c < 3; c++)
						palette[m][c] = Math.max(0, Math.min(255, base[c] + mods[m]));
				int error = 0;
				long indices = 0;
				for (int p = 0; p < 16; p++)
				{
					if ((p & 3) >> 1 != half)
						continue;
					final int m = nearest(block[p], palette, 3);
					for (int c = 0; c < 3; c++)
						error += (block[p][c] - palette[m][c]) * (block[p][c] - palette[m][c]);
					// pixel bits are numbered down the columns: x * 4 + y
					final int bit = (p & 3) * 4 + (p >> 2);
					indices |= (long) (m >> 1) << (16 + bit) | (long) (m & 1) << bit;
				}
				if (error < bestError)
				{
					bestError = error;
					bestTable = t;
					bestIndices = indices;
				}
			}
			bits |= (long) bestTable << (37 - 3 * half) | bestIndices;
		}
		for (int k = 0; k < 8; k++)
			out[offset + k] = (byte) (bits >>> (56 - 8 * k));
	}
	
	/**
	 * Compresses every texture and level of an 8-bit texture.
	 * 
	 * @param flip <code>true</code> to flip the blocks top to bottom as DDS stores them.
	 * @return The compressed texture, or <code>null</code> for a format that has no block encoder
	 * here (NoCompression, float and Unknown) or a texture that isn't 8 bits per channel.
	 */
	public static ITextureCompressed compress(ITexture texture, DdsFormat format, DdsSwizzling swizzling, boolean flip)
	{
		if (format.blockSize == 0 || texture instanceof ITextureCompressed || texture.getNumChannels() == 0
			|| texture.getSizeInBytes(0) != texture.getWidth() * texture.getHeight() * texture.getDepth() * texture.getNumChannels())
			return null;
		final TextureCompressed result = new TextureCompressed(format, texture.getWidth(), texture.getHeight(),
			texture.getDepth(), texture.getNumTextures(), texture.getNumLevels());
		final int[][] block = new int[16][4];
		for (int t = 0; t < texture.getNumTextures(); t++)
		{
			for (int level = 0; level < texture.getNumLevels(); level++)
			{
				final int w = size(texture.getWidth(), level), h = size(texture.getHeight(), level), d = size(texture.getDepth(), level);
				final byte[] src = new byte[texture.getSizeInBytes(level)];
				texture.getRaw(t, level, src);
				final byte[] dst = result.getData(t, level);
				int o = 0;
				for (int s = 0; s < d; s++)
				{
					for (int by = 0; by < h; by += 4)
					{
						for (int bx = 0; bx < w; bx += 4, o += format.blockSize)
						{
							getBlock(src, texture.getNumChannels(), texture.hasAlpha(), w, h, s * w * h * texture.getNumChannels(),
								bx, by, swizzling, block);
							switch (format)
							{
								case DXT1:
									encodeColor(block, dst, o);
									break;
								case DXT3:
									for (int p = 0; p < 16; p++)
										dst[o + (p >> 1)] |= (byte) ((block[p][3] >> 4) << (4 * (p & 1)));
									encodeColor(block, dst, o + 8);
									break;
								case DXT5:
									encodeAlpha(block, 3, dst, o);
									encodeColor(block, dst, o + 8);
									break;
								case ATI1:
									encodeAlpha(block, 0, dst, o);
									break;
								case ATI2:
									encodeAlpha(block, 0, dst, o);
									encodeAlpha(block, 1, dst, o + 8);
									break;
								default:
									encodeEtc1(block, dst, o);
							}
						}
					}
				}
				if (flip)
					flip(dst, 0, format, 0, w, h, d);
			}
		}
		return result;
	}
	
	// =-=-=-=-=-=-=-=-=-=-=-=-=-
	// end: block compression
	// =-=-=-=-=-=-=-=-=-=-=-=-=-
	
	/**
	 * @return <code>true</code> when rows are flipped between the file and the texture.
	 */
	protected boolean isAllowFlip()
	{
		return true;
	}
	
	/**
	 * Reads the header and returns the data after it.
	 */
	protected byte[] read(Stream stream, DdsHeader header) throws IOException
	{
		final ByteInputStream in = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		in.open();
		try
		{
			header.read(in);
			return in.readFully();
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Writes the header and then the data.
	 */
	protected void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] data) throws IOException
	{
		final ByteOutputStream out = new ByteOutputStream(param.stream, ByteOrder.LITTLE_ENDIAN);
		try
		{
			header.write(out);
			out.writeBytes(data, 0, data.length);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Called with the compressed texture and the texture it was made from, before writing.
	 */
	protected void storeChannelModes(ITexture texture, ITexture readTexture)
	{
	}
	
	@Override
	public String[] getExtensions(boolean reading)
	{
		return new String[] { "dds" };
	}
	
	@Override
	public boolean isReadSupported(Stream stream)
	{
		return "dds".equalsIgnoreCase(stream.getExtension());
	}
	
	@Override
	public boolean isWriteSupported(Stream stream)
	{
		return isReadSupported(stream);
	}
	
	@Override
	public ITexture readTexture(Stream stream) throws IOException
	{
		final DdsHeader h = new DdsHeader();
		final byte[] data = read(stream, h);
		final int numTextures = h.cube ? 6 : 1;
		final ITexture texture;
		final boolean block = h.format.blockSize > 0;
		int bpp = 0, offset = 0;
		int[] offsets = null;
		if (block)
		{
			texture = new TextureCompressed(h.format, h.width, h.height, h.depth, numTextures, h.numLevels);
		}
		else if (h.format == DdsFormat.NoCompression && (h.pfFlags & (DDPF_RGB | DDPF_LUMINANCE)) != 0)
		{
			final int numChannels = ((h.pfFlags & DDPF_RGB) != 0 ? 3 : 1) + (h.hasAlpha() ? 1 : 0);
			bpp = h.bitCount >> 3;
			offsets = channelOffsets(h, numChannels);
			texture = new TextureByte(numChannels, h.width, h.height, h.depth, h.hasAlpha(), numTextures, h.numLevels);
		}
		else
		{
			throw new IOException("Unsupported DDS format: " + h.format + ".");
		}
		for (int t = 0; t < numTextures; t++)
		{
			for (int level = 0; level < h.numLevels; level++)
			{
				final int w = size(h.width, level), hh = size(h.height, level), d = size(h.depth, level);
				final int size = block ? texture.getSizeInBytes(level) : w * hh * d * bpp;
				if (offset + size > data.length)
					throw new IOException("DDS data is truncated.");
				if (isAllowFlip())
					flip(data, offset, h.format, bpp, w, hh, d);
				if (block)
				{
					System.arraycopy(data, offset, ((TextureCompressed) texture).getData(t, level), 0, size);
				}
				else
				{
					final byte[] dst = ((TextureByte) texture).getData(t, level);
					for (int i = 0, o = 0; i < size; i += bpp)
						for (int c = 0; c < offsets.length; c++)
							dst[o++] = data[offset + i + offsets[c]];
				}
				offset += size;
			}
		}
		if (h.rgb != null && h.alpha != null)
			texture.setChannelMode(h.rgb, h.alpha);
		return texture;
	}
	
	/**
	 * Writes param.ddsFormat if set; else a compressed texture as it is; else with the default
	 * compression DXT5 for alpha and DXT1 (ETC1 for OpenGL ES) otherwise; else uncompressed.
	 */
	@Override
	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
	{
		DdsFormat format = param.ddsFormat;
		if (format == null)
		{
			if (texture instanceof ITextureCompressed)
				format = ((ITextureCompressed) texture).getFormat();
			else if (!param.useDefaultCompression)
				format = DdsFormat.NoCompression;
			else
				format = texture.hasAlpha() ? DdsFormat.DXT5 : param.openGLEsCompression ? DdsFormat.ETC1 : DdsFormat.DXT1;
		}
		ITexture tex = texture;
		if (format != DdsFormat.NoCompression && !(tex instanceof ITextureCompressed && ((ITextureCompressed) tex).getFormat() == format))
		{
			tex = compress(texture, format, DdsSwizzling.None, false);
			if (tex == null)
				throw new IOException("Can't write DDS as " + format + ".");
			storeChannelModes(tex, texture);
		}
		else if (format == DdsFormat.NoCompression && (tex instanceof ITextureCompressed || tex.getNumChannels() > 4))
		{
			throw new IOException("Can't write DDS uncompressed from " + tex.getClass().getSimpleName() + ".");
		}
		
		final DdsHeader h = new DdsHeader();
		h.width = tex.getWidth();
		h.height = tex.getHeight();
		h.depth = tex.getDepth();
		h.numLevels = tex.getNumLevels();
		h.cube = tex.getNumTextures() == 6;
		h.format = format;
		final int numChannels = tex.getNumChannels();
		int[] offsets = null;
		if (format == DdsFormat.NoCompression)
		{
			// gray (and alpha) in byte order; RGB(A) stored as B, G, R(, A)
			h.bitCount = numChannels * 8;
			h.pfFlags = (numChannels >= 3 ? DDPF_RGB : DDPF_LUMINANCE) | (tex.hasAlpha() ? DDPF_ALPHAPIXELS : 0);
			h.masks = numChannels >= 3 ? new int[] { 0xFF0000, 0xFF00, 0xFF, 0 } : new int[] { 0xFF, 0, 0, 0 };
			if (tex.hasAlpha())
				h.masks[3] = 0xFF << (8 * (numChannels - 1));
			offsets = channelOffsets(h, numChannels);
		}
		int total = 0;
		for (int level = 0; level < h.numLevels; level++)
			total += tex.getSizeInBytes(level);
		final byte[] data = new byte[total * tex.getNumTextures()];
		int offset = 0;
		for (int t = 0; t < tex.getNumTextures(); t++)
		{
			for (int level = 0; level < h.numLevels; level++)
			{
				final int size = tex.getSizeInBytes(level);
				final byte[] src = new byte[size];
				tex.getRaw(t, level, src);
				if (offsets == null)
					System.arraycopy(src, 0, data, offset, size);
				else
					for (int i = 0; i < size; i += numChannels)
						for (int c = 0; c < numChannels; c++)
							data[offset + i + offsets[c]] = src[i + c];
				if (isAllowFlip())
					flip(data, offset, format, numChannels, size(h.width, level), size(h.height, level), size(h.depth, level));
				offset += size;
			}
		}
		write(param, h, tex, data);
	}
	
	/**
	 * The file header: "DDS " and the 124-byte surface description.
	 */
	public static class DdsHeader
	{
		/** Channel modes kept beside the header by formats that store them, or null. */
		public TextureID.RgbMode rgb;
		public TextureID.AlphaMode alpha;
		public int width, height, depth = 1, numLevels = 1;
		public boolean cube;
		public DdsFormat format = DdsFormat.NoCompression;
		/** Uncompressed data: pixel format flags, bits per pixel and R, G, B, A masks. */
		public int pfFlags, bitCount;
		public int[] masks = new int[4];
		
		final boolean hasAlpha()
		{
			return (pfFlags & DDPF_ALPHAPIXELS) != 0;
		}
		
		public void read(ByteInputStream in) throws IOException
		{
			if (in.readInt() != MAGIC || in.readInt() != 124)
				throw new IOException("Not a DDS file.");
			final int flags = in.readInt();
			height = in.readInt();
			width = in.readInt();
			in.readInt(); // pitch or linear size
			final int numSlices = in.readInt();
			depth = (flags & DDSD_DEPTH) != 0 ? Math.max(1, numSlices) : 1;
			numLevels = Math.max(1, in.readInt());
			if ((flags & DDSD_MIPMAPCOUNT) == 0)
				numLevels = 1;
			for (int i = 0; i < 11; i++)
				in.readInt();
			in.readInt(); // pixel format size
			pfFlags = in.readInt();
			final int fourCC = in.readInt();
			bitCount = in.readInt();
			for (int i = 0; i < 4; i++)
				masks[i] = in.readInt();
			in.readInt(); // caps
			cube = (in.readInt() & DDSCAPS2_CUBEMAP_ALLFACES) == DDSCAPS2_CUBEMAP_ALLFACES;
			for (int i = 0; i < 3; i++)
				in.readInt();
			format = (pfFlags & DDPF_FOURCC) != 0 ? DdsFormat.get(fourCC) : DdsFormat.NoCompression;
		}
		
		public void write(ByteOutputStream out) throws IOException
		{
			final boolean block = format.blockSize > 0;
			out.writeInt(MAGIC);
			out.writeInt(124);
			out.writeInt(DDSD_CAPS | DDSD_HEIGHT | DDSD_WIDTH | DDSD_PIXELFORMAT | (block ? DDSD_LINEARSIZE : DDSD_PITCH)
				| (numLevels > 1 ? DDSD_MIPMAPCOUNT : 0) | (depth > 1 ? DDSD_DEPTH : 0));
			out.writeInt(height);
			out.writeInt(width);
			out.writeInt(block ? ((width + 3) >> 2) * ((height + 3) >> 2) * format.blockSize : width * (bitCount >> 3));
			out.writeInt(depth);
			out.writeInt(numLevels);
			for (int i = 0; i < 11; i++)
				out.writeInt(0);
			out.writeInt(32);
			out.writeInt(format == DdsFormat.NoCompression ? pfFlags : DDPF_FOURCC);
			out.writeInt(format == DdsFormat.NoCompression ? 0 : format.code);
			out.writeInt(format == DdsFormat.NoCompression ? bitCount : 0);
			for (int i = 0; i < 4; i++)
				out.writeInt(format == DdsFormat.NoCompression ? masks[i] : 0);
			out.writeInt(DDSCAPS_TEXTURE | (numLevels > 1 ? DDSCAPS_MIPMAP : 0) | (numLevels > 1 || cube || depth > 1 ? DDSCAPS_COMPLEX : 0));
			out.writeInt((cube ? DDSCAPS2_CUBEMAP_ALLFACES : 0) | (depth > 1 ? DDSCAPS2_VOLUME : 0));
			for (int i = 0; i < 3; i++)
				out.writeInt(0);
		}
	}
	
	/**
	 * The formats, each with its code in DDS files and texture settings (a FourCC or a Direct3D
	 * format number), block size in bytes (0 for pixel data) and number of channels.
	 */
	public enum DdsFormat
	{
		ATI1(fourCC("ATI1"), 8, 1), ATI2(fourCC("ATI2"), 16, 2), DXT1(fourCC("DXT1"), 8, 3),
		DXT3(fourCC("DXT3"), 16, 4), DXT5(fourCC("DXT5"), 16, 4), ETC1(fourCC("ETC1"), 8, 3),
		NoCompression(0, 0, 0), R16F(111, 0, 1), R32F(114, 0, 1), RG16F(112, 0, 2), RG32F(115, 0, 2),
		RGBA16F(113, 0, 4), RGBA32F(116, 0, 4), Unknown(-1, 0, 0);
		
		public final int code, blockSize, numChannels;
		
		private DdsFormat(int code, int blockSize, int numChannels)
		{
			this.code = code;
			this.blockSize = blockSize;
			this.numChannels = numChannels;
		}
		
		public static DdsFormat get(int code)
		{
			for (DdsFormat format : values())
				if (format.code == code)
					return format;
			return Unknown;
		}
	}
	
	/**
	 * Channel moves made before compressing: none, or red moved to alpha (and cleared) so that a
	 * normal's x gets DXT5's finer alpha block.
	 */
	public enum DdsSwizzling
	{
		None, RedToAlpha;
		
		public static DdsSwizzling get(int value)
		{
			return value > 0 && value < values().length ? values()[value] : None;
		}
	}
}
