package com.ixledex.model.reader;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * A model file format reader: tells whether it reads the settings' stream and fills a model from it.
 */
public interface IModelReader {
	/** True when this reader handles the format of the settings' stream (most readers look at its extension). */
	boolean isSupported (ModelReaderSettings settings);

	/** Fills the given model from the settings' stream, then post-processes it with the settings. */
	void read (Model model, ModelReaderSettings settings) throws IOException;
}
