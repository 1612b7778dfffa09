/*
 * Loads and saves a material graph library as JSON or XML. The static read picks a parser by the
 * lowercased path suffix, parses the opened stream into a fresh MaterialGraphLibrarySerializer,
 * always closes the stream in finally, and returns the library that serializer holds afterwards.
 * write accepts only the two exact extension constants and passes the matching XML flag plus this
 * object to the serializer.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.MaterialGraphLibrary;

import app.render.MaterialGraphLibrarySerializer;
import app.render.XmlEntryGroup;

import java.io.IOException;
import java.io.OutputStream;

public final class MaterialGraphLibraryIO extends XmlEntryGroup {

	public static final String JSON_EXT = "material.json";
	public static final String XML_EXT = "material.xml";
	/**
	 * Starts false and is changed or read only through this class's accessors.
	 */
	private boolean writeDefaultValues = false;

	public MaterialGraphLibraryIO(String id) {
		super(id);
	}

	public MaterialGraphLibraryIO(String id, MaterialGraphLibrary library) {
		super(id, library);
	}

	public static final MaterialGraphLibraryIO read(Stream stream) throws IOException {
		MaterialGraphLibrarySerializer librarySerializer = new MaterialGraphLibrarySerializer();
		try {
			// A path ending in material.json in any letter case selects JSON; anything else falls
			// back to XML parsing.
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

	public final void load(MaterialGraphLibrary library) {
		super.load(library);
	}

	public final void setWriteDefaultValues(boolean value) {
		this.writeDefaultValues = value;
	}

	@Override
	public final void write(OutputStream out, String ext) throws IOException {
		boolean writeXml;
		// equals is case-sensitive, so MATERIAL.XML or a null extension is rejected with
		// IllegalArgumentException.
		if (XML_EXT.equals(ext)) {
			writeXml = true;
		} else if (JSON_EXT.equals(ext)) {
			writeXml = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + ext);
		}
		MaterialGraphLibrarySerializer.write(out, writeXml, this);
	}
}
