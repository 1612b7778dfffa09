package com.ixledex.model.writer;

import com.ixledex.model.Model;

import java.io.IOException;

/**
 * A model file format writer.
 */
public interface IModelWriter {
	/** Writes the model to the settings' stream. */
	void write (Model model, ModelWriterSettings settings) throws IOException;
}
