package com.ixledex.model.reader.fbx;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.FbxModelReader;
import app.render.FbxNodeReader;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Binary FBX file reader: FbxNodeReader walks the node records into an FbxModelReader, which builds the
 * model (with its skeleton and animations when the settings ask for animation).
 */
public final class FbxReader implements IModelReader {

	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "fbx".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read (final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final ByteInputStream input = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
		input.open();
		settings.fireStreamAccess_(stream);
		final FbxModelReader reader = new FbxModelReader();
		reader.settings = settings;
		reader.skeletonEnabled = settings.animated;
		try {
			new FbxNodeReader(reader, input).readNodes();
		}
		finally {
			input.close();
		}
		reader.buildScene(model);
		settings.postProcess(model);
	}
}
