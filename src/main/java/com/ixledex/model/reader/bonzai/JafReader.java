/*
 * Loads a Motion from a JAF stream. JmfReader.readHeader validates the header and unwraps the
 * payload using the settings' key, then Motion.read decodes it. Any error, including runtime ones,
 * is rethrown as an IOException, and the stream is closed in the finally block.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public final class JafReader
{
	public static final String JAF_EXT = "jaf";
	
	public final boolean isSupported(ModelReaderSettings rs)
	{
		return JAF_EXT.equalsIgnoreCase(rs.getFormatExtension());
	}
	
	public final Motion read(ReaderSettings rs) throws IOException
	{
		Stream stream = rs.stream;
		InputStream is = stream.open();
		rs.fireStreamAccess_(stream);
		
		try
		{
			ByteInputStream bis = JmfReader.readHeader(is, JAF_EXT, rs.key, stream);
			bis.open();
			Motion motion = Motion.read(bis);
			bis.close();
			return motion;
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
