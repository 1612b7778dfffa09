/*
 * Exports a Model as Wavefront OBJ text, plus an MTL file when the model has materials. write
 * resets the shared index offsets and name set, then writeModel walks the model tree, composing
 * transforms, and hands each mesh to writeMesh, which recurses into child meshes. For each
 * geometry, writeMesh emits interpolated positions, texture coordinates and optional normals, a
 * usemtl line and faces, then advances the offsets. The fields carry this state across the whole
 * tree walk and are reset at the start of every write.
 */
package com.ixledex.model.writer.obj;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.Stream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import app.render.MtlWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class ObjWriter implements IModelWriter
{
	/**
	 * OBJ indices are 1-based and count across the whole file, so each offset starts at 1 and
	 * grows by the element count of every written geometry; after a first geometry with 4
	 * positions, local vertex 0 of the next one is written as 5.
	 */
	private int vertexIndexOffset = 1;
	private int texCoordIndexOffset = 1;
	private int normalIndexOffset = 1;
	/**
	 * Group names already written to this file, used to add a counter to repeated names.
	 */
	private Array usedNames = null;


	private void writeModel ( final BufferedWriter pBuffY, final Model pModel, final Mat4x4 pTransform ) throws IOException
	{
		final Transform lModelTransform = new Transform();
		pModel.getTransform(lModelTransform);
		// Combines the inherited transform with this model's own, so meshes and child models
		// receive the accumulated matrix.
		final Mat4x4 lTransform = Transform.multiply(new Mat4x4(), pTransform, lModelTransform);

		for ( final Mesh lMesh : pModel.getMeshes() ) {
			writeMesh(pBuffY, pModel, lMesh, lTransform);
		}

		for ( final Model lChild : pModel.getChilds() ) {
			writeModel(pBuffY, lChild, lTransform);
		}
	}

	private void writeMesh ( final BufferedWriter pBuffY, final Model pModel, final Mesh pMesh, final Mat4x4 pTransform ) throws IOException
	{
		final Mat4x4 lTransform = Transform.multiply(new Mat4x4(), pTransform, pMesh.getTransform(new Transform()));

		// Meshes without geometries write no group line but still pass their transform on to child
		// meshes.
		final boolean lIsGrouped = (pMesh.getNumGeometries() > 0);
		if (lIsGrouped) {
			// make the group name unique by appending a counter
			final String lBaseName = pMesh.toString().replace(" ", "_");
			String lName = lBaseName;
			int i = 0;
			while (usedNames.contains(lName)) {
				i++;
				lName = String.format("%s_(%d)", lBaseName, i);
			}
			usedNames.add(lName);
			pBuffY.write(String.format(Locale.US, "g %s", lName));
			pBuffY.newLine();
		}

		KeyRange               lRange;
		VertexData   lPrevVertexData;
		VertexData   lNextVertexData;
		Vec3               lPrevVec3;
		Vec3               lNextVec3;
		Vec2               lPrevVec2;
		Vec2               lNextVec2;
		Vec3               lVec;

		for ( final GeometryData lGeometry : pMesh.getGeometries() ) {
			// interpolate vertex attributes
			lRange = lGeometry.getVertexDataRange();
			lPrevVertexData = (VertexData)lRange.getPrevious();
			lNextVertexData = (VertexData)lRange.getNext();
			final float lT = lRange.getT();

			final Vec3 lResultVec3 = new Vec3();
			lPrevVec3 = new Vec3();
			lNextVec3 = new Vec3();
			// positions
			for ( int i = 0; i < lPrevVertexData.positions.length; ++i ) {
				// The next key is read at the previous key's indices, so it needs at least as many
				// positions as the previous key.
				if (lNextVertexData != null) {
					lResultVec3.interpolate(lPrevVertexData.positions.get(i, lPrevVec3),
							 lNextVertexData.positions.get(i, lNextVec3),
							 lT);
				} else {
					lPrevVertexData.positions.get(i, lResultVec3);
				}

				if (lTransform == null) {
					lVec = lResultVec3;
				} else {
					// Multiplies in place into lResultVec3, which is reused for every position.
					lVec = lTransform.multiply(lResultVec3, lResultVec3);
				}
				pBuffY.write(String.format(Locale.US, "v %f %f %f", lVec.x, lVec.y, lVec.z));
				pBuffY.newLine();
			}
			// tex coords
			lPrevVec2 = new Vec2();
			lNextVec2 = new Vec2();
			final boolean lHasTexCoords = lPrevVertexData.texCoords != null;
			if (lHasTexCoords) {
				for ( int i = 0; i < lPrevVertexData.texCoords.length; ++i ) {
					// The previous coordinate is read into lPrevVec2 and interpolated in place;
					// texture coordinates are not transformed.
					final Vec2 lResultVec2 = lPrevVertexData.texCoords.get(i, lPrevVec2);
					if (lNextVertexData != null) {
						lResultVec2.interpolate(lResultVec2,
								  lNextVertexData.texCoords.get(i, lNextVec2),
								  lT);
					}
					pBuffY.write(String.format(Locale.US, "vt %f %f", lResultVec2.x, lResultVec2.y));
					pBuffY.newLine();
				}
			}
			// normals
			final boolean lExportNormals = IxleDex.get().isWriterExportNormals();
			final boolean lHasNormals;
			if (lExportNormals) {
				lHasNormals = lPrevVertexData.normals != null;
				if (lHasNormals) {
					// Normals use the inverse transpose of the transform so they stay
					// perpendicular to surfaces under non-uniform scaling.
					final Mat4x4 lT2 = (lTransform == null) ? null : new Mat4x4().inverseTranspose(lTransform);
					final Vec3   lResultVec3_2 = new Vec3();
					lPrevVec3 = new Vec3();
					lNextVec3 = new Vec3();
					for ( int i = 0; i < lPrevVertexData.normals.length; ++i ) {
						if (lNextVertexData != null) {
							lResultVec3_2.interpolate(lPrevVertexData.normals.get(i, lPrevVec3),
									lNextVertexData.normals.get(i, lNextVec3),
									lT);
						} else {
							lPrevVertexData.normals.get(i, lResultVec3_2);
						}

						if (lT2 == null) {
							lVec = lResultVec3_2;
						} else {
							lVec = lT2.multiply(lResultVec3_2, lResultVec3_2);
						}
						pBuffY.write(String.format(Locale.US, "vn %f %f %f", lVec.x, lVec.y, lVec.z));
						pBuffY.newLine();
					}
				}
			} else {
				lHasNormals = false;
			}

			// material
			final IMaterial lMaterial = pModel.getMaterial(lGeometry.getMaterialKey());
			// Only materials of exactly the MaterialStandard class, not subclasses, are named;
			// anything else, or a missing material, gets "usemtl -1".
			if ( lMaterial != null && lMaterial.getClass() == MaterialStandard.class ) {
				pBuffY.write(String.format(Locale.US, "usemtl %s", formatMaterialName(lMaterial)));
				pBuffY.newLine();
			} else {
				pBuffY.write("usemtl -1");
				pBuffY.newLine();
			}

			final Faces        lFaceData = lGeometry.getFaceData().faces;
			final Face lIndice;
			lIndice = new Face();
			// Face syntax follows the exported attributes: "f v", "f v/vt", "f v//vn" or "f
			// v/vt/vn". Each corner uses the same local index for every attribute, shifted by that
			// attribute's own offset; with offsets 5, 3 and 1, local index 2 gives "7/5/3".
			if ( !lHasTexCoords && !lHasNormals ) {
				for ( int i = 0; i < lFaceData.getNumFaces(); ++i ) {
					lFaceData.get(i, lIndice);
					pBuffY.write(String.format(Locale.US, "f %d %d %d",
						lIndice.getIndice(0) + vertexIndexOffset,
						lIndice.getIndice(1) + vertexIndexOffset,
						lIndice.getIndice(2) + vertexIndexOffset));
					pBuffY.newLine();
				}
			} else if ( lHasTexCoords && !lHasNormals ) {
				for ( int i = 0; i < lFaceData.getNumFaces(); ++i ) {
					lFaceData.get(i, lIndice);
					pBuffY.write(String.format(Locale.US, "f %d/%d %d/%d %d/%d",
						lIndice.getIndice(0) + vertexIndexOffset, lIndice.getIndice(0) + texCoordIndexOffset,
						lIndice.getIndice(1) + vertexIndexOffset, lIndice.getIndice(1) + texCoordIndexOffset,
						lIndice.getIndice(2) + vertexIndexOffset, lIndice.getIndice(2) + texCoordIndexOffset));
					pBuffY.newLine();
				}
			} else if ( !lHasTexCoords && lHasNormals ) {
				for ( int i = 0; i < lFaceData.getNumFaces(); ++i ) {
					lFaceData.get(i, lIndice);
					pBuffY.write(String.format(Locale.US, "f %d//%d %d//%d %d//%d",
						lIndice.getIndice(0) + vertexIndexOffset, lIndice.getIndice(0) + normalIndexOffset,
						lIndice.getIndice(1) + vertexIndexOffset, lIndice.getIndice(1) + normalIndexOffset,
						lIndice.getIndice(2) + vertexIndexOffset, lIndice.getIndice(2) + normalIndexOffset));
					pBuffY.newLine();
				}
			} else if ( lHasTexCoords && lHasNormals ) {
				for ( int i = 0; i < lFaceData.getNumFaces(); ++i ) {
					lFaceData.get(i, lIndice);
					pBuffY.write(String.format(Locale.US, "f %d/%d/%d %d/%d/%d %d/%d/%d",
						lIndice.getIndice(0) + vertexIndexOffset, lIndice.getIndice(0) + texCoordIndexOffset, lIndice.getIndice(0) + normalIndexOffset,
						lIndice.getIndice(1) + vertexIndexOffset, lIndice.getIndice(1) + texCoordIndexOffset, lIndice.getIndice(1) + normalIndexOffset,
						lIndice.getIndice(2) + vertexIndexOffset, lIndice.getIndice(2) + texCoordIndexOffset, lIndice.getIndice(2) + normalIndexOffset));
					pBuffY.newLine();
				}
			}

			// Offsets advance only for attributes that were actually written, which keeps later
			// indices aligned with the lines emitted so far.
			vertexIndexOffset += lPrevVertexData.positions.length;
			if (lHasTexCoords) {
				texCoordIndexOffset += lPrevVertexData.texCoords.length;
			}
			if (lExportNormals && lHasNormals) {
				normalIndexOffset += lPrevVertexData.normals.length;
			}
		}

		// Child meshes receive the accumulated mesh transform and share the same offsets and name
		// set.
		for ( final Mesh lChild : pMesh.getChilds() ) {
			writeMesh(pBuffY, pModel, lChild, lTransform);
		}
	}


	/**
	 * Replaces spaces with underscores so the name stays one OBJ token; for example, "Red Paint"
	 * becomes "Red_Paint".
	 */
	public static String formatMaterialName ( final IMaterial pMtl )
	{
		return pMtl.getName().replace(" ", "_");
	}

	@Override
	public void write ( final Model pModel, final ModelWriterSettings pSettings ) throws IOException
	{
		//---------------------------------------
		// Process Textures
		//---------------------------------------
		pSettings.preProcessBeforeTexture(pModel);
		final TextureWriter lTexWriter = TextureWriter.create(pSettings, pModel, true, -1);
		pSettings.preProcessAfterTexture(pModel);


		//---------------------------------------
		// Write File
		//---------------------------------------
		final Stream lStream = pSettings.stream;
		final String lName = lStream.getName();
		String lMTLName = null;
		final BufferedWriter lBuffY = new BufferedWriter(new OutputStreamWriter(lStream.openOut()));
		try {
			pSettings.fireStreamAccess_(lStream);

			// The name drops a trailing ".obj" in any letter case, so "Car.OBJ" gives "Car.mtl",
			// while "car.txt" gives "car.txt.mtl".
			if (pModel.getNumMaterials() > 0) {
				String lPurgedName = lName;
				if (lPurgedName.toLowerCase().endsWith(".obj")) {
					lPurgedName = lPurgedName.substring(0, lPurgedName.length() - 4);
				}
				lMTLName = lPurgedName + ".mtl";
				lBuffY.write(String.format(Locale.US, "mtllib %s", lMTLName));
				lBuffY.newLine();
			}

			// Reset on every call, so a reused writer starts again from index 1 with an empty name
			// set.
			vertexIndexOffset = 1;
			texCoordIndexOffset = 1;
			normalIndexOffset = 1;
			usedNames = new Array();

			pModel.update(0L);
			// The walk starts with no parent transform.
			writeModel(lBuffY, pModel, null);
		} finally {
			lBuffY.close();
		}

		//---------------------------------------
		// MTL File
		//---------------------------------------
		if (lMTLName != null) {
			// The MTL file is written after the OBJ stream is closed, in the same location and
			// under the same name that the mtllib line refers to.
			MtlWriter.write(pSettings, pModel, new Stream(lStream.getLocation(), lMTLName));
		}

		// Returns only after pending texture output has finished.
		lTexWriter.waitAsync();
	}
}
