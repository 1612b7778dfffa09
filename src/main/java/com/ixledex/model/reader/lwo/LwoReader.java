/*
 * Reads a LightWave object stream into a Model. It names the model and registers its folder, then
 * checks that the stream opens with a FORM chunk whose four-byte type names a known version. It
 * lets app.render.LwoReader parse the chunks and hands the result to the loader that fills the
 * model, together with an optional animation channel set read from a separate LWS scene stream.
 * The chunk reader is closed and detached in every case, but post-processing runs only when
 * reading completes without an exception.
 */
package com.ixledex.model.reader.lwo;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.AnimationData;
import app.render.BigEndianChunkReader;
import app.render.LwoModelLoader;
import app.render.LwoSceneData;
import app.render.LwsSceneReader;

public final class LwoReader implements IModelReader {
	protected static final boolean DEBUG = false;
	
	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "lwo".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read (final com.ixledex.model.Model loadModel, final ModelReaderSettings settings) throws java.io.IOException
	{
		final Stream inputStream = settings.stream;
		loadModel.name = settings.getId();
		settings.registerPath(loadModel.assets, inputStream.getLocation());

		app.render.LwoReader lwoReader = new app.render.LwoReader();
		
		lwoReader.reader = new BigEndianChunkReader(inputStream);
		try
		{
			
			lwoReader.reader.input.open();
			settings.fireStreamAccess_(inputStream);
			
			lwoReader.fileName = settings.stream.getName();
			BigEndianChunkReader.FormChunk form = lwoReader.reader.readFormHeader();			
			LwoSceneData.FileFormat fileFormat=null;
			try {
				// valueOf throws for any tag that is not the name of a FileFormat constant, and
				// that case is reported as an IOException rather than left to escape.
				fileFormat = LwoSceneData.FileFormat.valueOf(form.tag);
			}catch (Throwable e) {
				throw new java.io.IOException("Unable to read FORM chunk.");
			}
			
			
			if (fileFormat != LwoSceneData.FileFormat.FORM)
				throw new RuntimeException();
			
			byte[] bytes = new byte[4];
			lwoReader.reader.readBytes(form, bytes);
			
			LwoSceneData.FileVersion fileVersion = null;
			try {
				fileVersion = LwoSceneData.FileVersion.valueOf(new String(bytes));
			}catch (Throwable e) {
				throw new java.io.IOException("LWO format not supported: "+new String(bytes));
			}
			
			
			
			// Only LWO2 is loaded; any other recognised version leaves the model empty but still
			// reaches post-processing.
			switch (fileVersion)
			{
			case LWO2:
				LwoModelLoader modelLoader = lwoReader.read(form);
				
				AnimationData.ChannelSet cs=null;
				
				if(settings.animated){
					if(settings.animationStream != null){
						Stream animationstream = settings.animationStream;
						cs = new LwsSceneReader().read(animationstream, settings);
					}
				}
				
				modelLoader.load(cs, loadModel, settings);
				break;
			default:
				break;
			}			
		}
		finally
		{
			lwoReader.reader.close();
			lwoReader.reader = null;
			lwoReader.fileName = null;
		}
		
		settings.postProcess(loadModel);
	}

}
