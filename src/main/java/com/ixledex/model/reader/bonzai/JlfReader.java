/*
 * Loads a Lights set from a JLF stream. JmfReader.readHeader checks the header and unwraps the
 * payload with the settings' key, then Lights.read decodes it. Any error, including runtime ones,
 * is rethrown as an IOException, and the stream is closed in the finally block.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.light.Lights;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JlfReader
{
	public static final String JLF_EXT = "jlf";
	
	public final boolean isSupported(ModelReaderSettings rs)
	{
		return JLF_EXT.equalsIgnoreCase(rs.getFormatExtension());
	}
	
	public final Lights read(ReaderSettings rs) throws IOException
	{
		Stream stream = rs.stream;
		InputStream is = stream.open();
		rs.fireStreamAccess_(stream);

		try
		{
			ByteInputStream bis = JmfReader.readHeader(is, JLF_EXT, rs.key, stream);
			bis.open();
			Lights lights = Lights.read(bis);
			bis.close();
			return lights;
		}
		catch (Throwable t)
		{
			throw ParserUtils.toIOException(t);
		}
		finally
		{
			stream.close();
		}
	}
}
