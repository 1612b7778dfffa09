/*
 * Reads an ASE text model by scanning top-level tokens and handing each recognised block to
 * AseModelReader. Material lists fill a shared map of used materials. Geometry objects become
 * meshes attached to a named parent or to the model root. Shape objects go to the extra-asset hook
 * when one is set. The tokenizer is closed in a finally block, and post-processing runs only after
 * parsing finishes without an exception.
 */
package com.ixledex.model.reader.ase;

import app.render.AseModelReader;
import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;
import java.util.HashMap;

public final class AseReader implements IModelReader
{
	@Override
	public final boolean isSupported(ModelReaderSettings rs)
	{
		return "ase".equalsIgnoreCase(rs.getFormatExtension());
	}
	
	@Override
	public final void read(Model model, ModelReaderSettings rs) throws IOException
	{
		Stream stream = rs.stream;

		model.name = rs.getId();
		rs.registerPath(model.assets, stream.getLocation());
		
		FileTokenizer fileTokenizer = new FileTokenizer(stream);
		fileTokenizer.open();
		rs.fireStreamAccess_(stream);
		
		try
		{
			AseModelReader aseReader = new AseModelReader(rs, fileTokenizer);
			// One map instance is shared by every parseMaterials and parseMesh call for the whole
			// file.
			HashMap usedMaterials = new HashMap();

			while (aseReader.tokenizer.hasMoreTokens())
			{
				String token = aseReader.tokenizer.nextString();
				
				if ("*MATERIAL_LIST".equals(token))
				{
					aseReader.parseMaterials(model, usedMaterials);
				}
				else
				{
					if ("*GEOMOBJECT".equals(token))
					{
						// parseMesh writes the parent name into this builder; a builder left empty
						// means the mesh has no parent.
						StringBuilder parent = new StringBuilder();

						Mesh mesh = aseReader.parseMesh(parent, usedMaterials);
						
						if (mesh != null)
						{
							if (parent.length() > 0)
							{
								// The lookup can only find meshes already added to the model, so a
								// child whose parent comes later in the file, or whose parent name
								// is unknown, is attached to the model root instead.
								Mesh p = Utils.getMesh(model, parent.toString(), 0);
								if (p != null)
								{
									p.addChild(mesh);
								}
								else
								{
									model.getMeshes().add(mesh);
								}
							}
							else
							{
								model.getMeshes().add(mesh);
							}
						}
					}
					else
					{
						if ("*SHAPEOBJECT".equals(token))
						{
							IExtraAsset extraAsset = aseReader.settings.extraAsset;

							// Without an extra asset the shape block is not parsed as splines, and
							// its tokens are consumed one by one by the outer loop.
							if (extraAsset != null)
							{
								aseReader.parseSplines(extraAsset);
							}
						}
					}
				}
			}
		}
		finally
		{
			fileTokenizer.close();
		}
		
		rs.postProcess(model);
	}
}
