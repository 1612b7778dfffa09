/*
 * Reads a little-endian MD2 stream into a Model. It parses the header, then seeks to each section
 * offset the header gives to read skin names, texture coordinates, triangles and frames into an
 * Md2Data holder, which then builds the meshes. When a texture stream is set, it afterwards adds
 * one standard material with a diffuse map and a derived normal map and assigns it to the model.
 * Post-processing runs last and is skipped if any step throws.
 */
package com.ixledex.model.reader.md2;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import app.render.Md2Data;

import java.nio.ByteOrder;

public final class Md2Reader implements IModelReader {
	
	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "md2".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read (final Model model, final ModelReaderSettings settings) throws java.io.IOException {
		final Stream inputStream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, inputStream.getLocation());
		
		ByteInputStream hinput = new ByteInputStream(inputStream, ByteOrder.LITTLE_ENDIAN);
		hinput.open();
		settings.fireStreamAccess_(inputStream);
		try {
			// Create intermediate data structures
			Md2Data md2 = new Md2Data();
			// Read header
			md2.header = new Md2Data.Header(hinput);
			final int version = md2.header.version;
			if (version != 8)
			{
				md2.header = null;
				throw new java.io.IOException("Wrong header version: " + version);
			}
			// Read data
			// Skins
			hinput.seek(md2.header.skinsOffset);
			md2.skinNames = new String[md2.header.skinCount];
			for (int i = 0; i < md2.header.skinCount; i++)
			{
				md2.skinNames[i] = hinput.readStringNullTerminatedFixedLength(64);
			}
			// Texture coordinates
			hinput.seek(md2.header.texCoordsOffset);
			md2.texCoords = new Md2Data.TexCoords(hinput, md2.header);
			// Triangles
			hinput.seek(md2.header.trianglesOffset);
			md2.triangles = new Md2Data.Triangles(hinput, md2.header.triangleCount);
			// Frames
			hinput.seek(md2.header.framesOffset);
			int frameCount;
			// Without animation only the first frame at framesOffset is read, so the model gets a
			// single static pose.
			if(settings.animated)
				frameCount = md2.header.frameCount;
			else
				frameCount=1;
			
			md2.frames = new Md2Data.Frame[frameCount];

			for (int i = 0; i < frameCount; i++)
			{
				md2.frames[i] = new Md2Data.Frame(hinput, md2.header.frameSize);
			}
			// Build model
			md2.buildModel(model,settings);
			
			// clear intermediate data
			md2.header = null;
			md2.skinNames = null;
			md2.texCoords = null;
			md2.triangles = null;
			md2.frames = null;
		} finally
		{
			hinput.close();
		}
		
		if (settings.textureStream != null)
		{
			// A material is added only when building produced at least one mesh.
			if (!model.getMeshes().isEmpty())
			{
				
				final Stream st = settings.textureStream;
				
				String basePath = st.getLocation(); 
				model.assets.getTextureFinder().addFolder(basePath);
				
				MaterialStandard stdMaterial = new MaterialStandard(ModelReaderSettings.materialName(st.getName(), true, true));
				MapList mapList = stdMaterial.getSurfaceDefault().getMapList();
				model.addMaterial(stdMaterial);
				
				Map diffuse = new Map(Map.MapType.Diffuse);
				diffuse.setTexture(model.assets, settings.textureName(st.getName()));
				mapList.put(diffuse);
				
				String diffuseTexName = diffuse.getTextureName();
				String bumpName = null;
				final String ext = new Stream(diffuseTexName).getExtension();
				if (ext != null) {
					// Strips the extension and its dot and appends "_bump": "skin.pcx" has length
					// 8 and extension length 3, so substring(0, 4) gives "skin" and the result is
					// "skin_bump.pcx".
					bumpName = diffuseTexName.substring(0, diffuseTexName.length()-ext.length()-1) + "_bump." + ext;
				}
				if (bumpName != null) {
					final Map normal = new Map(Map.MapType.Normal);
					normal.setTexture(model.assets, settings.textureName(bumpName));
					mapList.put(normal);
				}

				Utils.setMaterialKey(model, stdMaterial.getName());
			}
		}
		
		settings.postProcess(model);
	}
	
}
