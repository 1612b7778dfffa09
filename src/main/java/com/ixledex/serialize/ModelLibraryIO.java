package com.ixledex.serialize;

import app.render.ModelLibraryTagHandler;
import app.render.SettingsComparator;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * ModelLibraryIO is used to load and save a ModelLibrary<br>
 * It can generate a xml or json output.
 */
public final class ModelLibraryIO {

	public static final String XML_EXT = "model.xml";
	public static final String JSON_EXT = "model.json";

	public static ModelLibraryIO read(Stream in) throws IOException {

		ModelLibraryTagHandler handler = new ModelLibraryTagHandler();
		try {
			// Lower-cased so the extension test ignores case. Any path not ending in model.json is
			// parsed as XML.
			final String path = in.getPath().toLowerCase();
			if(path.endsWith(JSON_EXT)) {
				JsonTagParser.parse(handler, in.open());
			} else {
				XmlTagParser.parse(handler, in.open());
			}
		} finally {
			// Closes the stream even when parsing throws.
			in.close();
		}
		return handler.library;
	}

	/**
	 * @return the last two dot-separated parts of the stream name (model.xml or model.json)
	 */
	public static final String streamToFormat(final Stream source) {

		final String name = source.getName();
		// Needs at least two dots in the name: "car.model.xml" gives tmp "car.model", prefix "car"
		// (length 3), so the result starts at index 4 and is "model.xml". With fewer dots,
		// lastIndexOf returns -1 and substring throws.
		String tmp = name.substring(0, name.lastIndexOf("."));
		return name.substring(tmp.substring(0, tmp.lastIndexOf(".")).length() + 1);
	}

	/**
	 * Flag to force library creation to write default values
	 */
	private boolean writeDefaultValues = false;
	/**
	 * Name of this ModelLibraryIO (not the name of the library)
	 */
	private String name;
	/**
	 * The list of entries
	 */
	private final Array entries;

	/**
	 * Create a ModelLibraryIO without any parsing or loading, must be used to create a brand
	 * new empty library
	 */
	public ModelLibraryIO(final String name) {

		this.name = name;
		entries = new Array();
	}

	/**
	 * Generate the library list from the given one<br>
	 * This does not parse or load entries, it only copies the settings of each AsyncModel,
	 * setting their id from the model
	 */
	public ModelLibraryIO(final String name, final ModelLibrary library) {

		this.name = name;
		entries = new Array();
		// The settings objects from the library are stored as they are, so setting the id below
		// also changes the library's keys.
		for(final Map.Entry entry : (Iterable<Map.Entry>) library) {
			final ModelReaderSettings s = (ModelReaderSettings) entry.getKey();
			s.id = ((AsyncModel) entry.getValue()).getID();
			entries.add(s);
		}
	}

	public final void add(final ModelReaderSettings settings) {

		entries.add(settings);
	}

	/**
	 * @return null if not found
	 */
	public final ModelReaderSettings find(final String modelID) {

		ModelReaderSettings out = null;
		for(final ModelReaderSettings s : (Iterable<ModelReaderSettings>) entries) {
			// Returns the first match in entry order. A null modelID throws a
			// NullPointerException.
			if(modelID.equals(s.getId())) {
				out = s;
				break;
			}
		}
		return out;
	}

	public final Array getEntries() {

		return entries;
	}

	public final String getName() {

		return name;
	}

	public final boolean isWriteDefaultValues() {

		return writeDefaultValues;
	}

	/**
	 * Inject each descriptor to given AssetManager
	 */
	public final void load(final AssetManager assetManager) {

		for(final ModelReaderSettings s : (Iterable<ModelReaderSettings>) entries) {
			// Adds one new AsyncModel per entry, keyed by that entry's settings.
			assetManager.models.add(s, new AsyncModel(assetManager, s.getId()));
		}
	}

	public final void setName(final String name) {

		this.name = name;
	}

	public final void setWriteDefaultValues(final boolean writeDefaultValues) {

		this.writeDefaultValues = writeDefaultValues;
	}

	public final void sort(final boolean desc) {

		Collections.sort(entries, new SettingsComparator(desc));
	}

	@Override
	public final String toString() {

		return name;
	}

	/**
	 * Write this library to the given output stream<br>
	 *
	 * @param libraryFormat either {@link ModelLibraryIO#JSON_EXT} or {@link ModelLibraryIO#XML_EXT}
	 *
	 * @throws IOException If an error occurs when writing data
	 */
	public final void write(final OutputStream out, final String libraryFormat) throws IOException {

		final boolean isXml;
		// Matched exactly and case-sensitively, unlike read, which lower-cases the path. Any other
		// value throws.
		if(XML_EXT.equals(libraryFormat)) {
			isXml = true;
		} else if(JSON_EXT.equals(libraryFormat)) {
			isXml = false;
		} else {
			throw new IllegalArgumentException("Bad format: " + libraryFormat);
		}
		ModelLibraryTagHandler.writeLibrary(out, isXml, this);
	}
}
