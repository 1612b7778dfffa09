package com.ixledex.model.reader.kmz;

import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.dae.ColladaReader;

import app.render.KmlParser;

import java.io.IOException;

/**
 * Kmz file reader. It reads the model file referenced by doc.kml and treats it like a collada file.
 */
public final class KmzReader implements IModelReader {

	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "kmz".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read (final Model model, final ModelReaderSettings settings) throws IOException {
		String zipPath = "zip:" + settings.stream.getPath() + "!/";
		// first parse the kml file to get the model filename
		Stream kmlStream = new Stream(zipPath + "doc.kml");
		KmlParser kmlParser = new KmlParser();
		try {
			XmlTagParser.parse(kmlParser, kmlStream.open());
		}
		finally {
			kmlStream.close();
		}
		String modelFileName = kmlParser.modelHref;
		// we create a new reader settings from the specified file and we use it for the ColladaReader
		ModelReaderSettings collada = settings.clone();
		collada.stream = new Stream(zipPath + modelFileName);
		collada.addPathInTextureFinder = false;
		collada.prependTexturePath = collada.stream.getLocation();
		if(!collada.prependTexturePath.endsWith("/"))
			collada.prependTexturePath += "/";
		model.name = settings.getId();
		new ColladaReader().read(model, collada, true);
	}
}
