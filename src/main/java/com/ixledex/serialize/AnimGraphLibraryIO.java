/*
 * Reads and writes an animation graph library in JSON or XML form. read chooses the parser from
 * the stream's path, feeds the opened stream to a new AnimGraphLibrarySerializer, closes the
 * stream even when parsing throws, and returns the object that serializer built. write turns an
 * extension string into an XML-or-JSON flag and hands this object to the serializer's static
 * write.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AnimGraphLibrary;

import app.render.AnimGraphLibrarySerializer;
import app.render.XmlEntryGroup;

import java.io.IOException;
import java.io.OutputStream;

public final class AnimGraphLibraryIO extends XmlEntryGroup {

	public static final String JSON_EXT = "anim.json";
	public static final String XML_EXT = "anim.xml";
	private boolean writeDefaultValues = false;

	public AnimGraphLibraryIO(String id) {
		super(id);
	}

	public AnimGraphLibraryIO(String id, AnimGraphLibrary library) {
		super(id, library);
	}

	public static final AnimGraphLibraryIO read(Stream stream) throws IOException {
		AnimGraphLibrarySerializer librarySerializer = new AnimGraphLibrarySerializer();
		try {
			// Lowercasing means a path ending in ANIM.JSON still reads as JSON; every other path,
			// with or without the XML suffix, goes to the XML parser.
			String ext = stream.getPath().toLowerCase();
			if (ext.endsWith(JSON_EXT)) {
				JsonTagParser.parse(librarySerializer, stream.open());
			} else {
				XmlTagParser.parse(librarySerializer, stream.open());
			}
		} finally {
			stream.close();
		}
		return librarySerializer.library;
	}

	public final boolean isWriteDefaultValues() {
		return this.writeDefaultValues;
	}

	public final void load(AnimGraphLibrary library) {
		super.load(library);
	}

	public final void setWriteDefaultValues(boolean value) {
		this.writeDefaultValues = value;
	}

	@Override
	public final void write(OutputStream out, String ext) throws IOException {
		boolean writeXml;
		// Unlike read, matching here is exact and case-sensitive, so ANIM.XML or a null extension
		// throws.
		if (XML_EXT.equals(ext)) {
			writeXml = true;
		} else if (JSON_EXT.equals(ext)) {
			writeXml = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + ext);
		}
		AnimGraphLibrarySerializer.write(out, writeXml, this);
	}
}
