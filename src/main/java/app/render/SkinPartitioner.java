/*
 * Works greedily. partitionFaces queues all input faces and fills one partition at a time: it
 * takes the first queued face whose new matrix ids still fit, then moves every queued face already
 * covered by the partition's ids. When no face fits, the partition closes and the next one starts.
 * Each partition is then rebuilt as its own faces, skin vertices and slot-to-bone table. Only
 * weights that are not zero count as references.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.SkinVertices;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Splits skinned faces into groups whose faces together reference at most
 * IxleDex.MAX_NUM_HW_MATRICES matrix ids. Each group's ids are then remapped to local slots.
 */
final class SkinPartitioner {

	static final class PartitionResult {

		public final Faces faces;
		public final SkinVertices vertices;
		public final int[] boneIndices;

		public PartitionResult(final Faces faces, final SkinVertices vertices, final int[] boneIndices) {
			this.faces = faces;
			this.vertices = vertices;
			this.boneIndices = boneIndices;
		}
	}

	private static int pruneFaces(final FaceQueue queue, final Partition partition) {
		int count = 0;
		// Walks backwards so removing entry f does not shift faces not yet visited. A face whose
		// weighted ids are all in the partition moves over, and the number moved is returned.
		for (int f = queue.remainingFaces.size() - 1; f >= 0; --f) {
			final Face face = (Face) queue.remainingFaces.get(f);
			final HashSet<Integer> nextMatrixIds = new HashSet<Integer>();
			for (int i = 0; i < 3; ++i) {
				final int indice = face.getIndice(i);
				for (int wi = 0; wi < 4; ++wi) {
					if (queue.skinVertices.getWeight(indice, wi) == 0.0f) {
						continue;
					}
					final int matrixId = queue.skinVertices.getMatrixID(indice, wi);
					partition.collectMatrixId(nextMatrixIds, matrixId);
				}
			}
			if (nextMatrixIds.isEmpty()) {
				partition.partitionFaces.add(face);
				queue.remainingFaces.remove(f);
				++count;
			}
		}
		return count;
	}

	static Array partitionFaces(final PartitionResult in) {

		final FaceQueue queue = new FaceQueue(in.vertices);
		final Faces faces = in.faces;
		for (int f = 0; f < faces.getNumFaces(); ++f) {
			// A new Face per index keeps each queued entry a separate object.
			final Face face = faces.get(f, new Face());
			queue.remainingFaces.add(face);
		}

		final Array partitions = new Array();
		while (queue.hasRemainingFaces()) { // generate partition
			final Partition partition = new Partition();
			// Example with a limit of 4 and faces needing {1,2}, {2,3} and {5,6,7}: the first adds
			// 1 and 2 and is pruned, and the second adds only 3. The third would add 3 ids with
			// one slot left, so the search finds nothing and the partition closes with ids
			// {1,2,3}.
			while (partition.matrixIds.size() <= IxleDex.MAX_NUM_HW_MATRICES && queue.hasRemainingFaces()) {
				// compute missing matrices/bones
				HashSet<Integer> remainingMatrixIds = null;
				for (final Iterator iterator = queue.remainingFaces.iterator(); iterator.hasNext();) {
					final Face face = (Face) iterator.next();
					final HashSet<Integer> nextMatrixIds = new HashSet<Integer>();
					for (int i = 0; i < 3; ++i) {
						final int indice = face.getIndice(i);
						for (int wi = 0; wi < 4; ++wi) {
							if (queue.skinVertices.getWeight(indice, wi) == 0.0f) {
								continue;
							}
							final int matrixId = queue.skinVertices.getMatrixID(indice, wi);
							partition.collectMatrixId(nextMatrixIds, matrixId);
						}
					}
					final int numNewMatrixIds = nextMatrixIds.size();
					if (numNewMatrixIds > IxleDex.MAX_NUM_HW_MATRICES - partition.matrixIds.size()) {
						continue;
					}
					remainingMatrixIds = nextMatrixIds;
					break;
				}
				final boolean isValid = remainingMatrixIds != null;
				if (isValid) {
					partition.addMatrixIds(remainingMatrixIds);
				} else {
					break; // reached maximum matrices for partition
				}
				// prune faces
				pruneFaces(queue, partition);
			}
			partitions.add(partition);
		}

		// build partition data
		final Array out = new Array();
		for (int p = 0; p < partitions.size(); ++p) {
			final Partition partition = (Partition) partitions.get(p);
			// A local slot mi is a global id's position in this array, and the array is then
			// rewritten in place with in.boneIndices of that id. For example, ids {3,7,9} get
			// slots 0, 1 and 2, and entry 1 becomes in.boneIndices[7].
			final int[] matrixIds = MathFunc.indiceSetToArray(partition.matrixIds);
			final HashMap<Integer, Integer> matrixMap = new HashMap<Integer, Integer>();
			for (int mi = 0; mi < matrixIds.length; ++mi) {
				final int id = matrixIds[mi];
				matrixMap.put(id, mi);
				matrixIds[mi] = in.boneIndices[id];
			}
			final Faces pfaces = new Faces(partition.partitionFaces.size());
			// The vertices keep the full input size so face indices stay valid. Only vertices of
			// this partition's faces are written, and zero weights or unmapped ids get slot 0.
			final SkinVertices pvertices = new SkinVertices(in.vertices.length);
			for (int f = 0; f < pfaces.getNumFaces(); ++f) {
				final Face face = (Face) partition.partitionFaces.get(f);
				pfaces.set(f, face);
				for (int i = 0; i < 3; ++i) {
					final int indice = face.getIndice(i);
					for (int wi = 0; wi < 4; ++wi) {
						final float weight = in.vertices.getWeight(indice, wi);
						int matrixId = 0;
						if (weight != 0.0f) {
							final int id = in.vertices.getMatrixID(indice, wi);
							final Integer mi = matrixMap.get(id);
							if (mi != null) {
								matrixId = mi.intValue();
							}
						}
						pvertices.set(indice, wi, matrixId, weight);
					}
				}
			}
			final PartitionResult pr = new PartitionResult(pfaces, pvertices, matrixIds);
			out.add(pr);
		}
		return out;
	}

	static final class Partition {

		public final Array partitionFaces;
		public final TreeSet matrixIds;

		private Partition() {
			this.partitionFaces = new Array();
			this.matrixIds = new TreeSet<Integer>();
		}

		public final void addMatrixIds(final Iterable matrixIds2) {
			for (final Integer mi : (Iterable<Integer>) matrixIds2) {
				this.matrixIds.add(mi);
			}
		}

		/**
		 * Only ids the partition lacks are collected, so the set holds what a face would add; the
		 * HashSet drops ids that its vertices share.
		 */
		public final void collectMatrixId(final HashSet<Integer> nextMatrixIds, final int matrixId) {
			final boolean isAdded = this.matrixIds.contains(matrixId);
			if (!isAdded) {
				nextMatrixIds.add(matrixId);
			}
		}
	}

	static final class FaceQueue {

		public final Array remainingFaces;
		public final SkinVertices skinVertices;

		public FaceQueue(final SkinVertices skinVertices) {
			this.remainingFaces = new Array();
			this.skinVertices = skinVertices;
		}

		public final boolean hasRemainingFaces() {
			return !this.remainingFaces.isEmpty();
		}
	}
}
