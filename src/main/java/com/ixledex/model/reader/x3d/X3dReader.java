package com.ixledex.model.reader.x3d;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.X3dModel;
import app.render.X3dParser;

import java.io.IOException;

/**
 * X3D (XML encoding) file reader: X3dParser collects the groups and shapes, then each root group
 * becomes a mesh tree of the model, and the shapes outside any group one more mesh.
 */
public final class X3dReader implements IModelReader {

	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "x3d".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read (final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		final X3dParser parser = new X3dParser(settings, model.assets);
		try {
			XmlTagParser.parse(parser, stream.open());
			settings.fireStreamAccess_(stream);
		}
		finally {
			stream.close();
		}
		for (Object root : parser.roots)
			parser.buildMesh(model, model.getMeshes(), (X3dModel.GroupNode) root);
		// shapes outside any group become one mesh of their own
		final X3dModel.GroupNode scene = new X3dModel.GroupNode();
		scene.children.addAll(parser.shapes);
		parser.buildMesh(model, model.getMeshes(), scene);
		parser.collapseEmptyMeshes(model.getMeshes());
		settings.postProcess(model);
	}
}
