/*
 * Exports a Model to a 3DS file. Textures are prepared through TextureWriter, then a chunk tree is
 * written with random access: a main chunk holding a version chunk, an editor chunk with the
 * materials written by Exporter3ds and, when needed, a keyframer chunk. The exporter's writer
 * field holds the open file while writing and is cleared afterwards.
 */
package com.ixledex.model.writer.ds3;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import app.render.ChunkWriter;
import app.render.Exporter3ds;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Ds3Writer implements IModelWriter
{
	//#########################################################################
	//# M: Interface Implementations
	//#########################################################################

	@Override
	public void write ( final Model pModel, final ModelWriterSettings pSettings ) throws IOException
	{
		//---------------------------------------
		// Process Textures
		//---------------------------------------
		pSettings.preProcessBeforeTexture(pModel);
		final TextureWriter lTexWriter = TextureWriter.create(pSettings, pModel, true, 12);
		pSettings.preProcessAfterTexture(pModel);


		//---------------------------------------
		// Write File
		//---------------------------------------
		final Exporter3ds lExporter = new Exporter3ds();

		final Stream lStream = pSettings.stream;
		final File lFile = new File(lStream.getPath());
		pSettings.fireStreamAccess_(lStream);
		// Parent directories are created first because RandomAccessFile in "rw" mode creates the
		// file but not missing directories.
		lFile.getParentFile().mkdirs();

		try {
			lExporter.writer = new ChunkWriter(new RandomAccessFile(lFile, "rw"));

			// main chunk
			final ChunkWriter.Chunk lMain = new ChunkWriter.Chunk(0x4D4D);
			// Every chunk goes through begin, content, end and then addChild onto its parent, and
			// the main chunk is ended last, after all of its children.
			lExporter.writer.begin(lMain);

			// version chunk
			final ChunkWriter.Chunk lVers = new ChunkWriter.Chunk(0x0002);
			lExporter.writer.begin(lVers);
			lExporter.writer.writeShort(lVers, 3);
			// This check runs only when assertions are enabled.
			assert lVers.size == 4;
			lExporter.writer.end(lVers);
			ChunkWriter.addChild(lMain, lVers);

			// editor chunk
			final ChunkWriter.Chunk lEdit = new ChunkWriter.Chunk(0x3D3D);
			lExporter.writer.begin(lEdit);
			final Array lMaterialsList = lExporter.writeMaterials(pModel, lEdit);
			lExporter.writer.end(lEdit);
			ChunkWriter.addChild(lMain, lEdit);

			// Keyframes are written only if the material list carries a node index or the model
			// has a keyframe track; otherwise the main chunk ends after the editor chunk.
			if (Exporter3ds.hasNodeIndex(lMaterialsList) ||
				lExporter.hasKeyFrameTrack(pModel) ) {

				// keyframer chunk
				final ChunkWriter.Chunk lKeyf = new ChunkWriter.Chunk(0xB000);
				lExporter.writer.begin(lKeyf);
				lExporter.writeKeyFrames(pModel, lMaterialsList, lKeyf);
				lExporter.writer.end(lKeyf);
				ChunkWriter.addChild(lMain, lKeyf);
			}

			lExporter.writer.end(lMain);
		} finally {
			// Closes the file even when writing failed and clears the field, so the exporter no
			// longer holds the closed writer.
			if (lExporter.writer != null) {
				lExporter.writer.file.close();
				lExporter.writer = null;
			}
		}

		lTexWriter.waitAsync();
	}
}
