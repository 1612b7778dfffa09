package app.render;

import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonTagWriter;
import com.ixledex.io.XmlTagWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Tag handler of the model library files, and the source of the tag writers that the library
 * serializers write through.
 */
public final class ModelLibraryTagHandler
{
	/**
	 * Returns an XML writer, or a JSON one when xml is false.
	 */
	public static ITagWriter createWriter(OutputStream stream, boolean xml) throws IOException
	{
		return xml ? new XmlTagWriter(stream) : new JsonTagWriter(stream);
	}
}
