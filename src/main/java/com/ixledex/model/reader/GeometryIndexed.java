/*
 * Turns per-corner index lists from a model reader into indexed GeometryData for a Mesh, one
 * geometry per face group. Readers set face groups through setFaces (flat index arrays, a
 * FaceDescription or a FaceStorage). fillGeometry then computes missing normals in MaterialFaces
 * and can fold equal attribute values together through VertexAttribRemapper. It deduplicates
 * corners into shared vertices with VertexDeduplicator in FaceGroup.buildFaces, and
 * buildVertexData copies the attributes into new VertexData. Each corner is six ints in
 * VertexIndexed attribute order, and fillTargets builds morph deltas by reusing face groups kept
 * from an earlier fill.
 */
package com.ixledex.model.reader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4i;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the face groups and options for one geometry build. setFaces must come before
 * fillGeometry, and fillTargets relies on state left by a fillGeometry call with
 * clearInternalMemory false.
 */
public final class GeometryIndexed {

	/**
	 * Uses the same remap choice for normals as for the other attributes.
	 */
	public GeometryIndexed(LightingMode lighting, boolean remapAttribIndex) {
		this(lighting, remapAttribIndex, remapAttribIndex);
	}

	/**
	 * Rejects LightingMode.Default, so the caller must pick a concrete mode.
	 */
	public GeometryIndexed(LightingMode lighting, boolean remapAttribIndex, boolean remapAttribIndexForNormals) {
		if (lighting == LightingMode.Default)
			throw new IllegalArgumentException();

		IxleDex engine = IxleDex.get();
		boolean fastLoading = engine.fastLoading;
		this.lighting = lighting;
		// Both remap flags and the degenerate triangle check are forced off whenever the engine
		// reports fastLoading.
		this.remapAttribIndex = remapAttribIndex && !fastLoading;
		this.remapAttribIndexForNormals = remapAttribIndexForNormals && !fastLoading;
		this.removeDegeneratedTriangles = engine.isReaderRemoveDegeneratedTriangles() && !fastLoading;
		this.facesByMaterials = new MaterialFaces();
		this.vertexAttribMapper = null;
	}

	/**
	 * When set, buildFaces skips faces whose remapped corners repeat a position ID.
	 */
	protected final boolean	removeDegeneratedTriangles;
	protected final boolean	remapAttribIndex;
	protected final boolean	remapAttribIndexForNormals;
	/* Attributes declaration */

	protected final LightingMode lighting;
	/**
	 * Owns the face groups set by setFaces, the position-to-corner map and the flag saying whether
	 * faces have been indexed.
	 */
	protected final MaterialFaces facesByMaterials;

	/**
	 * Created in fillGeometry on the first indexing pass when remapAttribIndex is set, and dropped
	 * again when internal memory is cleared.
	 */
	protected VertexAttribRemapper vertexAttribMapper;

	/**
	 * Builds the output VertexData for one face group. With a deduplicator it writes one output
	 * vertex per distinct entry, copying each attribute from the source array at the entry's own
	 * ID into slot vi. Without one, every face gets three unshared vertices in face order. Each
	 * skip flag suppresses one attribute array even when the source has it.
	 */
	protected static VertexData buildVertexData(VertexData vertexData, VertexDeduplicator indexedVertices,
			FaceGroup facesToIndex, boolean skipTexture, boolean skipTextureExtra, boolean skipNormal,
			boolean skipColor) {

		// Without deduplication each corner is its own vertex, so 10 faces give 30 vertices.
		int vertexCount = indexedVertices != null ? indexedVertices.vertexCount : facesToIndex.faceCount * 3;
		boolean hasTexture = vertexData.texCoords != null && !skipTexture;
		boolean hasTextureExtra = vertexData.texCoords2 != null && !skipTextureExtra;

		boolean hasNormal = vertexData.normals != null && !skipNormal;
		boolean hasColor = vertexData.colors != null && !skipColor;

		// Skin data is copied whenever the source has it; no skip flag applies to it.
		boolean skinned = vertexData.hasSkinning();

		VertexData indexedData = new VertexData();
		indexedData.positions = new Vec3Array(vertexCount);

		if (hasTexture) {
			indexedData.texCoords = new Vec2Array(vertexCount);
		}
		if (hasTextureExtra) {
			indexedData.texCoords2 = new Vec2Array(vertexCount);
		}
		if (hasNormal) {
			indexedData.normals = new Vec3Array(vertexCount);
		}
		if (hasColor) {
			indexedData.colors = new VecByteArray(4, vertexCount);
		}
		if (skinned) {
			indexedData.skin = new SkinData(vertexCount);
		}
		// Deduplicated path: entries are read in the order the deduplicator assigned them.
		if (indexedVertices != null) {
			VertexIndexed tmpVertex = new VertexIndexed();

			for (int n = 0; n < vertexCount; n++) {
				// each deduplicated entry holds the six attributes followed by its vertex index
				int n7 = n * 7;
				tmpVertex.set(indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_V],
						indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_T],
						indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_T2],
						indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_N],
						indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_C],
						indexedVertices.vertexData[n7 + VertexIndexed.ATTRIB_S]);

				// The seventh int of each entry is the index the deduplicator assigned. Entries
				// are appended in assignment order, so it equals n.
				int vi = indexedVertices.vertexData[n * 7 + 6];
				indexedData.positions.set(vertexData.positions, tmpVertex.positionID, vi);
				if (hasTexture) {
					indexedData.texCoords.set(vertexData.texCoords, tmpVertex.texCoordID, vi);
				}

				if (hasTextureExtra) {
					indexedData.texCoords2.set(vertexData.texCoords2, tmpVertex.texCoord2ID, vi);
				}

				if (hasNormal) {
					indexedData.normals.set(vertexData.normals, tmpVertex.normalID, vi);
				}
				if (hasColor) {
					indexedData.colors.set(vertexData.colors, tmpVertex.colorID, vi);
				}
				if (skinned) {
					indexedData.skin.skinVertices.set(vertexData.skin.skinVertices, tmpVertex.skinID, vi);
				}
			}

		} else {
			// Output slot counter: corner v of face f lands at f*3+v.
			int fi = 0;
			VertexIndexed vertexIndexed = new VertexIndexed();
			for (int f = 0; f < facesToIndex.faceCount; f++) {
				for (int v = 0; v < 3; v++) {
					facesToIndex.getVertex2(f, v, vertexIndexed);
					indexedData.positions.set(vertexData.positions, vertexIndexed.positionID, fi);

					if (hasTexture) {
						indexedData.texCoords.set(vertexData.texCoords, vertexIndexed.texCoordID, fi);
					}

					if (hasTextureExtra) {
						indexedData.texCoords2.set(vertexData.texCoords2, vertexIndexed.texCoord2ID, fi);
					}

					if (hasNormal) {
						indexedData.normals.set(vertexData.normals, vertexIndexed.normalID, fi);
					}

					if (hasColor) {
						indexedData.colors.set(vertexData.colors, vertexIndexed.colorID, fi);
					}

					if (skinned) {
						indexedData.skin.skinVertices.set(vertexData.skin.skinVertices, vertexIndexed.skinID, fi);
					}
					fi++;
				}
			}
		}
		return indexedData;
	}

	/**
	 * Negates stored normals that point away from an adjacent triangle. For each face, the
	 * geometric normal is the cross product of two edges taken from the first corner. A vertex is
	 * flagged when its normal has a negative dot product with the normal of at least one face
	 * using it. Each flagged normal is negated once afterwards, even if most of its faces agree
	 * with it. Position indices from the faces also serve as normal indices.
	 */
	public static final void fixNormalOrientation(Mesh mesh) {
		// prepare for temp
		int vs[] = new int[3];
		Vec3 vap = new Vec3();
		Vec3 vbp = new Vec3();
		Vec3 vcp = new Vec3();
		Vec3 faceNormal = new Vec3();
		Vec3 normalAtVertex = new Vec3();
		// get array to fix
		Array geometries = mesh.getGeometries();
		for (int g = 0; g < geometries.size(); g++) {
			GeometryData geometry = (GeometryData) geometries.get(g);
			Faces faces = geometry.getFaceData().faces;
			VertexData vertexData = geometry.getVertices();

			// One flag per normal; flags are ORed, so they only ever turn on.
			boolean[] normalOrientation = new boolean[vertexData.normals.length];
			// flag every vertex whose normal points away from one of its faces
			for (int vi = 0; vi < faces.getNumFaces(); vi++) {
				faces.get(vi, vs);
				vertexData.positions.get(vs[0], vap);
				vertexData.positions.get(vs[1], vbp);
				vertexData.positions.get(vs[2], vcp);

				// Edge vectors between corner a and corners b and c are written back into vbp and
				// vcp for the cross product below.
				vbp.subtract(vap, vbp);
				vcp.subtract(vap, vcp);

				faceNormal.cross(vbp, vcp);
				faceNormal.normalize();
				for (int n = 0; n < 3; n++) {
					int vn = vs[n];
					vertexData.normals.get(vn, normalAtVertex);
					// A single disagreeing face is enough to flag a vertex.
					normalOrientation[vn] |= normalAtVertex.dot(faceNormal) < 0.0f;
				}
			}
			// Negation runs in a second pass, so each normal is flipped at most once however many
			// faces flagged it.
			for (int n = 0; n < normalOrientation.length; n++) {
				if (normalOrientation[n]) {
					vertexData.normals.get(n, normalAtVertex);
					normalAtVertex.multiply(-1.0f);
					vertexData.normals.set(n, normalAtVertex);
				}
			}

		}
	}

	/**
	 * Builds the geometries and then releases all internal face data, so fillTargets cannot reuse
	 * the groups afterwards.
	 */
	public final void fillGeometry(Mesh mesh, VertexData vertexData) {
		fillGeometry(mesh, vertexData, true);
	}

	/**
	 * Normals are computed on the raw per-corner indices before buildFaces merges corners into
	 * vertices, because the deduplication key includes the normal ID that computeNormals writes.
	 * The index is built only once; later calls, such as those from fillTargets, reuse the
	 * existing faces and only refresh normals and attributes. Returns without adding anything when
	 * positions or face groups are missing or empty.
	 */
	public final void fillGeometry(Mesh mesh, VertexData vertexData, boolean clearInternalMemory) {
		// Normals are computed first, before the vertices are passed to the vertex deduplicator

		if (vertexData == null || vertexData.positions == null || facesByMaterials.faceGroups == null
				|| facesByMaterials.faceGroups.length == 0) {
			return;
		}

		// True only on the first call after setFaces; remapVertices sets indexBuilt afterwards.
		boolean indexNeedCommit = !facesByMaterials.indexBuilt;
		if (indexNeedCommit) {
			vertexAttribMapper = remapAttribIndex ? new VertexAttribRemapper(vertexData) : null;
		}
		// The remapper is passed only when normals should be remapped too; it then merges
		// positions with equal coordinates when gathering corners that share a vertex. Returns
		// true when new normals were written into vertexData.
		boolean normalUpdate = this.facesByMaterials.computeNormals(lighting, vertexData,
				remapAttribIndexForNormals ? vertexAttribMapper : null, clearInternalMemory);

		if (indexNeedCommit) {
			// computeNormals replaced vertexData.normals, so the remapper's normal map, built
			// while normals were absent, is rebuilt before corners are remapped.
			if (normalUpdate) {
				if (vertexAttribMapper != null) {
					vertexAttribMapper.buildNormalMap(vertexData);
				}
			}
			// Deduplicates corners into vertices and builds each group's Faces; this is the step
			// that sets indexBuilt.
			facesByMaterials.remapVertices(vertexAttribMapper, removeDegeneratedTriangles);
		}

		// Only indexing uses the remapper, and once indexBuilt is set later calls skip indexing.
		if (clearInternalMemory)
			vertexAttribMapper = null;

		// With clearInternalMemory, each group slot is nulled as its geometry is built, and the
		// whole array is dropped below.
		Array geometries = facesByMaterials.buildGeometries(vertexData, clearInternalMemory);
		for (GeometryData geometry : (Iterable<GeometryData>) geometries) {
			mesh.addGeometry(geometry);
		}
		// After clearing, the next fillGeometry returns without output until setFaces is called
		// again.
		if (clearInternalMemory) {
			facesByMaterials.clear();
		}
	}

	/**
	 * Adds morph targets to a mesh already filled from these face groups. Each entry's VertexData
	 * goes through fillGeometry into a scratch mesh built on the same kept faces. The base
	 * vertices are subtracted from the target's, and the result is added under the entry's key.
	 * Existing morph targets on the mesh are first replaced by empty sets.
	 */
	public final void fillTargets(Mesh mesh, HashMap<String, VertexData> targets) {
		Array geometries = mesh.getGeometries();

		for (int g = 0; g < geometries.size(); g++) {
			GeometryData geometry = (GeometryData) geometries.get(g);
			// Each base geometry starts with an empty MorphTargets that the loop below fills.
			geometry.getVertices().morphTargets = new MorphTargets();
		}

		for (Map.Entry<String, VertexData> e : targets.entrySet()) {

			// The scratch mesh is filled with clearInternalMemory false, so the face groups and
			// the corner map survive for the next target.
			Mesh target = new Mesh();

			// build the target geometry without freeing the internal data
			this.fillGeometry(target, e.getValue(), false);

			// Walks the base mesh's geometries and takes the scratch geometry at the same index.
			// This relies on both being built from the same face group order.
			Array targetsGeos = mesh.getGeometries();
			for (int g = 0; g < targetsGeos.size(); g++) {
				GeometryData geometry = (GeometryData) targetsGeos.get(g);
				GeometryData targetGeo = ((GeometryData) target.getGeometries().get(g));

				VertexData sourceVert = geometry.getVertices();
				VertexData targetVert = targetGeo.getVertices();
				// Texture coordinates are dropped from the target, so the stored target carries
				// none.
				targetVert.texCoords = null;
				targetVert.subtract(sourceVert);
				// Stored under the map key as the target's name.
				sourceVert.morphTargets.addTarget(e.getKey(), targetVert);
			}
		}
	}

	/**
	 * The description pushes its face groups into this builder through store, replacing any groups
	 * already set.
	 */
	public final void setFaces(FaceDescription facesIndexed) {
		facesIndexed.store(this);
	}

	public final void setFaces(FaceStorage facesIndexed) {
		facesIndexed.store(this);
	}

	/**
	 * Replaces all groups with one group. smooth gives every face smoothing mask 1, otherwise 0.
	 * The arrays hold one entry per corner, three per face.
	 */
	public final void setFaces(int[] positionIndices, int[] textureIndices, int[] colorIndices, int[] skinIndices,
			boolean smooth, int materialIndex) {
		facesByMaterials.setFaceGroup(
				new FaceGroup(positionIndices, textureIndices, colorIndices, skinIndices, smooth, materialIndex));
	}

	/**
	 * Takes one smoothing mask per face. textureIndices is read for every corner here, so it must
	 * be non-null.
	 */
	public final void setFaces(int[] positionIndices, int[] textureIndices, int[] colorIndices, int[] skinIndices,
			long[] smoothGroups, int materialIndex) {
		facesByMaterials.setFaceGroup(new FaceGroup(positionIndices, textureIndices, colorIndices, skinIndices,
				smoothGroups, materialIndex));
	}

	/**
	 * <p>
	 * Sets faces grouped by material, each entry listing the face indices of one material
	 * </p>
	 */
	public final void setFaces(int[] positionIndices, int[] textureIndices, int[] colorIndices, long[] smoothGroups,
			HashMap<Integer, int[]> faceIndices) {
		// Builds one group per map entry, keyed by its material. All groups share the flat arrays
		// and pick their faces through the entry's face index list, and map iteration order sets
		// the geometry order.
		FaceGroup[] destFaces = new FaceGroup[faceIndices.size()];
		int i = 0;
		for (Map.Entry<Integer, int[]> mf : faceIndices.entrySet()) {
			int materialIndex = mf.getKey();
			int[] faces = mf.getValue();
			destFaces[i++] = new FaceGroup(positionIndices, textureIndices, colorIndices, smoothGroups, materialIndex,
					faces);
		}
		this.facesByMaterials.setFaceGroups(destFaces);
	}

	/**
	 * Applies one angle to every current group. It must follow setFaces, and the next setFaces
	 * undoes it by creating new groups.
	 */
	public final void setSmoothAngle(float smoothAngle) {
		for (FaceGroup face : this.facesByMaterials.faceGroups) {
			face.smoothAngle = smoothAngle;
		}
	}

	/**
	 * Collects FaceIndexed objects per material ID, with optional per-material smoothing angles,
	 * until store turns them into face groups.
	 */
	public static final class FaceStorage extends SmoothGroupHelper {
		public final Array getStorage(int materialID) {
			return getStorage(materialID, 50);
		}

		/**
		 * Creates the material's list on first use with the given initial capacity; callers add
		 * faces to the returned list directly.
		 */
		public final Array getStorage(int materialID, int capacity) {
			Array storage = facesByMaterials.get(materialID);
			if (storage == null) {
				facesByMaterials.put(materialID, storage = new Array(capacity));
			}
			return storage;
		}

		/**
		 * Read by store, so it takes effect only if set before store runs.
		 */
		public final void setSmoothAngle(int materialID, float maxAngle) {
			this.smoothAngleByMaterials.put(materialID, maxAngle);
		}

		protected final HashMap<Integer, Array> facesByMaterials;
		protected final HashMap<Integer, Float> smoothAngleByMaterials;

		public FaceStorage() {
			super();
			facesByMaterials = new HashMap<Integer, Array>();
			this.smoothAngleByMaterials = new HashMap<Integer, Float>();
		}

		/**
		 * Fails if more than 64 smoothing groups were registered. It then drops materials with no
		 * faces, so no empty group reaches buildFaces, which throws on zero faces.
		 */
		protected final void store(GeometryIndexed geometryIndexed) {
			verifySmoothGroups();
			Iterator<Map.Entry<Integer, Array>> it = this.facesByMaterials.entrySet().iterator();
			// Removal goes through the iterator so the map is not modified behind its own
			// iteration.
			while (it.hasNext())
				if (it.next().getValue().isEmpty())
					it.remove();

			// Map iteration order sets group order and therefore geometry order.
			FaceGroup[] destFaces = new FaceGroup[facesByMaterials.size()];
			int i = 0;
			for (Map.Entry<Integer, Array> mf : facesByMaterials.entrySet()) {
				FaceGroup group;
				destFaces[i++] = group = new FaceGroup(mf.getValue(), mf.getKey());
				// Materials without an angle keep the group default of zero, which the angle-based
				// modes treat as smoothing with no limit.
				Float smoothAngle = smoothAngleByMaterials.get(mf.getKey());
				if (smoothAngle != null)
					group.smoothAngle = smoothAngle;
			}
			geometryIndexed.facesByMaterials.setFaceGroups(destFaces);
		}

	}

	/**
	 * Fixed-size face table filled by index: three position and texture indices per face, one
	 * smoothing mask per face, optional color indices and per-material face index lists.
	 */
	public static final class FaceDescription extends SmoothGroupHelper {
		/**
		 * Texture index arrays are allocated up front, so faces never given setFaceTexCoords keep
		 * texture index 0.
		 */
		public FaceDescription(int faceCount) {
			super();
			this.numFaces = faceCount;
			this.positions = new int[faceCount * 3];
			this.texCoords = new int[faceCount * 3];
			this.smoothGroups = new long[faceCount];
			this.facesByMaterials = new HashMap<Integer, Array>();
		}

		protected final int[] positions;
		protected final int[] texCoords;
		protected final long[] smoothGroups;
		/**
		 * Allocated on the first setFaceColor call; it stays null when no face has colors.
		 */
		protected int[] colors;

		protected final int numFaces;
		protected boolean skinned;

		protected final HashMap<Integer, Array> facesByMaterials;

		/**
		 * Gives all informations of a face
		 */
		public final void setFace(int faceIndex, int v0, int v1, int v2, long smoothGroup, int materialID) {
			positions[faceIndex * 3 + 0] = v0;
			positions[faceIndex * 3 + 1] = v1;
			positions[faceIndex * 3 + 2] = v2;
			smoothGroups[faceIndex] = smoothGroup;
			Array materialFaces = facesByMaterials.get(materialID);
			if (materialFaces == null) {
				// The initial capacity splits the face count evenly among the materials seen so
				// far. With 100 faces the first material gets 100, the second 50 and the third 33.
				facesByMaterials.put(materialID, materialFaces = new Array(numFaces / (facesByMaterials.size() + 1)));
			}
			materialFaces.add(faceIndex);
		}

		/**
		 * Color indices are per corner, three per face.
		 */
		public final void setFaceColor(int faceIndex, int v0, int v1, int v2) {
			if (colors == null)
				colors = new int[numFaces * 3];
			colors[faceIndex * 3 + 0] = v0;
			colors[faceIndex * 3 + 1] = v1;
			colors[faceIndex * 3 + 2] = v2;
		}

		public final void setFaceTexCoords(int faceIndex, int v0, int v1, int v2) {
			texCoords[faceIndex * 3 + 0] = v0;
			texCoords[faceIndex * 3 + 1] = v1;
			texCoords[faceIndex * 3 + 2] = v2;
		}

		public final void setSkinned(boolean skinned) {
			this.skinned = skinned;
		}

		/**
		 * Builds one group per material that received at least one setFace call; all groups share
		 * the same arrays.
		 */
		protected final void store(GeometryIndexed geometryIndexed) {

			verifySmoothGroups();

			FaceGroup[] destFaces = new FaceGroup[facesByMaterials.size()];

			int i = 0;
			for (Map.Entry<Integer, Array> mf : facesByMaterials.entrySet()) {
				int materialIndex = mf.getKey();
				Array faces = mf.getValue();
				// When skinned, the position indices double as skin indices.
				destFaces[i++] = new FaceGroup(positions, texCoords, colors, skinned ? positions : null, smoothGroups,
						materialIndex, faces);
			}
			geometryIndexed.facesByMaterials.setFaceGroups(destFaces);
		}

	}

	/**
	 * Gives each nonzero smoothing group number its own bit in a 64-bit mask, in order of first
	 * use. Faces can then be tested for a shared group with a bitwise AND.
	 */
	public static class SmoothGroupHelper {
		private final HashMap<Integer, Long> bitByGroup;

		public SmoothGroupHelper() {
			this.bitByGroup = new HashMap<Integer, Long>();
		}

		/**
		 * Returns the bit mask assigned to a smooth group, 0 for no group
		 */
		protected final long add(int index) {

			// Group number 0 means no smoothing and contributes no bit.
			if (index == 0)
				return 0L;

			Long bit = this.bitByGroup.get(index);
			if (bit != null)
				return bit;
			// Groups 7, 3, 7 map to bits 1, 2, 1. Java takes long shift distances modulo 64, so a
			// 65th distinct group would reuse bit 1; verifySmoothGroups rejects that case.
			bit = 1L << this.bitByGroup.size();
			bitByGroup.put(index, bit);
			return bit;
		}

		public final long addSmoothGroup(int index) {
			return add(index);
		}

		/**
		 * The bit is ORed in, so a face can belong to several groups.
		 */
		public final void addSmoothGroup(GeometryIndexed.FaceIndexed faceIndexed, int index) {
			faceIndexed.smoothGroups = faceIndexed.smoothGroups | add(index);
		}

		/**
		 * @throws RuntimeException
		 *             when more than 64 smooth groups are used
		 */
		public void verifySmoothGroups() {
			// Called by both store implementations before their face groups are built.
			if (this.bitByGroup.size() > 64)
				throw new RuntimeException("Too many smooth groups: " + this.bitByGroup.size());
		}
	}

	/*-------------------*/
	/* Vertex definition */
	/*-------------------*/

	public static final class VertexIndexed {

		/**
		 * Offsets of the six per-corner attributes inside every six-int corner record used by
		 * FaceIndexed, FaceGroup and VertexDeduplicator.
		 */
		protected static final int ATTRIB_V = 0; // Position
		protected static final int ATTRIB_T = 1; // Texture index
		protected static final int ATTRIB_T2 = 2; // Second texture index
		protected static final int ATTRIB_N = 3; // Normal index
		protected static final int ATTRIB_C = 4; // Color index
		protected static final int ATTRIB_S = 5; // Skinning index
		/**
		 * Record stride. VertexDeduplicator uses seven ints per entry to add the assigned index.
		 */
		protected static final int ATTRIB_NUM = 6; // Attribute count

		public VertexIndexed() {
			this(0, 0, 0, 0, 0, 0);
		}

		protected int positionID;

		protected int texCoordID;
		protected int texCoord2ID;
		protected int normalID;
		protected int colorID;
		protected int skinID;
		/**
		 * Set by set and returned by hashCode; the seven-argument constructor and clone copy it
		 * instead of recomputing it.
		 */
		protected int hashCode;

		public VertexIndexed(int vertexID, int textureID, int texCoord2ID, int normalID, int colorID, int skinID) {
			set(vertexID, textureID, texCoord2ID, normalID, colorID, skinID);
		}

		protected VertexIndexed(int vertexID, int textureID, int texCoord2ID, int normalID, int colorID, int skinID,
				int hashCode) {
			this.positionID = vertexID;
			this.texCoordID = textureID;
			this.texCoord2ID = texCoord2ID;
			this.normalID = normalID;
			this.colorID = colorID;
			this.skinID = skinID;
			this.hashCode = hashCode;
		}

		/**
		 * Copies the cached hash as is. VertexDeduplicator stores clones because the scratch
		 * instance passed in is overwritten for the next corner.
		 */
		@Override
		public final VertexIndexed clone() {
			return new VertexIndexed(positionID, texCoordID, texCoord2ID, normalID, colorID, skinID, hashCode);
		}

		/**
		 * Compares all six IDs but not the cached hash; equal IDs give equal hashes when both came
		 * from set.
		 */
		@Override
		public final boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || getClass() != other.getClass())
				return false;

			VertexIndexed that = (VertexIndexed) other;
			return this.positionID == that.positionID && this.texCoordID == that.texCoordID
					&& this.texCoord2ID == that.texCoord2ID && this.normalID == that.normalID
					&& this.colorID == that.colorID && this.skinID == that.skinID;
		}

		/**
		 * Matches equals only while the hash was last produced by set or copied from an instance
		 * where it was.
		 */
		@Override
		public final int hashCode() {
			return this.hashCode;
		}

		public final VertexIndexed set(int vertexIndex, int textureIndex, int texture2Index, int normalIndex,
				int colorIndex, int skinIndex) {
			this.positionID = vertexIndex;
			this.texCoordID = textureIndex;
			this.texCoord2ID = texture2Index;
			this.normalID = normalIndex;
			this.colorID = colorIndex;
			this.skinID = skinIndex;
			// Polynomial hash over the six IDs in 64 bits. For set(1,0,0,0,0,0), the start value
			// 32 followed by five multiplications by 31 gives 916132832.
			long h = (positionID + 31L);
			h = h * 31L + texCoordID;
			h = h * 31L + texCoord2ID;
			h = h * 31L + normalID;
			h = h * 31L + colorID;
			h = h * 31L + skinID;
			// Folds the high 32 bits into the low ones before truncating to int; in the example
			// above the high half is 0, so the hash stays 916132832.
			this.hashCode = (int) (h ^ (h >> 32));
			return this;
		}
	}

	/*-------------------*/
	/* Face definition */
	/*-------------------*/

	public static final class FaceIndexed {

		/**
		 * Initial smoothing masks: bit 1 for smoothed faces, 0 for none.
		 */
		public static final int DEFAULT_SMOOTH_GROUP = 1;
		public static final int NO_SMOOTH_GROUP = 0;

		/**
		 * Backing array that can be shared: this face's three corner records start at
		 * verticesIndexedOffset, six ints each, so several faces can live in one array.
		 */
		protected final int[] verticesIndexed;
		protected final int verticesIndexedOffset;
		protected long smoothGroups;

		/**
		 * Gets its own 18-int array at offset 0 with every index zero.
		 */
		public FaceIndexed(boolean smooth) {
			this(new int[VertexIndexed.ATTRIB_NUM * 3], 0, 0);
			this.smoothGroups = smooth ? DEFAULT_SMOOTH_GROUP : NO_SMOOTH_GROUP;
		}

		protected FaceIndexed(int[] vertexIndexed, int verticesIndexedOffset, long smoothGroup) {
			this.verticesIndexed = vertexIndexed;
			this.verticesIndexedOffset = verticesIndexedOffset;
			this.smoothGroups = smoothGroup;
		}

		/**
		 * Get color index
		 */
		public final int getColorID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_C);
		}

		/**
		 * Get normal index
		 */
		public final int getNormalID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_N);
		}

		/**
		 * Get position index
		 */
		public final int getPositionID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_V);
		}

		/**
		 * Get skinned index
		 */
		public final int getSkinnedID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_S);
		}

		/**
		 * Get texture index #2
		 */
		public final int getTexCoord2ID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_T2);
		}

		/**
		 * Get texture index #1
		 */
		public final int getTexCoordID(int vertexIndex) {
			return getVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_T);
		}

		/**
		 * Reads corner vertexIndex (0 to 2) into the given scratch vertex, which also recomputes
		 * its hash.
		 */
		protected final void getVertex(int vertexIndex, VertexIndexed vertexIndexed) {
			final int vertexOffset = this.verticesIndexedOffset + vertexIndex * VertexIndexed.ATTRIB_NUM;
			vertexIndexed.set(verticesIndexed[vertexOffset], verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_T],
					verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_T2],
					verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_N],
					verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_C],
					verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_S]);
		}

		/**
		 * Attribute a of corner c lives at offset + c*6 + a, so the normal of corner 2 is at
		 * offset + 15.
		 */
		protected final int getVertexAttrib(int vertexIndex, int attrIndex) {
			return verticesIndexed[this.verticesIndexedOffset + vertexIndex * VertexIndexed.ATTRIB_NUM + attrIndex];
		}

		/**
		 * Set color index
		 */
		public final void setColorID(int vertexIndex, int colorID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_C, colorID);
		}

		/**
		 * Set normal index
		 */
		public final void setNormalID(int vertexIndex, int normalID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_N, normalID);
		}

		/**
		 * Set position index
		 */
		public final void setPositionID(int vertexIndex, int positionID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_V, positionID);
		}

		/**
		 * Set skinned index
		 */
		public final void setSkinnedID(int vertexIndex, int skinID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_S, skinID);
		}

		/**
		 * Set smooth groups
		 */
		public final void setSmoothGroups(long smoothGroups) {
			this.smoothGroups = smoothGroups;
		}

		/**
		 * Set texture index #2
		 */
		public final void setTexCoord2ID(int vertexIndex, int texture2ID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_T2, texture2ID);
		}

		/**
		 * Set texture index #1
		 */
		public final void setTexCoordID(int vertexIndex, int textureID) {
			setVertexAttrib(vertexIndex, VertexIndexed.ATTRIB_T, textureID);
		}

		/**
		 * Writes all six IDs of a corner; the hash cached in vertexIndexed is not stored.
		 */
		public final void setVertex(int vertexIndex, VertexIndexed vertexIndexed) {
			final int vertexOffset = this.verticesIndexedOffset + vertexIndex * VertexIndexed.ATTRIB_NUM;
			verticesIndexed[vertexOffset] = vertexIndexed.positionID;
			verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_T] = vertexIndexed.texCoordID;
			verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_T2] = vertexIndexed.texCoord2ID;
			verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_N] = vertexIndexed.normalID;
			verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_C] = vertexIndexed.colorID;
			verticesIndexed[vertexOffset + VertexIndexed.ATTRIB_S] = vertexIndexed.skinID;
		}

		protected final void setVertexAttrib(int vertexIndex, int attrIndex, int newIndex) {
			verticesIndexed[this.verticesIndexedOffset + vertexIndex * VertexIndexed.ATTRIB_NUM + attrIndex] = newIndex;
		}
	}

	/************************/
	/* Vertex Builder utils */
	/************************/

	static final class FaceGroup {

		/**
		 * One material's faces flattened into cornerData. During normal computation the group also
		 * holds face and corner normals; after buildFaces it holds the deduplicator and Faces.
		 */
		public final int materialId;
		public final int faceCount;

		/**
		 * Built by buildFaces and read by buildVertices. Its hash map is dropped after indexing,
		 * but the entry table stays.
		 */
		private VertexDeduplicator vertexMap;
		protected Faces faces;

		/**
		 * Three normals per face at faceIndex*3+corner. initCornerNormals allocates them, and they
		 * are released once stored.
		 */
		Vec3Array cornerNormals;
		protected Vec3Array faceNormals;
		/**
		 * The record for corner c of face f starts at (f*3+c)*6.
		 */
		private final int cornerData[]; // data values are stored following the vertexIndexed attribute order

		/**
		 * One smoothing group bit mask per face. In the group modes, two faces smooth across a
		 * shared position only if their masks share a bit.
		 */
		final long[] smoothGroupMasks;
		/**
		 * Per-group limit for angle-based smoothing; zero or less removes the limit.
		 */
		protected float smoothAngle;
		/**
		 * Decide which attribute arrays buildVertices copies: hasTexCoords for texture,
		 * hasTexCoords2 for second texture, hasColors for normals and hasSkin for colors,
		 * following the order of the skip arguments of buildVertexData.
		 */
		private boolean hasTexCoords, hasTexCoords2, hasColors, hasSkin;

		/**
		 * Copies each FaceIndexed's three corner records into cornerData and counts, per
		 * attribute, the corners with a negative index. A flag is set only when no corner has a
		 * negative index for it.
		 */
		FaceGroup(Array facesIndexed, int materialIndex) {
			this.materialId = materialIndex;
			this.faceCount = facesIndexed.size();
			this.cornerData = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroupMasks = new long[this.faceCount];

			int vnt = 0, vnt2 = 0, vnn = 0, vnc = 0;
			for (int fi = 0; fi < this.faceCount; fi++) {

				FaceIndexed faceIndexed = (FaceIndexed) facesIndexed.get(fi);
				for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
					final int srcIndex = faceIndexed.verticesIndexedOffset + cornerIndex * VertexIndexed.ATTRIB_NUM,
							_v = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_V],
							_t = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_T],
							_t2 = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_T2],
							_n = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_N],
							_c = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_C],
							_s = faceIndexed.verticesIndexed[srcIndex + VertexIndexed.ATTRIB_S];

					final int destIndex = (fi * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM;
					cornerData[destIndex + VertexIndexed.ATTRIB_V] = _v;
					cornerData[destIndex + VertexIndexed.ATTRIB_T] = _t;
					cornerData[destIndex + VertexIndexed.ATTRIB_T2] = _t2;
					cornerData[destIndex + VertexIndexed.ATTRIB_N] = _n;
					cornerData[destIndex + VertexIndexed.ATTRIB_C] = _c;
					cornerData[destIndex + VertexIndexed.ATTRIB_S] = _s;

					if (_t < 0)
						vnt++;
					if (_t2 < 0)
						vnt2++;
					if (_n < 0)
						vnn++;
					if (_c < 0)
						vnc++;
				}
				smoothGroupMasks[fi] = faceIndexed.smoothGroups;

			}
			// The normal count sets hasColors and the color count sets hasSkin, matching how
			// buildVertices reads those flags. If one corner out of 300 has texture index -1,
			// hasTexCoords is false and no texture coordinates are copied.
			hasTexCoords = vnt == 0;
			hasTexCoords2 = vnt2 == 0;
			hasColors = vnn == 0;
			hasSkin = vnc == 0;

		}

		/**
		 * <p>
		 * Builds the group from flat per-corner index arrays, with a single smooth flag
		 * </p>
		 */
		FaceGroup(int[] positionIndices, int[] textureIndices, int[] colorIndices, int[] skinIndices, boolean smooth,
				int materialIndex) {
			this.materialId = materialIndex;
			// Face count is the number of indices divided by three; leftover indices that do not
			// make a whole face are ignored.
			this.faceCount = positionIndices.length / 3;
			this.hasTexCoords = textureIndices != null;

			this.hasColors = colorIndices != null;

			boolean skinned = skinIndices != null;
			this.cornerData = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroupMasks = new long[this.faceCount];

			int i = 0;

			for (int fi = 0; fi < this.faceCount; fi++) {
				for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
					final int destIndex = (fi * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM;
					cornerData[destIndex + VertexIndexed.ATTRIB_V] = positionIndices[i];
					cornerData[destIndex + VertexIndexed.ATTRIB_T] = this.hasTexCoords ? textureIndices[i] : 0;
					// colorIndices fill the normal slot, which is the slot that hasColors controls
					// when buildVertices copies attributes.
					cornerData[destIndex + VertexIndexed.ATTRIB_N] = this.hasColors ? colorIndices[i] : 0;
					cornerData[destIndex + VertexIndexed.ATTRIB_S] = skinned ? skinIndices[i] : 0;
					i++;
				}
				// Faces not marked smooth keep mask 0, so no smoothing applies to them.
				if (smooth)
					smoothGroupMasks[fi] = 1L;
			}
		}

		FaceGroup(int[] positionIndices, int[] textureIndices, int[] colorIndices, int[] skinIndices,
				long[] smoothMasks, int materialIndex) {
			this.materialId = materialIndex;
			this.faceCount = positionIndices.length / 3;
			// The texture flag is set unconditionally, and textureIndices is read for every
			// corner.
			this.hasTexCoords = true;
			this.hasColors = colorIndices != null;
			this.cornerData = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroupMasks = new long[this.faceCount];

			int i = 0;

			for (int fi = 0; fi < this.faceCount; fi++) {
				for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
					final int destIndex = (fi * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM;
					cornerData[destIndex + VertexIndexed.ATTRIB_V] = positionIndices[i];
					cornerData[destIndex + VertexIndexed.ATTRIB_T] = textureIndices[i];
					cornerData[destIndex + VertexIndexed.ATTRIB_N] = this.hasColors ? colorIndices[i] : 0;
					cornerData[destIndex + VertexIndexed.ATTRIB_S] = skinIndices != null ? skinIndices[i] : 0;
					i++;
				}
				smoothGroupMasks[fi] = smoothMasks[fi];
			}
		}

		/**
		 * Constructor for a subset of faces given by face index, with optional smooth groups
		 */
		FaceGroup(int[] positionIndices, int[] textureIndices, int[] colorIndices, int[] skinIndices,
				long[] smoothGroups, int materialIndex, Array faceIndices) {
			// Picks faces by their index in the shared flat arrays: face gfi reads corners gfi*3
			// to gfi*3+2.
			this.materialId = materialIndex;
			this.faceCount = faceIndices.size();
			this.hasTexCoords = true;
			this.hasColors = false;
			// The presence of colorIndices sets hasSkin, which buildVertices uses for the color
			// array; the color indices go to the color slot.
			this.hasSkin = colorIndices != null;
			this.cornerData = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroupMasks = new long[this.faceCount];
			boolean skinned = skinIndices != null;
			boolean useSmoothGroup = smoothGroups != null;

			for (int fi = 0; fi < this.faceCount; fi++) {
				int gfi = (Integer) faceIndices.get(fi);
				for (int vi = 0; vi < 3; vi++) {
					int si = gfi * 3 + vi, di = (fi * 3 + vi) * VertexIndexed.ATTRIB_NUM;
					cornerData[di + VertexIndexed.ATTRIB_V] = positionIndices[si];
					cornerData[di + VertexIndexed.ATTRIB_T] = textureIndices[si];
					cornerData[di + VertexIndexed.ATTRIB_N] = this.hasColors ? ((int[]) null)[si] : 0;
					cornerData[di + VertexIndexed.ATTRIB_C] = this.hasSkin ? colorIndices[si] : 0;
					cornerData[di + VertexIndexed.ATTRIB_S] = skinned ? skinIndices[si] : 0;
				}
				if (useSmoothGroup)
					smoothGroupMasks[fi] = smoothGroups[gfi];
			}
			// Without per-face groups every face gets mask 1, so all faces smooth together.
			if (!useSmoothGroup)
				Arrays.fill(smoothGroupMasks, 1L);
		}

		/**
		 * Constructor for a subset of faces given by face index, with optional smooth groups
		 */
		FaceGroup(int[] positionIndices, int[] textureIndices, int[] colorIndices, long[] smoothGroups,
				int materialIndex, int[] faceIndices) {
			// Same subset scheme with a plain index array. Color indices land in the normal slot
			// controlled by hasColors, and the skin and second texture slots stay 0.
			this.materialId = materialIndex;
			this.faceCount = faceIndices.length;
			this.hasTexCoords = true;
			this.hasColors = colorIndices != null;
			this.cornerData = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
			this.smoothGroupMasks = new long[this.faceCount];
			boolean useSmoothGroup = smoothGroups != null;
			for (int fi = 0; fi < this.faceCount; fi++) {
				int gfi = faceIndices[fi];
				for (int vi = 0; vi < 3; vi++) {
					int si = gfi * 3 + vi, di = (fi * 3 + vi) * VertexIndexed.ATTRIB_NUM;
					cornerData[di + VertexIndexed.ATTRIB_V] = positionIndices[si];
					cornerData[di + VertexIndexed.ATTRIB_T] = textureIndices[si];
					cornerData[di + VertexIndexed.ATTRIB_N] = this.hasColors ? colorIndices[si] : 0;
				}
				if (useSmoothGroup)
					smoothGroupMasks[fi] = smoothGroups[gfi];
			}

			if (!useSmoothGroup)
				Arrays.fill(smoothGroupMasks, 1L);

		}

		/**
		 * Get Position ID of a face corner (cornerIndex between 0 and 2)
		 */
		protected final int getPositionID2(int faceIndex, int cornerIndex) {
			// The position slot is at offset 0 of the corner record.
			return cornerData[(faceIndex * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM];
		}

		/**
		 * Accumulate face normal data
		 */
		protected final int accumulateNormals(HashVec3 distinctNormMap) {
			// Replaces each corner's normal ID with the index HashVec3 returns for the face's
			// normal, so equal face normals across all groups share an entry. The largest index
			// seen is returned and used by the caller to size the normal array. Setting hasColors
			// makes buildVertices copy normals, and the face normals are released.
			Vec3 faceNorm = new Vec3();
			int largest = 0;
			for (int fi = 0; fi < faceCount; fi++) {
				faceNormals.get(fi, faceNorm);
				final int nc = distinctNormMap.add(faceNorm);
				largest = MathFunc.max(largest, nc);
				for (int i = 0; i < 3; i++) {
					setNormalID2(fi, i, nc);
				}
			}
			this.hasColors = true;
			this.faceNormals = null;
			return largest;
		}

		/**
		 * Build Vertex data based on declared usage
		 */
		protected final VertexData buildVertices(VertexData sourceVertex) {
			// The deduplicated path needs buildFaces to have run first; with vertexMap null, each
			// corner becomes its own vertex.
			return buildVertexData(sourceVertex, vertexMap, this, !hasTexCoords, !hasTexCoords2, !hasColors, !hasSkin);
		}

		/**
		 * init normal and create arrays
		 */
		protected final void initCornerNormals() {
			// Seeds each corner with its face's normal. Smoothing adds neighbours on top, and a
			// corner with no smoothing partner keeps the flat normal.
			Vec3 faceNorm = new Vec3();
			cornerNormals = new Vec3Array(faceCount * 3);
			for (int fi = 0, di = 0; fi < faceCount; fi++) {
				faceNormals.get(fi, faceNorm);
				for (int i = 0; i < 3; i++, di++) {
					cornerNormals.set(di, faceNorm);
				}
			}
		}

		/**
		 * Normalize specific Corner normal
		 */
		protected final void normalizeCornerNormal(int faceIndex, int vertexIndex) {
			// Normalizes in place; callers do this only after all contributions to that corner
			// have been added.
			cornerNormals.normalize(faceIndex * 3 + vertexIndex);
		}

		final int getNormalID2(int faceIndex, int cornerIndex) {
			return cornerData[(faceIndex * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_N];
		}

		/**
		 * Set Normal ID
		 */
		final void setNormalID2(int faceIndex, int cornerIndex, int normalIndex) {
			cornerData[(faceIndex * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_N] = normalIndex;
		}

		// *************************** CALCULS **********************************/
		protected final void addCornerNormal(int faceIndex, int vertexIndex, Vec3 normalValue) {
			cornerNormals.add(faceIndex * 3 + vertexIndex, normalValue);
		}

		/**
		 * Loads a corner record into the scratch vertex, recomputing its hash.
		 */
		protected final void getVertex2(int faceIndex, int cornerIndex, VertexIndexed vertexIndexed) {
			final int index = (faceIndex * 3 + cornerIndex) * VertexIndexed.ATTRIB_NUM;
			vertexIndexed.set(cornerData[index], cornerData[index + VertexIndexed.ATTRIB_T],
					cornerData[index + VertexIndexed.ATTRIB_T2], cornerData[index + VertexIndexed.ATTRIB_N],
					cornerData[index + VertexIndexed.ATTRIB_C], cornerData[index + VertexIndexed.ATTRIB_S]);
		}

		/**
		 * Computed only when no face normals are held, so an existing array is reused. They are
		 * released once normals are stored.
		 */
		protected final void computeFaceNormals(Vec3Array posArray) {
			if (faceNormals == null) {
				Vec3 v0 = new Vec3(), v1 = new Vec3(), v2 = new Vec3(), faceNorm = new Vec3();
				this.faceNormals = new Vec3Array(faceCount);
				for (int fi = 0; fi < faceCount; fi++) {
					posArray.get(getPositionID2(fi, 0), v0);
					posArray.get(getPositionID2(fi, 1), v1);
					posArray.get(getPositionID2(fi, 2), v2);

					// Two edges from corner 0 are written back into v1 and v2 and crossed, so the
					// corner order sets the direction of the normal.
					v1.subtract(v0, v1);
					v2.subtract(v0, v2);
					faceNorm.cross(v1, v2);
					faceNorm.normalize();
					faceNormals.set(fi, faceNorm);
				}
			}
		}

		/**
		 * Turns corners into indexed triangles. Each corner is optionally remapped; the remapped
		 * record is the deduplication key, while the original record is what gets stored, so
		 * corners whose attribute values match share one vertex. With ignoreDegenerated, faces
		 * whose remapped corners repeat a position ID are dropped and Faces is trimmed to the kept
		 * count. Throws if no face remains.
		 */
		protected final void buildFaces(VertexAttribRemapper vertexAttribMapper, boolean ignoreDegenerated) {

			vertexMap = new VertexDeduplicator(this.faceCount * 3);
			Faces faces = new Faces(this.faceCount);
			int[] f = new int[3];
			if (ignoreDegenerated) {
				VertexIndexed[] vis = new VertexIndexed[3], vis2;
				for (int i = 0; i < 3; i++)
					vis[i] = new VertexIndexed();
				// Without a remapper both arrays are the same objects, so the key and the stored
				// record are identical.
				if (vertexAttribMapper != null) {
					vis2 = new VertexIndexed[3];
					for (int i = 0; i < 3; i++)
						vis2[i] = new VertexIndexed();
				} else
					vis2 = vis;
				int ri = 0;
				for (int fi = 0; fi < this.faceCount; fi++) {

					for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
						getVertex2(fi, cornerIndex, vis[cornerIndex]);
						if (vertexAttribMapper != null) {
							vertexAttribMapper.remapVertex(vis[cornerIndex], vis2[cornerIndex]);
						}
					}

					boolean degen = false;

					// Checks the pairs (0,1), (0,2) and (1,2); positions 4, 9, 4 make the face
					// degenerate.
					for (int i = 0; i < 3 && !degen; i++) {
						VertexIndexed vi = vis2[i];
						for (int j = i + 1; j < 3 && !degen; j++) {
							if (vi.positionID == vis2[j].positionID)
								degen = true;
						}
					}

					if (degen) {
						continue;
					}

					for (int i = 0; i < 3; i++) {
						// Vertices are added only for kept faces, so dropped faces leave no unused
						// vertices behind.
						f[i] = vertexMap.getOrAddVertex(vis[i], vis2[i]);
					}
					faces.set(ri++, f);
				}
				// Faces was sized for all faces, and the trailing unused slots are cut off. For
				// 100 faces with 3 dropped, it logs 3 and keeps 97.
				if (ignoreDegenerated && ri != this.faceCount) {
					Log.printf("Found %d degenerated triangles\n", this.faceCount - ri);
					faces = faces.subRegion(0, ri);
				}
			} else {
				VertexIndexed vr = new VertexIndexed(), vr2;
				if (vertexAttribMapper != null) {
					vr2 = new VertexIndexed();
				} else
					vr2 = vr;
				for (int fi = 0, ri = 0; fi < this.faceCount; fi++, ri++) {

					for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
						getVertex2(fi, cornerIndex, vr);

						if (vertexAttribMapper != null) {
							vertexAttribMapper.remapVertex(vr, vr2);
						}
						f[cornerIndex] = vertexMap.getOrAddVertex(vr, vr2);
					}

					faces.set(ri, f);
				}
			}
			// Only the lookup map is released; buildVertexData still reads vertexData and
			// vertexCount.
			vertexMap.indexByVertex = null; // free memory

			// Also reached when every face was degenerate.
			if (faces.getNumFaces() == 0)
				throw new RuntimeException("No face #1234");

			this.faces = faces;
		}

		/**
		 * Like accumulateNormals but per corner: each smoothed corner normal gets a deduplicated
		 * index, written as that corner's normal ID, and the largest index is returned.
		 */
		protected final int accumulateCornerNormals(HashVec3 distinctNormMapping) {
			this.faceNormals = null;
			Vec3 vn = new Vec3();
			int largest = 0;
			for (int fi = 0, ni = 0; fi < faceCount; fi++) {
				for (int i = 0; i < 3; i++, ni++) {
					cornerNormals.get(ni, vn);
					final int nc = distinctNormMapping.add(vn);
					largest = MathFunc.max(largest, nc);
					setNormalID2(fi, i, nc);
				}
			}
			this.hasColors = true;
			this.cornerNormals = null;
			return largest;
		}

		/**
		 * Used when faces are already indexed. It writes each face normal only at the normal ID of
		 * corner 0 and leaves the other corners' IDs as they are.
		 */
		protected final void storeFaceNormals(Vec3Array normals) {
			Vec3 faceNorm = new Vec3();
			for (int fi = 0; fi < faceCount; fi++) {
				faceNormals.get(fi, faceNorm);
				normals.set(getNormalID2(fi, 0), faceNorm);
			}
			this.hasColors = true;
			this.faceNormals = null;
		}

		/**
		 * Used when faces are already indexed. It overwrites normals at each corner's existing
		 * normal ID, so corners sharing an ID leave the last value written.
		 */
		protected final void storeCornerNormals(Vec3Array normals) {
			this.faceNormals = null;
			Vec3 vn = new Vec3();
			for (int fi = 0, ni = 0; fi < faceCount; fi++) {
				for (int i = 0; i < 3; i++, ni++) {
					cornerNormals.get(ni, vn);
					normals.set(getNormalID2(fi, i), vn);
				}
			}
			this.hasColors = true;
			cornerNormals = null;
		}

	}

	/**
	 * For each attribute array, maps every index to a dense ID numbered by first appearance of its
	 * value, so corners referring to equal values through different indices deduplicate to one
	 * vertex. A map is kept only when some value repeats; otherwise it stays null and indices pass
	 * through. Skin indices are never remapped.
	 */
	static final class VertexAttribRemapper {
		/*
		 * Constructors
		 */
		public VertexAttribRemapper(VertexData vertexData) {
			buildPositionMap(vertexData);
			buildTexCoordMap(vertexData);
			buildTexCoord2Map(vertexData);
			buildNormalMap(vertexData);
			buildColorMap(vertexData);
		}

		/**
		 * Negative indices and null maps pass through unchanged.
		 */
		static int remapIndex(int index, IndexMap indexMap) {
			if (indexMap == null || index < 0)
				return index;
			return indexMap.indices[index];
		}

		/**
		 * Package-visible so computeNormals can group corners by position value.
		 */
		IndexMap positionMap;
		private IndexMap texCoordMap;
		private IndexMap texCoord2Map;
		private IndexMap normalMap;
		private IndexMap colorMap;

		/*
		 * Methods
		 */

		private void buildPositionMap(VertexData vertexData) {
			if (vertexData.positions != null) {
				int count = vertexData.positions.length;
				IndexMap indexMap = new IndexMap(count);
				for (int i = 0; i < count; i++) {
					Vec3 position = new Vec3();
					vertexData.positions.get(i, position);
					indexMap.getOrAddIndex(position);
				}
				// When every value is distinct the map would be the identity, so none is kept.
				if (indexMap.uniqueCount == count) {
					positionMap = null;
				} else {
					indexMap.release();
					positionMap = indexMap;
				}
			} else {
				positionMap = null;
			}
		}

		private void buildTexCoordMap(VertexData vertexData) {
			if (vertexData.texCoords != null) {
				int count = vertexData.texCoords.length;
				IndexMap indexMap = new IndexMap(count);
				for (int i = 0; i < count; i++) {
					Vec2 texCoord = new Vec2();
					vertexData.texCoords.get(i, texCoord);
					indexMap.getOrAddIndex(texCoord);
				}
				if (indexMap.uniqueCount == count) {
					texCoordMap = null;
				} else {
					indexMap.release();
					texCoordMap = indexMap;
				}
			} else {
				texCoordMap = null;
			}
		}

		private void buildTexCoord2Map(VertexData vertexData) {
			if (vertexData.texCoords2 != null) {
				int count = vertexData.texCoords2.length;
				IndexMap indexMap = new IndexMap(count);
				for (int i = 0; i < count; i++) {
					Vec2 texCoord2 = new Vec2();
					vertexData.texCoords2.get(i, texCoord2);
					indexMap.getOrAddIndex(texCoord2);
				}
				if (indexMap.uniqueCount == count) {
					texCoord2Map = null;
				} else {
					indexMap.release();
					texCoord2Map = indexMap;
				}
			} else {
				texCoord2Map = null;
			}
		}

		private void buildColorMap(VertexData vertexData) {
			if (vertexData.colors != null) {
				int count = vertexData.colors.length;
				IndexMap indexMap = new IndexMap(count);
				// Bytes are widened to unsigned ints in a Vec4i key so equal colors compare equal
				// in the hash map; a raw Java array would hash by identity.
				byte[] color = new byte[4];
				for (int i = 0; i < count; i++) {
					vertexData.colors.get(i, color);
					Vec4i intColor = new Vec4i();
					intColor.set(color[0] & 0xFF, color[1] & 0xFF, color[2] & 0xFF, color[3] & 0xFF);
					indexMap.getOrAddIndex(intColor);
				}
				if (indexMap.uniqueCount == count) {
					colorMap = null;
				} else {
					indexMap.release();
					colorMap = indexMap;
				}
			} else {
				colorMap = null;
			}
		}

		/**
		 * fillGeometry calls this again after normals are generated, replacing the map built while
		 * normals were absent.
		 */
		protected final void buildNormalMap(VertexData vertexData) {
			if (vertexData.normals != null) {
				int count = vertexData.normals.length;
				IndexMap indexMap = new IndexMap(count);
				for (int i = 0; i < count; i++) {
					Vec3 normal = new Vec3();
					vertexData.normals.get(i, normal);
					indexMap.getOrAddIndex(normal);
				}
				if (indexMap.uniqueCount == count) {
					normalMap = null;
				} else {
					indexMap.release();
					normalMap = indexMap;
				}
			} else {
				normalMap = null;
			}
		}

		/**
		 * The skin ID is copied unchanged.
		 */
		protected final void remapVertex(VertexIndexed vertex, VertexIndexed destVertex) {
			destVertex.set(remapIndex(vertex.positionID, positionMap), remapIndex(vertex.texCoordID, texCoordMap),
					remapIndex(vertex.texCoord2ID, texCoord2Map), remapIndex(vertex.normalID, normalMap),
					remapIndex(vertex.colorID, colorMap), vertex.skinID);
		}
	}

	/**
	 * Holds all face groups of the geometry and runs the steps that span groups: normal
	 * generation, indexing and geometry building.
	 */
	static final class MaterialFaces {

		protected FaceGroup[] faceGroups = null;

		private int faceGroupCount = 0;
		/**
		 * Largest normal ID seen, used to size normal arrays once faces are indexed.
		 */
		private int maxVertexIndex;
		/**
		 * Maps a position ID to the list of corners sharing it. It is built once and kept until
		 * computeNormals runs with freeMemory.
		 */
		private VertexFaceMap vertexFaces;
		/**
		 * Set by remapVertices. Once true, normals are written into the existing normal IDs
		 * instead of getting new ones.
		 */
		boolean indexBuilt;

		public MaterialFaces() {
			super();
		}

		/**
		 * Scans every corner's normal ID and raises maxVertexIndex to the largest; it never lowers
		 * it.
		 */
		private void computeMaxIndex() {
			int maxCornerIndex = 0, max;
			for (FaceGroup faceGroup : this.faceGroups) {
				max = 0;
				for (int i = 0; i < faceGroup.faceCount; i++) {
					for (int j = 0; j < 3; j++) {
						int id = faceGroup.getNormalID2(i, j);
						max = MathFunc.max(max, id);
						faceGroup.setNormalID2(i, j, id);
					}
				}
				maxCornerIndex = MathFunc.max(maxCornerIndex, max);
			}
			this.maxVertexIndex = MathFunc.max(this.maxVertexIndex, maxCornerIndex);
		}

		/**
		 * Produces one GeometryData per group in array order, each built from the group's Faces
		 * and its own copied vertex data.
		 */
		public final Array buildGeometries(VertexData vertexData, boolean freeMemory) {
			Array geometryData = new Array();
			for (int sgi = 0; sgi < this.faceGroups.length; sgi++) {
				FaceGroup facesIndexed = this.faceGroups[sgi];
				// Nulling the slot inside the loop lets each group be released once its geometry
				// is built.
				if (freeMemory)
					this.faceGroups[sgi] = null;

				VertexData indexedVertexData = facesIndexed.buildVertices(vertexData);
				geometryData.add(new GeometryData(new FaceData(facesIndexed.faces, indexedVertexData),
						facesIndexed.materialId));
			}

			return geometryData;
		}

		public final void clear() {
			faceGroups = null;
		}

		/**
		 * A single group; faceGroupCount feeds the HashVec3 capacity hints.
		 */
		public final void setFaceGroup(FaceGroup faceGroup) {
			faceGroups = new FaceGroup[1];
			faceGroups[0] = faceGroup;
			faceGroupCount = this.faceGroups.length;
		}

		/**
		 * Must run after computeNormals has written the normal IDs, because those IDs are part of
		 * each deduplication key.
		 */
		public final void remapVertices(VertexAttribRemapper vertexAttribMapper, boolean ignoreDegenerated) {
			for (FaceGroup gi : this.faceGroups) {
				gi.buildFaces(vertexAttribMapper, ignoreDegenerated);
			}
			indexBuilt = true;
		}

		public final void setFaceGroups(FaceGroup[] faceGroups) {
			this.faceGroups = faceGroups;
			faceGroupCount = this.faceGroups.length;
		}

		/**
		 * Generates normals only when lighting is not None, positions exist and vertexData has no
		 * normals. Face normals come first. The smoothing modes then group corners by (optionally
		 * remapped) position and combine neighbouring face normals per corner. Results are stored
		 * under fresh deduplicated normal IDs before indexing, or into the existing IDs after it.
		 */
		public final boolean computeNormals(LightingMode lighting, VertexData vertexData,
				VertexAttribRemapper vertexAttribMapper, boolean freeMemory) {

			// False means vertexData.normals is left unchanged.
			if (lighting == LightingMode.None || vertexData.positions == null)
				return false;

			// Normals that came with the file are kept as they are.
			if (vertexData.normals != null)
				return false;

			Vec3Array positions = vertexData.positions;

			for (FaceGroup faceIndexed : this.faceGroups) {
				faceIndexed.computeFaceNormals(positions);
			}
			switch (lighting) {
			case PerVertex:
			case SmoothGroup:
			case SmoothAngle:
			case SmoothGroupAndAngle:
				// Built once; later calls with freeMemory false, as from fillTargets, reuse it.
				if (vertexFaces == null) {
					vertexFaces = new VertexFaceMap();

					for (int fgi = 0; fgi < this.faceGroups.length; fgi++) {
						FaceGroup facesIndexed = this.faceGroups[fgi];
						for (int fi = 0; fi < facesIndexed.faceCount; fi++) {

							for (int vi = 0; vi < 3; vi++) {
								int pid = facesIndexed.getPositionID2(fi, vi);
								if (vertexAttribMapper != null) {
									// Positions with equal coordinates share one key, so faces
									// that store separate copies of a position still smooth
									// together.
									pid = VertexAttribRemapper.remapIndex(pid, vertexAttribMapper.positionMap);
								}
								FaceCorner corner = new FaceCorner(fgi, fi, vi);
								Array corners = vertexFaces.faceCornersByIndex.get(pid);
								if (corners == null) {
									corners = new Array(5);
									vertexFaces.faceCornersByIndex.put(pid, corners);
								}
								corners.add(corner);
							}
						}
					}

					// positions used by a single corner need no smoothing
					Iterator<Array> vit = vertexFaces.iterator();
					// A position used by a single corner has no partner to smooth with, so that
					// corner keeps its face normal from initCornerNormals.
					while (vit.hasNext()) {

						Array v = vit.next();
						if (v.size() <= 1)
							vit.remove();
					}
				}
				break;
			default:
				break;
			}

			switch (lighting) {
			case PerFace: {
				// After indexing, the normal IDs are already fixed by the first pass, so each
				// face's normal is written to its existing ID.
				if (indexBuilt) {
					if (this.maxVertexIndex == 0) {
						computeMaxIndex();
					}
					Vec3Array normalsArray = new Vec3Array(maxVertexIndex + 1);
					for (FaceGroup faceIndexed : this.faceGroups) {
						faceIndexed.storeFaceNormals(normalsArray);
					}
					vertexData.normals = normalsArray;
				} else {
					// Before indexing, identical face normals collapse into one entry through
					// HashVec3.
					HashVec3 distinctNormMapping = new HashVec3(faceGroupCount);
					int largest = 0;
					for (FaceGroup indexedFaceGroup : this.faceGroups) {
						largest = MathFunc.max(largest, indexedFaceGroup.accumulateNormals(distinctNormMapping));
					}
					this.maxVertexIndex = MathFunc.max(this.maxVertexIndex, largest);
					vertexData.normals = distinctNormMapping.get();
				}
				return true;
			}

			// Every corner at a shared position gets the same normal: the normalized sum of the
			// face normals of all corners there. Faces with normals (0,0,1) and (1,0,0) give about
			// (0.707, 0, 0.707) at both corners.
			case PerVertex: {
				Vec3 vn = new Vec3();
				Vec3 sumn = new Vec3();
				// init corner normals
				for (FaceGroup facesIndexed : this.faceGroups) {
					facesIndexed.initCornerNormals();
				}

				for (Array vertexFace : vertexFaces) {
					sumn.setZero();
					int vertexFaceCount = vertexFace.size();
					for (int i = 0; i < vertexFaceCount; i++) {
						FaceCorner fvi = (FaceCorner) vertexFace.get(i);
						FaceGroup fg = this.faceGroups[fvi.groupIndex];
						fg.faceNormals.get(fvi.faceIndex, vn);
						sumn.add(vn);
					}
					sumn.normalize();
					for (int i = 0; i < vertexFaceCount; i++) {
						FaceCorner fvi = (FaceCorner) vertexFace.get(i);
						FaceGroup fg = this.faceGroups[fvi.groupIndex];

						fg.cornerNormals.set(fvi.cornerIndex + fvi.faceIndex * 3, sumn);
					}
				}
				break;
			}

			// For each pair of corners at one position whose faces share a smoothing bit, each
			// corner adds the other's face normal. Masks 0b01 and 0b10 do not smooth; 0b11 and
			// 0b10 do.
			case SmoothGroup: {
				Vec3 v1 = new Vec3();
				Vec3 v2 = new Vec3();
				// init corner normals
				for (FaceGroup facesIndexed : this.faceGroups) {
					facesIndexed.initCornerNormals();
				}

				for (Array vertexFace : vertexFaces) {
					int _nelemsVertexFace = vertexFace.size();
					for (int i = 0; i < _nelemsVertexFace; i++) {
						FaceCorner fvi = (FaceCorner) vertexFace.get(i);

						FaceGroup fgi = this.faceGroups[fvi.groupIndex];
						fgi.faceNormals.get(fvi.faceIndex, v1);

						for (int j = i + 1; j < _nelemsVertexFace; j++) {

							FaceCorner fvj = (FaceCorner) vertexFace.get(j);
							FaceGroup fgj = this.faceGroups[fvj.groupIndex];
							if ((fgi.smoothGroupMasks[fvi.faceIndex] & fgj.smoothGroupMasks[fvj.faceIndex]) != 0L) {
								fgj.faceNormals.get(fvj.faceIndex, v2);
								fgi.addCornerNormal(fvi.faceIndex, fvi.cornerIndex, v2);

								fgj.addCornerNormal(fvj.faceIndex, fvj.cornerIndex, v1);
							}
						}

						// A corner is normalized when the outer loop reaches it. Pairs with
						// earlier corners were added in their iterations and pairs with later ones
						// in this one, so all contributions are in.
						fgi.normalizeCornerNormal(fvi.faceIndex, fvi.cornerIndex);
					}

				}
				break;
			}

			// Same pairwise scheme, but a pair smooths when the angle between the face normals is
			// below the mean of both groups' smoothAngle; angles 30 and 50 give a limit of 40.
			case SmoothAngle: {

				Vec3 v1 = new Vec3();
				Vec3 v2 = new Vec3();
				Vec3 vCornerPlaneOrigin = new Vec3();
				Plane dstPlane = new Plane();

				// init corner normals
				for (FaceGroup facesIndexed : this.faceGroups) {
					facesIndexed.initCornerNormals();
				}

				for (Array vertexFace : vertexFaces) {
					int _nelemsVertexFace = vertexFace.size();
					for (int i = 0; i < _nelemsVertexFace; i++) {
						FaceCorner fvi = (FaceCorner) vertexFace.get(i);

						FaceGroup fgi = this.faceGroups[fvi.groupIndex];
						fgi.faceNormals.get(fvi.faceIndex, v1);
						vertexData.positions.get(fgi.getPositionID2(fvi.faceIndex, 0), vCornerPlaneOrigin);
						dstPlane.setFromNormal(v1, vCornerPlaneOrigin);

						for (int j = i + 1; j < _nelemsVertexFace; j++) {

							FaceCorner fvj = (FaceCorner) vertexFace.get(j);
							FaceGroup fgj = this.faceGroups[fvj.groupIndex];
							// A mean of zero or less skips the angle test, so every pair smooths.
							float smoothAngle = (fgi.smoothAngle + fgj.smoothAngle) / 2.0f;
							fgj.faceNormals.get(fvj.faceIndex, v2);

							boolean doSmooth = true;

							if (smoothAngle > 0.0f) {

								float _angle = v1.angle(v2);
								doSmooth = _angle < smoothAngle;
							}
							if (doSmooth) {
								fgi.addCornerNormal(fvi.faceIndex, fvi.cornerIndex, v2);
								fgj.addCornerNormal(fvj.faceIndex, fvj.cornerIndex, v1);
							}
						}

						fgi.normalizeCornerNormal(fvi.faceIndex, fvi.cornerIndex);

					}

				}

				break;
			}

			// A pair must share a smoothing bit and, when the mean smoothAngle is positive, have
			// face normals closer than that angle.
			case SmoothGroupAndAngle: {

				Vec3 v1 = new Vec3();
				Vec3 v2 = new Vec3();
				// init corner normals
				for (FaceGroup facesIndexed : this.faceGroups) {
					facesIndexed.initCornerNormals();
				}

				for (Array vertexFace : vertexFaces) {

					int _nelemsVertexFace = vertexFace.size();
					for (int i = 0; i < _nelemsVertexFace; i++) {
						FaceCorner fvi = (FaceCorner) vertexFace.get(i);

						FaceGroup fgi = this.faceGroups[fvi.groupIndex];
						fgi.faceNormals.get(fvi.faceIndex, v1);

						for (int j = i + 1; j < _nelemsVertexFace; j++) {

							FaceCorner fvj = (FaceCorner) vertexFace.get(j);
							FaceGroup fgj = this.faceGroups[fvj.groupIndex];
							boolean doSmooth = true;
							fgj.faceNormals.get(fvj.faceIndex, v2);
							if ((fgi.smoothGroupMasks[fvi.faceIndex] & fgj.smoothGroupMasks[fvj.faceIndex]) != 0L) {

								float smoothAngle = (fgi.smoothAngle + fgj.smoothAngle) / 2.0f;
								if (smoothAngle > 0.0f) {
									float _angle = v1.angle(v2);
									doSmooth = _angle < smoothAngle;
								}
								if (doSmooth) {
									fgi.addCornerNormal(fvi.faceIndex, fvi.cornerIndex, v2);
									fgj.addCornerNormal(fvj.faceIndex, fvj.cornerIndex, v1);
								}
							}

						}
						fgi.normalizeCornerNormal(fvi.faceIndex, fvi.cornerIndex);

					}

				}
				break;
			}
			default:
				return false;
			}

			// Dropping the corner map forces a rebuild on the next call.
			if (freeMemory)
				vertexFaces = null;

			// Store the smoothed corner normals
			if (indexBuilt) {
				// A zero maximum triggers a scan of the normal IDs written during indexing. The
				// array holds one more entry than the maximum because IDs start at 0.
				if (this.maxVertexIndex == 0) {
					computeMaxIndex();
				}
				Vec3Array normalsArray = new Vec3Array(maxVertexIndex + 1);
				for (FaceGroup faceIndexed : this.faceGroups) {
					faceIndexed.storeCornerNormals(normalsArray);
				}
				vertexData.normals = normalsArray;
			} else {

				// Before indexing, identical corner normals across all groups share one index.
				HashVec3 distinctNormMapping = new HashVec3(faceGroupCount * 3);
				int largest = 0;
				for (FaceGroup indexedFaceData : this.faceGroups) {
					largest = MathFunc.max(largest, indexedFaceData.accumulateCornerNormals(distinctNormMapping));
				}
				this.maxVertexIndex = MathFunc.max(this.maxVertexIndex, largest);
				vertexData.normals = distinctNormMapping.get();
			}

			return true;
		}

	}

	/**
	 * Iteration yields each position's corner list; removing through the iterator removes the
	 * entry from the underlying HashMap.
	 */
	static final class VertexFaceMap implements Iterable<Array> {
		public VertexFaceMap() {
			this.faceCornersByIndex = new HashMap<Integer, Array>();
		}

		HashMap<Integer, Array> faceCornersByIndex;

		@Override
		public final Iterator<Array> iterator() {
			return faceCornersByIndex.values().iterator();
		}
	}

	/**
	 * Addresses one corner by group, face and corner (0 to 2); its corner normal sits at
	 * faceIndex*3+cornerIndex in the group.
	 */
	static final class FaceCorner {

		FaceCorner(int groupIndex, int faceIndex, int cornerIndex) {
			super();
			this.groupIndex = groupIndex;
			this.faceIndex = faceIndex;
			this.cornerIndex = cornerIndex;
		}

		public final int groupIndex, faceIndex, cornerIndex;
	}

	/**
	 * Assigns dense IDs to values in order of first appearance and records, for each source slot,
	 * the ID of its value. Values A, B, A give indices [0, 1, 0] and uniqueCount 2.
	 */
	static final class IndexMap {
		private HashMap<Object, Integer> valueToIndex;
		int[] indices;
		int uniqueCount;
		private int writeCount;

		public IndexMap(int length) {
			this.valueToIndex = new HashMap<Object, Integer>(length);
			this.indices = new int[length];
			this.uniqueCount = 0;
			this.writeCount = 0;
		}

		/**
		 * Called once per slot in slot order; writeCount advances on every call, hit or miss.
		 */
		public final int getOrAddIndex(Object object) {
			Integer index = valueToIndex.get(object);
			if (index != null) {
				indices[writeCount++] = index;
			} else {
				indices[writeCount++] = index = uniqueCount++;
				valueToIndex.put(object, index);
			}
			return index;
		}

		/**
		 * Checks that every slot received an ID, then drops the value map and keeps only the index
		 * array.
		 */
		protected final void release() {

			if (writeCount != indices.length)
				throw new IllegalStateException("Missing element");
			this.valueToIndex = null;
		}
	}

	/**
	 * Assigns one output vertex per distinct corner key. Each entry takes seven ints: the six IDs
	 * of the original corner record plus the assigned index.
	 */
	static final class VertexDeduplicator {
		public VertexDeduplicator(int cornerCount) {
			this.indexByVertex = new HashMap<VertexIndexed, Integer>(cornerCount);
			// six attributes plus the assigned vertex index per entry
			this.vertexData = new int[cornerCount * 7];
			this.vertexCount = 0;
		}

		HashMap<VertexIndexed, Integer> indexByVertex;
		int[] vertexData;
		int vertexCount;

		/**
		 * Looks up by the remapped key but stores the unremapped IDs, so each output vertex keeps
		 * the source indices of the first corner that created it. Keys K1, K2, K1 return 0, 1, 0
		 * and leave vertexCount at 2.
		 */
		public final int getOrAddVertex(VertexIndexed vertex, VertexIndexed remapped) {
			int vertexIndex;
			final Integer integer = indexByVertex.get(remapped);
			if (integer != null) {
				vertexIndex = integer;
			} else {
				// The key is cloned because callers reuse the instance they pass in. The new index
				// is the map size before insertion, which equals vertexCount before its increment.
				indexByVertex.put(remapped.clone(), vertexIndex = indexByVertex.size());

				final int k = vertexCount++ * 7;
				vertexData[k + VertexIndexed.ATTRIB_V] = vertex.positionID;
				vertexData[k + VertexIndexed.ATTRIB_T] = vertex.texCoordID;
				vertexData[k + VertexIndexed.ATTRIB_T2] = vertex.texCoord2ID;
				vertexData[k + VertexIndexed.ATTRIB_N] = vertex.normalID;
				vertexData[k + VertexIndexed.ATTRIB_C] = vertex.colorID;
				vertexData[k + VertexIndexed.ATTRIB_S] = vertex.skinID;
				vertexData[k + 6] = vertexIndex;
			}
			return vertexIndex;
		}
	}

}
