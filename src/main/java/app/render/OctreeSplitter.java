/*
 * Rebuilds a model's meshes by dividing space into a tree of boxes. For each LOD, splitModel puts
 * all meshes in a root node, and buildChildren halves a node's box into 2, 4 or 8 children as
 * chosen by SplitAxis.classify. redistributeNode then pushes each mesh into the first child that
 * wholly contains it, recursing depth first. Meshes that fit no child and exceed the limits are
 * broken up by geometry, then by face, with the pieces kept in geometryByMesh. buildMesh turns the
 * tree back into a mesh hierarchy, and child models without transforms are processed the same way.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class OctreeSplitter {
	/**
	 * A negative value disables the depth check in buildChildren; otherwise a node is not
	 * subdivided once its numAxis argument exceeds this.
	 */
	public int depthLimit;
	/**
	 * Values of 0 or less drop the face-count test from addMesh's limit checks; it is also the
	 * face count a child's share must exceed to be split off.
	 */
	public int faceLimit;
	/**
	 * Values of 0 or less drop the volume test from addMesh's limit checks.
	 */
	public float volumeThreshold;
	public Model model;

	/**
	 * The 4-way constants name the axis left whole, the 2-way ones the axis that is halved.
	 */
	static enum SplitAxis {
		Octree4X,
		Octree4Y,
		Octree4Z,
		Octree2X,
		Octree2Y,
		Octree2Z,
		Octree8;
		
		// Picks a two-way split along a clearly dominant axis, otherwise a four-way split
		// that leaves the shortest axis whole.
		public static SplitAxis classify(OctreeNode node) {
			// For size (10,4,4), 10 > 4*1.5, so the result is Octree2X. For size (6,5,4), no axis
			// dominates and none is short enough to be left whole, so the result is Octree8.
			Vec3 size = node.bounds.getSize(new Vec3());
			
			// Strict comparisons mean a tie for largest axis picks no two-way split; size
			// (10,10,2) falls through to Octree4Z because (10+10)/2 = 10 exceeds 2*1.5 = 3.
			if (size.x > size.z & size.x > size.y) {
				if (size.x > MathFunc.max(size.y, size.z) * 1.5f) {
					return Octree2X;
				}
			}
			if (size.y > size.z & size.y > size.x) {
				if (size.y > MathFunc.max(size.x, size.z) * 1.5f) {
					return Octree2Y;
				}
			}
			if (size.z > size.y & size.z > size.x) {
				if (size.z > MathFunc.max(size.x, size.y) * 1.5f) {
					return Octree2Z;
				}
			}
			// Size (2,6,6) gives Octree4X: (6+6)/2 = 6 exceeds 2*1.5 = 3, so X stays whole and Y
			// and Z are halved.
			if ((size.y + size.z) * 0.5f > size.x * 1.5f) {
				return Octree4X;
			} else if ((size.x + size.z) * 0.5f > size.y * 1.5f) {
				return Octree4Y;
			} else if ((size.x + size.y) * 0.5f > size.z * 1.5f) {
				return Octree4Z;
			} else {
				return Octree8;
			}
		}
	};
	
	/**
	 * meshes holds whole meshes placed in this box, while geometryByMesh maps a source mesh to the
	 * pieces of its geometry that ended up here; children stays null until buildChildren runs.
	 */
	static final class OctreeNode {
		public final Box bounds;
		public final int level;
		public final int index;
		public OctreeNode[] children;
		public final Array meshes;
		public final HashMap geometryByMesh;

		public OctreeNode(Box bounds, int level, int index) {
			this.bounds = bounds;
			this.level = level;
			this.index = index;
			this.meshes = new Array();
			this.geometryByMesh = new HashMap();
		}
		
		/**
		 * Returns the whole meshes first, then one new mesh per source mesh in geometryByMesh
		 * holding its gathered pieces; HashMap iteration leaves the order of those new meshes
		 * unspecified.
		 */
		public final Array mergeMeshes() {
			Array result = new Array();
			Mesh mesh = new Mesh();
			mesh.name = "merged";
			Iterator meshIterator = this.meshes.iterator();
			while (meshIterator.hasNext()) {
				Mesh entry = (Mesh) meshIterator.next();
				result.add(entry);
			}
			Iterator entryIterator = this.geometryByMesh.entrySet().iterator();
			while (entryIterator.hasNext()) {
				Map.Entry entry = (Map.Entry) entryIterator.next();
				mesh = new Mesh();
				// A source named wall in the node at level 2, index 5 yields wall[2-5].
				mesh.name = ((Mesh) entry.getKey()).name + "[" + this.level + "-" + this.index + "]";

				Array geoms = (Array) entry.getValue();
				Iterator geometryIterator = geoms.iterator();
				while (geometryIterator.hasNext()) {
					GeometryData geometryData = (GeometryData) geometryIterator.next();
					mesh.addGeometry(geometryData);
				}

				result.add(mesh);
			}

			return result;
		}
		
		/**
		 * The list for a mesh is created on its first piece, so geometryByMesh never holds an
		 * empty list.
		 */
		public final void addGeometry(Mesh mesh, GeometryData geometryData) {
			Array geometries = (Array) this.geometryByMesh.get(mesh);

			if (geometries == null) {
				geometries = new Array();
				this.geometryByMesh.put(mesh, geometries);
			}

			geometries.add(geometryData);
		}
	}

	public OctreeSplitter(Model model, int depthLimit, int faceLimit, float volumeThreshold) {
		this.model = model;
		this.depthLimit = depthLimit;
		this.faceLimit = faceLimit;
		this.volumeThreshold = volumeThreshold;
	}

	/**
	 * Expects node.children to be built already, since addMesh reads it. The meshes are copied and
	 * cleared first so the ones that stay here can be re-added without the loop seeing them again.
	 */
	private void redistributeNode(OctreeNode node) {
		Array childs = node.meshes.clone();
		node.meshes.clear();
		Iterator meshIterator = childs.iterator();
		while (meshIterator.hasNext()) {
			Mesh mesh = (Mesh) meshIterator.next();
			addMesh(node, mesh);
		}

		OctreeNode[] children = node.children;
		int i = children.length;
		for (int j = 0; j < i; j++) {
			OctreeNode child = children[j];
			// A child with no whole meshes, such as one that only received geometry pieces,
			// becomes a leaf because buildChildren checks only meshes.
			buildChildren(child, child.level + 1);
			redistributeNode(child);
		}
	}

	/**
	 * numAxis is both the value tested against depthLimit and the level given to the new children.
	 */
	private void buildChildren(OctreeNode node, int numAxis) {
		// A node past a set depthLimit, or with no whole mesh to pass down, is a leaf with an empty,
		// non-null children array. The loops over children depend on it not being null.
		if ((this.depthLimit >= 0 && numAxis > this.depthLimit) || node.meshes.isEmpty()) {
			node.children = new OctreeNode[0];
		} else {
			SplitAxis axis = SplitAxis.classify(node);
			int numChilds = 0;
			switch (axis) {
				case Octree4X:
				case Octree4Y:
				case Octree4Z:
					numChilds = 4;
					break;
				case Octree2X:
				case Octree2Y:
				case Octree2Z:
					numChilds = 2;
					break;
				case Octree8:
					numChilds = 8;
					break;
				default:
					// Every SplitAxis constant has a case above, so this runs only if a constant
					// is added without one.
					throw new RuntimeException();
			}

			OctreeNode[] children = new OctreeNode[numChilds];

			for (int child = 0; child < children.length; child++) {
				// Children split at the parent's center, so each is half the parent along every
				// halved axis and equal to it along the others.
				Vec3 min = node.bounds.getMin();
				Vec3 max = node.bounds.getMax();
				Vec3 center = node.bounds.getCenter(new Vec3());

				float minX = min.x;
				float minY = min.y;
				float minZ = min.z;
				float maxX = max.x;
				float maxY = max.y;
				float maxZ = max.z;
				float centerX = center.x;
				float centerY = center.y;
				float centerZ = center.z;
				Vec3 newMin = new Vec3();
				Vec3 newMax = new Vec3();

				switch (axis) {
					// Child index bits: bit 0 selects upper Z, bit 1 upper Y.
					case Octree4X:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, centerY, centerZ);
								break;
							case 1:
								newMin.set(minX, minY, centerZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 2:
								newMin.set(minX, centerY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 3:
								newMin.set(minX, centerY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					// Child index bits: bit 0 selects upper X, bit 1 upper Z.
					case Octree4Y:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, maxY, centerZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 2:
								newMin.set(minX, minY, centerZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 3:
								newMin.set(centerX, minY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					// Child index bits: bit 0 selects upper X, bit 1 upper Y.
					case Octree4Z:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, centerY, maxZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 2:
								newMin.set(minX, centerY, minZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 3:
								newMin.set(centerX, centerY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					case Octree2X:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					case Octree2Y:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 1:
								newMin.set(minX, centerY, minZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					case Octree2Z:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 1:
								newMin.set(minX, minY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					// Child index bits: bit 0 selects upper X, bit 1 upper Z, bit 2 upper Y, so
					// child 5 spans centerX..maxX, centerY..maxY, minZ..centerZ.
					case Octree8:
						switch (child) {
							case 0:
								newMin.set(minX, minY, minZ);
								newMax.set(centerX, centerY, centerZ);
								break;
							case 1:
								newMin.set(centerX, minY, minZ);
								newMax.set(maxX, centerY, centerZ);
								break;
							case 2:
								newMin.set(minX, minY, centerZ);
								newMax.set(centerX, centerY, maxZ);
								break;
							case 3:
								newMin.set(centerX, minY, centerZ);
								newMax.set(maxX, centerY, maxZ);
								break;
							case 4:
								newMin.set(minX, centerY, minZ);
								newMax.set(centerX, maxY, centerZ);
								break;
							case 5:
								newMin.set(centerX, centerY, minZ);
								newMax.set(maxX, maxY, centerZ);
								break;
							case 6:
								newMin.set(minX, centerY, centerZ);
								newMax.set(centerX, maxY, maxZ);
								break;
							case 7:
								newMin.set(centerX, centerY, centerZ);
								newMax.set(maxX, maxY, maxZ);
								break;
						}

						break;
					default:
						break;
				}

				Box bounds = new Box(newMin, newMax);
				// The child's index equals its array slot, and addMesh uses index as an array
				// position. The level is numAxis; redistributeNode builds the next level.
				children[child] = new OctreeNode(bounds, numAxis, child);
			}

			node.children = children;
		}
	}

	/**
	 * Sends one mesh into the first child whose box wholly contains its bounds, keeps it whole in
	 * node, or splits it by geometry and face among node and its children; fail becomes true once
	 * a child takes the mesh.
	 */
	private void addMesh(OctreeNode node, Mesh mesh) {
		boolean noTransform = mesh.getTransforms() == null;

		// Only meshes without transforms are distributed; transformed meshes stay in this node.
		if (noTransform) {
			// Each entry of the Array returned here is placed from this same node by its own
			// bounds, not by where its parent went.
			Array childs = mesh.setChilds(null);
			Box bb;
			boolean fail;
			// A mesh with no geometries is stored nowhere; only the entries returned by setChilds
			// are placed.
			if (mesh.getNumGeometries() > 0) {
				bb = Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));

				fail = false;
				OctreeNode[] children = node.children;
				int count = children.length;

				for (int j = 0; j < count; j++) {
					OctreeNode child = children[j];

					if (bb.intersectTest(child.bounds) == IntersectTest.Inside) {
						child.meshes.add(mesh);
						fail = true;
						break;
					}
				}

				if (!fail) {
					// Both tests must pass, and a limit of 0 or less passes by default; with
					// faceLimit 1000 and volumeThreshold 0, a 1500-face mesh is split and an
					// 800-face mesh stays whole in node.
					boolean exceedsLimit = ((this.faceLimit <= 0) || (mesh.getNumFaces() > this.faceLimit))
							&& ((this.volumeThreshold <= 0.0F) || (bb.getVolume() > this.volumeThreshold));

					if (exceedsLimit) {
						if (node.children.length == 0) {
							node.meshes.add(mesh);
						} else {
							Iterator it = ((Iterable) mesh.getGeometries()).iterator();
							while (it.hasNext()) {
								GeometryData gData = (GeometryData) it.next();
								Box gBox = Volumes.asBox(gData.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
								int gNumFaces = gData.getFaceData().faces.getNumFaces();

								// Morphed or skinned geometry is never split and stays in node as
								// a piece, as does geometry within both limits.
								boolean gExceedsLimit = (!gData.getVertices().hasMorphing()) && (!gData.getVertices().hasSkinning())
										&& ((this.faceLimit <= 0) || (gNumFaces > this.faceLimit))
										&& ((this.volumeThreshold <= 0.0F) || (gBox.getVolume() > this.volumeThreshold));

								if (!gExceedsLimit) {
									node.addGeometry(mesh, gData);
									continue;
								}

								boolean gFail = false;

								for (int j = 0; j < count; j++) {
									OctreeNode child = children[j];
									if (gBox.intersectTest(child.bounds) == IntersectTest.Inside) {
										child.addGeometry(mesh, gData);
										gFail = true;
										break;
									}
								}

								if (!gFail) {
									// Split the faces between the children that contain their vertices.
									Faces faces = gData.getFaceData().faces;
									int numChilds = node.children.length;
									int numFaces = faces.getNumFaces();

									Array[] facesPerChild = new Array[numChilds];

									for (int i = 0; i < numChilds; i++) {
										// The capacity assumes an even spread, e.g. 900 faces over
										// 4 children reserve 225 each.
										facesPerChild[i] = new Array(numFaces / numChilds);
									}

									Array unstoredFaces = new Array();

									Vec3 position = new Vec3();
									// Reset for each face, so a face is listed at most once per
									// child even when several of its vertices land in the same
									// child.
									boolean[] hadVertex = new boolean[numChilds];

									for (int i = 0; i < numFaces; i++) {
										Face face = faces.get(i, new Face());

										for (int j = 0; j < numChilds; j++) {
											hadVertex[j] = false;
										}

										boolean hasSomeVertex = false;
										for (int j = 0; j < 3; j++) {
											int faceVertex = face.getIndice(j);
											gData.getVertices().positions.get(faceVertex, position);
											OctreeNode[] candidates = node.children;

											int next = candidates.length;
											// Only the first child containing the vertex takes it;
											// the bounds test is inclusive, so a vertex on a
											// shared face goes to the lower-indexed child.
											for (int k = 0; k < next; k++) {
												OctreeNode child = candidates[k];

												float vx = position.x;
												float vy = position.y;
												float vz = position.z;

												if ((vx >= child.bounds.getMin().x) && (vx <= child.bounds.getMax().x) && (vy >= child.bounds.getMin().y) && (vy <= child.bounds.getMax().y) && (vz >= child.bounds.getMin().z) && (vz <= child.bounds.getMax().z)) {
													if (!hadVertex[child.index]) {
														hadVertex[child.index] = true;

														facesPerChild[child.index].add(face);

														hasSomeVertex = true;
													}

													break;
												}
											}

										}

										// A face is unstored only if none of its three vertices
										// lies inside any child box.
										if (!hasSomeVertex) {
											unstoredFaces.add(face);
										}
									}

									int splitedFaces = 0;

									for (int i = 0; i < numChilds; i++) {
										Array list = facesPerChild[i];
										// With faceLimit 100 and shares of 150 and 40, child 0
										// gets a 150-face piece, splitedFaces becomes 150, and the
										// 40 faces are regrouped below into the piece kept in
										// node.
										if (list.size() > this.faceLimit) {
											// The null marks this share as moved, so the
											// regrouping below skips it.
											facesPerChild[i] = null;

											Faces newFaces = new Faces(list.size());
											for (int j = 0; j < list.size(); j++) {
												newFaces.set(j, (Face) list.get(j));
											}

											splitedFaces += newFaces.getNumFaces();

											// The piece shares the original vertex data and
											// material key; only its face list differs.
											GeometryData nGData = new GeometryData(new FaceData(newFaces, gData.getVertices()), gData.getMaterialKey());
											node.children[i].addGeometry(mesh, nGData);
										}
									}

									// If no share was large enough, the original geometry stays in
									// node unchanged.
									if (splitedFaces == 0) {
										node.addGeometry(mesh, gData);
									} else {
										// A face listed under several children counts once per
										// child in splitedFaces, so the difference can go
										// negative; it is clamped to 0 because it is only a
										// capacity.
										Array resultGeomFaces = new Array(MathFunc.max(faces.getNumFaces() - splitedFaces, 0));
										// Faces are compared by identity: each face index made one
										// Face object shared by every list it entered, so this
										// stops a face from being added twice.
										Set addedFaces = Collections.newSetFromMap(new IdentityHashMap());

										for (int i = 0; i < numChilds; i++) {
											Array newGeomFaces = facesPerChild[i];

											if (newGeomFaces != null) {
												for (int j = 0; j < newGeomFaces.size(); j++) {
													Object listedFace = newGeomFaces.get(j);
													if (addedFaces.add(listedFace)) {
														resultGeomFaces.add(listedFace);
													}
												}
											}
										}

										resultGeomFaces.addAll(unstoredFaces);

										// If every face went to children, no remainder piece is
										// stored in node.
										if (!resultGeomFaces.isEmpty()) {
											Faces newGeomFaces = new Faces(resultGeomFaces.size());

											for (int i = 0; i < resultGeomFaces.size(); i++) {
												newGeomFaces.set(i, (Face) resultGeomFaces.get(i));
											}

											GeometryData newGData = new GeometryData(new FaceData(newGeomFaces, gData.getVertices()), gData.getMaterialKey());
											node.addGeometry(mesh, newGData);
										}
									}
								}
							}
						}
					} else {
						node.meshes.add(mesh);
					}
				}
			}
			
			Iterator childIterator = childs.iterator();
			while (childIterator.hasNext()) {
				Mesh mC = (Mesh) childIterator.next();
				addMesh(node, mC);
			}				
		} else {
			node.meshes.add(mesh);
		}
	}

	/**
	 * A node with content gets its own mesh named [level-index] holding its merged meshes; an
	 * empty node reuses the mesh passed in, so its descendants attach to the nearest ancestor with
	 * content. A null result forces a new mesh.
	 */
	private Mesh buildMesh(OctreeNode node, Mesh result) {
		if ((!node.geometryByMesh.isEmpty()) || (!node.meshes.isEmpty()) || (result == null)) {
			result = new Mesh();
			result.name = ("[" + node.level + "-" + node.index + "]");

			Array merged = node.mergeMeshes();
			Iterator it = merged.iterator();
			while (it.hasNext()) {
				Mesh sub = (Mesh) it.next();
				result.addChild(sub);
			}
		}

		OctreeNode[] children = node.children;

		for (OctreeNode child : children) {
			Mesh childMesh = buildMesh(child, result);

			// A child that reused result returns it unchanged, and it must not be added to itself.
			if (result != childMesh) {
				result.addChild(childMesh);
			}

		}

		return result;
	}

	/**
	 * The depthLimit argument reaches buildChildren as numAxis, so it is checked against the
	 * depthLimit field and becomes the level of the root's children.
	 */
	public final void splitModel(Model model, Box box, int depthLimit) {
		for (int lod = 0; lod < model.getNumLodLevels(); lod++) {
			OctreeNode root = new OctreeNode(box, 0, 0);

			Iterable meshes = (Iterable) model.getMeshes(lod);
			Iterator meshIterator = meshes.iterator();
			Mesh newMesh;
			while (meshIterator.hasNext()) {
				newMesh = (Mesh) meshIterator.next();
				root.meshes.add(newMesh);
			}
			buildChildren(root, depthLimit);

			Array newMeshes = new Array();
			// Must follow buildChildren on the root because addMesh reads root.children.
			redistributeNode(root);

			Iterator mergedIterator = root.mergeMeshes().iterator();
			while (mergedIterator.hasNext()) {
				newMesh = (Mesh) mergedIterator.next();
				newMeshes.add(newMesh);
			}

			OctreeNode[] multiMesh = root.children;
			int j = multiMesh.length;
			for (int k = 0; k < j; k++) {
				OctreeNode treeNode = multiMesh[k];
				newMesh = buildMesh(treeNode, null);
				// Tree meshes with neither geometry nor child meshes are dropped.
				if ((newMesh.getNumGeometries() > 0) || (newMesh.getNumChilds() > 0)) {
					newMeshes.add(newMesh);
				}
			}

			model.setMeshes(lod, newMeshes);
		}

		Iterable childs = (Iterable) model.getChilds();
		Iterator childIterator = childs.iterator();
		while (childIterator.hasNext()) {
			Model child = (Model) childIterator.next();

			// Child models with transforms stay unsplit; the others use the same box and
			// depthLimit + 1.
			boolean noTransform = (child.getTransforms() == null);
			if (noTransform) {
				splitModel(child, box, depthLimit + 1);
			}

		}

		// Runs after every LOD and each child model without transforms is rebuilt, so those child
		// models are initialized before their parent.
		model.initialize();
	}
}
