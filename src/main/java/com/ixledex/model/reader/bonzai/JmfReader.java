/*
 * Reads JMF models and holds the container logic that the JAF, JLF and TEX readers also use. A
 * four-byte header of three extension letters plus a flag byte selects optional layers around the
 * raw stream: a keyed ChainedXorInputStream or CbcInputStream, then a reflectively loaded
 * LzmaInputStream. Once the model is decoded and the model has a skeleton, animation streams from
 * the settings are loaded as JAF motions. The first animation of every model in the tree is then
 * made current.
 */
package com.ixledex.model.reader.bonzai;

import app.render.CbcInputStream;
import app.render.ChainedXorInputStream;
import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class JmfReader implements IModelReader
{
	public static final String JMF_EXT = "jmf";
	
	/**
	 * Flag bits of the fourth header byte. readHeader accepts only 0x01 to 0x04, while TexReader
	 * also accepts 0x08 and 0x10.
	 */
	protected static final int VERSION_LZMA = 0x01;
	protected static final int VERSION_XOR = 0x02;
	protected static final int VERSION_CBC = 0x04;
	protected static final int VERSION_TEX_MODES = 0x08;
	protected static final int VERSION_TEX_NOFLIP = 0x10;
	
	@Override
	public final boolean isSupported(ModelReaderSettings rs)
	{
		return JMF_EXT.equalsIgnoreCase(rs.getFormatExtension());
	}
	
	@Override
	public final void read(Model model, ModelReaderSettings rs) throws IOException
	{
		Stream stream = rs.stream;
		InputStream is = stream.open();
		rs.fireStreamAccess_(stream);

		try
		{
			read(model, rs, is, stream);
		}
		finally
		{
			stream.close();
		}
		
		// postProcess runs only when reading did not throw.
		rs.postProcess(model);
	}
	
	/**
	 * Recurses through all child models and sets animation 0 as current on each one that has any
	 * animations.
	 */
	private static final void applyFirstAnimation(Model model)
	{
		if (model.getNumAnimations() > 0)
		{
			Animation a = model.getAnimation(0);
			model.getAnimationContext().setAnimation(a);
		}
		
		for (Model o: model.getChilds())
		{
			applyFirstAnimation(o);
		}
	}
	
	/**
	 * Failures are logged and swallowed, so a broken animation stream does not abort loading the
	 * model.
	 */
	private static void readAnimation(Model model, ModelReaderSettings rs, Stream stream)
	{
		ReaderSettings readerSettings = new ReaderSettings(stream);
		readerSettings.key = rs.key;

		try
		{
			JafReader jafReader = new JafReader();
			Motion m = jafReader.read(readerSettings);
			m.load(model);
		}
		catch (Throwable t)
		{
			Log.printStack(t);
		}
	}
	
	/**
	 * Reads a JMF model from the specified inputstream.
	 */
	protected static void read(Model model, ModelReaderSettings rs, InputStream is, Stream stream) throws IOException
	{
		AssetManager am = model.assets;
		byte[] key = rs.key;
		
		try
		{
			ByteInputStream bis = JmfReader.readHeader(is, JMF_EXT, key, stream);
			bis.open();
			Model.read(bis, model);
			bis.close();
		}
		catch (Throwable t)
		{
			throw ParserUtils.toIOException(t);
		}
		finally
		{
			is.close();
		}
		
		rs.registerPath(am, rs.stream.getLocation());
		
		// Animations are loaded only for models with a skeleton; the main animationStream is read
		// before the additional ones.
		if (model.skeleton != null)
		{
			if (rs.animationStream != null)
			{
				readAnimation(model, rs, rs.animationStream);
			}
			
			if (rs.animationAdditional != null)
			{
				for (Stream str : rs.animationAdditional)
				{
					readAnimation(model, rs, str);
				}
			}
		}
		
		model.initialize();
		applyFirstAnimation(model);
		model.initialize();
	}
	
	/**
	 * Util method, read a stream header and return an appropriate inputstream. 
	 * @return ByteInputStream
	 */
	protected static ByteInputStream readHeader(InputStream is, String ext, byte[] key, Stream stream) throws IOException
	{
		byte[] ext2 = ext.toUpperCase().getBytes();
		byte header[] = new byte[4];
		is.read(header);
		
		// Example: a flag byte of 0x05 selects lzma and cbc; 0x06 is rejected because xor and cbc
		// are both set, and any value of 0x08 or above is rejected by the 0xf8 mask.
		int ver = header[3] & 0xff;
		boolean lzma = (ver&VERSION_LZMA) != 0;
		boolean xor = (ver&VERSION_XOR) != 0;
		boolean cbc = (ver&VERSION_CBC) != 0;
		
		// Only the first three letters are compared, against the upper-case extension, for example
		// "JMF" for jmf.
		if (header[0] != ext2[0] || header[1] != ext2[1] || header[2] != ext2[2] || (ver & 0xf8) != 0 || (xor && cbc))
		{
			throw new IOException("Invalid header: " + new String(header));
		}
		
		return wrapIs(is, lzma, xor, cbc, key, stream);
	}
	
	/**
	 * Wrap an InputStream to obtain the correct ByteInputStream
	 * @return ByteInputStream
	 */
	protected static ByteInputStream wrapIs(InputStream is, boolean lzma, boolean xor, boolean cbc, byte[] key, Stream stream) throws IOException
	{
		// A missing key is requested from IxleDex for this stream; if it is still null, the
		// encoded data cannot be read.
		if ((xor || cbc) && key == null)
		{
			key = IxleDex.get().requestKey(stream);
		}
		
		if ((xor || cbc) && key == null)
		{
			throw new IOException("Header not supported");
		}
		
		// The keyed layer sits directly on the raw bytes, and LZMA, when present, is stacked on
		// top of it.
		@SuppressWarnings("resource")
		InputStream is2 = xor ? new ChainedXorInputStream(is, key):(cbc?new CbcInputStream(is, key):is);
		
		boolean knownSize = false;
		
		try
		{
			is = lzma ? (InputStream)Class.forName("LZMA.LzmaInputStream").getDeclaredConstructor(InputStream.class).newInstance(is2):is2;
			// The size counts as known only for uncompressed input with a Stream; TexReader passes
			// null, so its data never takes this path.
			knownSize = !lzma && stream!=null;
		}
		catch (Throwable t)
		{
			throw ParserUtils.toIOException("LZMA.LzmaInputStream not available", t);
		}
		
		if (knownSize)
		{
			long size = stream.getInputStreamSize();
			// Example: a 2000-byte stream keeps knownSize true, while a size of 0, or of 4194304
			// or more, clears it.
			knownSize &= (size > 0 && size < 4194304);
		}
		
		return new ByteInputStream(is, ByteOrder.nativeOrder(), knownSize);
	}
}
