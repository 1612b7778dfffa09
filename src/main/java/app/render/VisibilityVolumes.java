/*
 * Builds visibility volumes with VolumeComputer for mesh and model hierarchies, skinned vertex
 * sets and single geometries, and merges them into one volume. The animated strategy computes each
 * volume from the actual vertex positions, blending two key frames when the key range has no
 * single value. The simple strategy takes the volume already held by the geometry and transforms
 * it. The accumulate methods walk the hierarchy recursively. Each level composes its transform
 * into a matrix from MemoryAllocator, folds every geometry's volume into a running result that
 * starts as null, and frees the matrix before returning.
 */
package app.render;

import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public abstract class VisibilityVolumes {
    /**
     * Both strategies are shared by every call, and the callers' animated flag picks one of them.
     */
    private static final AnimatedStrategy animated = new AnimatedStrategy();
    private static final SimpleStrategy simple = new SimpleStrategy();

    VisibilityVolumes() {
    }

    abstract IVolume buildGeometryVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom);

    abstract IVolume buildVertexVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom, VertexData start, VertexData end);

    static final class AnimatedStrategy extends VisibilityVolumes {
        AnimatedStrategy() {
        }

        @Override
        final IVolume buildGeometryVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom) {
            KeyRange vertexDataRange = geom.getVertexDataRange();
            IVolume volume;
            // A single key needs one volume. Otherwise the volumes at the previous and next keys
            // are blended, and if one of them is null the other is used alone.
            if(vertexDataRange.isSingleValue()) {
                volume = buildVertexVolume(volumeType, matrix, geom, (VertexData)vertexDataRange.getSingleValue(), null);
            } else {
                volume = buildVertexVolume(volumeType, matrix, geom, (VertexData)vertexDataRange.getPrevious(), null);
                IVolume nextHull = buildVertexVolume(volumeType, matrix, geom, (VertexData)vertexDataRange.getNext(), null);
                if(volume == null || nextHull == null) {
                    volume = volume != null ? volume : nextHull;
                } else {
                    // The previous-key volume is cloned to receive the interpolation at t from the
                    // key range, with both key volumes passed as inputs.
                    volume = volume.clone().interpolate(volume, nextHull, vertexDataRange.getT());
                }
            }
            return volume;
        }

        @Override
        final IVolume buildVertexVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom, VertexData start, VertexData next) {
            // Returns null when there is nothing to read, and computeGeometryVolume relies on this
            // for its own null inputs.
            if(geom == null || start == null) {
                return null;
            }
            // Called on the geometry before its face data is read.
            geom.onVerticesAccess(false, false);
            // Mark every vertex referenced by at least one face
            boolean[] geometryVertices = new boolean[start.positions.length];
            // Counts distinct vertex indices, so the triangles {0,1,2} and {2,1,3} give 4. Every
            // face index must be below start.positions.length, or the marking array overflows.
            int numVertex = 0;
            Faces faces = geom.getFaceData().faces;
            int[] face = new int[3];
            for(int i = 0; i < faces.getNumFaces(); i ++) {
                faces.get(i, face);
                for(int faceIndex = 0; faceIndex < 3; faceIndex ++) {
                    int index = face[faceIndex];
                    if(!geometryVertices[index]) {
                        geometryVertices[index] = true;
                        numVertex++;
                    }
                }
            }
            // A geometry with no faces yields null, which leaves the caller's running volume
            // unchanged.
            if(numVertex == 0) {
                return null;
            }

            Vec3 vertexPos = new Vec3();
            Vec3 nextPos = new Vec3();
            // Sized to the distinct count, so the loop below fills each slot once, in ascending
            // vertex order.
            Vec3Array vertexPositions = new Vec3Array(numVertex);
            int posIndex = 0;
            for(int i = 0; i < start.positions.length; i ++) {
                if(geometryVertices[i]) {
                    start.positions.get(i, vertexPos);
                    if(next != null) {
                        next.positions.get(i, nextPos);
                        vertexPos.add(nextPos);
                    }

                    if(matrix != null) {
                        // Transformed in place; with a null matrix the points stay in geometry
                        // space.
                        matrix.multiply(vertexPos, vertexPos);
                    }
                    vertexPositions.set(posIndex++, vertexPos);
                }
            }

            IVolume cvh = VolumeComputer.compute(volumeType, vertexPositions, vertexPositions.length);
            return cvh;
        }
    }

    static final class SimpleStrategy extends VisibilityVolumes {
        SimpleStrategy() {
        }

        @Override
        final IVolume buildGeometryVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom) {
            // Reads the volume the geometry stores for these options, then transforms it by the
            // matrix through a concatenation with no accumulated volume.
            IVolume geometryVolume = geom.getVolume(volumeType.volumeOptions);
            return Volumes.concatenate(null, geometryVolume, matrix);
        }

        @Override
        final IVolume buildVertexVolume(VolumeType volumeType, Mat4x4 matrix, GeometryData geom, VertexData start, VertexData end) {
            // The accumulate methods call only buildGeometryVolume, and computeGeometryVolume
            // calls the animated instance, so none of that code reaches this.
            throw new IllegalStateException();
        }
    }

    public static final IVolume computeMeshVolume(int volumeType, Mesh mesh, boolean animated, boolean applyTransformation,
                                                        boolean forceNoVolumeOptions, boolean reqVisible, boolean reqNotCulled) {
        // Maps the integer to a VolumeType and starts the recursion with no volume and no parent
        // matrix.
        VolumeType type = VolumeOptions.getType(volumeType);
        return accumulateMesh(animated ? VisibilityVolumes.animated : VisibilityVolumes.simple, type, mesh, null, null,
                applyTransformation, forceNoVolumeOptions, reqVisible, reqNotCulled);
    }

    public static final IVolume computeModelVolume(int volumeType, Model model, int lod, boolean animated, boolean applyTransformation,
                                                   boolean reqVisible, boolean reqNotCulled) {
        VolumeType type = VolumeOptions.getType(volumeType);
        // The same lod is passed down, so each model in the tree contributes its meshes for that
        // level.
        return accumulateModel(animated ? VisibilityVolumes.animated : VisibilityVolumes.simple, type, model, lod, null, null,
                applyTransformation, reqVisible, reqNotCulled);
    }

    public static final IVolume computeSkinVolume(VolumeType volumeType, Vec3Array positions, SkinVertices skinVertices, int boneIndex) {
        if(positions == null) {
            return null;
        }
        // Without skin data there is no bone filter, so every position goes into the volume.
        if(skinVertices == null) {
            return VolumeComputer.compute(volumeType, positions, positions.length);
        }
        // Keep only the vertices influenced by the given bone
        Vec3 vertexPosition = new Vec3();
        Vec3Array vec = new Vec3Array(positions.length);
        int numVertex = 0;
        // Skin vertices are looked up by the same index as the positions. Only the first a() ids
        // are checked, so ids {3,7} with a() of 2 keep the vertex for bone 7.
        for(int i = 0, n = positions.length; i < n; i ++) {
            SkinVertex vertex = skinVertices.get(i);
            int numNode = vertex.a();
            boolean foundBone = false;
            for(int j = 0; j < numNode; j ++) {
                if(vertex.ids[j] == boneIndex) {
                    foundBone = true;
                    break;
                }
            }
            if(foundBone) {
                positions.get(i, vertexPosition);
                vec.set(numVertex ++, vertexPosition);
            }
        }
        if(numVertex == 0) {
            return null;
        }
        // The array is sized for every position, but only the first numVertex filled entries are
        // passed.
        return VolumeComputer.compute(volumeType, vec, numVertex);
    }

    public static final IVolume computeGeometryVolume(VolumeType volumeType, GeometryData geom, VertexData start, VertexData next) {
        // Uses no matrix, so the volume is in the geometry's own space.
        return animated.buildVertexVolume(volumeType, null, geom, start, next);
    }

    private static IVolume accumulateMesh(VisibilityVolumes strategy, VolumeType volumeType, Mesh mesh, IVolume volume, Mat4x4 parentTrs, boolean applyTransformation, boolean forceNoVolumeOptions,
                                          boolean reqVisible, boolean reqNotCulled) {
        // A hidden or culled mesh is skipped along with all its children, and the accumulator is
        // returned unchanged.
        if((reqVisible && !mesh.isVisible()) || (reqNotCulled && mesh.isCulled())) {
            return volume;
        }

        // Allocated after the early return, so every path that allocates also reaches the free
        // below.
        Mat4x4 trs = MemoryAllocator.allocMat();
        Mat4x4 modelTransformation;
        // With applyTransformation false the parent matrix passes through unchanged. A top-level
        // call therefore keeps a null matrix and builds untransformed volumes.
        if(applyTransformation) {
            modelTransformation = Mat4x4.multiply(trs, parentTrs, mesh.getMatrix(trs));
        } else {
            modelTransformation = parentTrs;
        }
        Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geom = geometries.get(i);
            volume = Volumes.concatenate(volume, strategy.buildGeometryVolume(volumeType, modelTransformation, geom));
        }
        // Child meshes are visited only when forceNoVolumeOptions is false, and each one always
        // applies its own matrix on top of this level's.
        if(!forceNoVolumeOptions) {
            Array<Mesh> childs = mesh.getChilds();
            for (int i = 0; i < childs.size(); i++) {
                Mesh child = childs.get(i);
                volume = accumulateMesh(strategy, volumeType, child, volume, modelTransformation, true, false, reqVisible, reqNotCulled);
            }
        }
        // Freed only after the child recursion, because modelTransformation may be this matrix.
        MemoryAllocator.free(trs);
        return volume;
    }

    private static IVolume accumulateModel(VisibilityVolumes strategy, VolumeType volumeType, Model model, int lod, IVolume volume, Mat4x4 parentTrs, boolean applyTransformation,
                                           boolean reqVisible, boolean reqNotCulled) {
        // Culling stops the whole subtree, including its meshes, child models and skeleton
        // fallback.
        if((reqVisible && !model.isVisible()) || (reqNotCulled && model.isCulled())) {
            return volume;
        }

        Mat4x4 trs = MemoryAllocator.allocMat();
        Mat4x4 modelTransformation;
        if(applyTransformation) {
            modelTransformation = Mat4x4.multiply(trs, parentTrs, model.getMatrix(trs));
        } else {
            modelTransformation = parentTrs;
        }
        Array<Mesh> meshes = model.getMeshes(lod);
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = meshes.get(i);
            // Meshes are accumulated with forceNoVolumeOptions false, so their child meshes are
            // always included.
            volume = accumulateMesh(strategy, volumeType, mesh, volume, modelTransformation, true, false, reqVisible, reqNotCulled);
        }

        Array<Model> childs = model.getChilds();
        for (int i = 0; i < childs.size(); i++) {
            Model child = childs.get(i);
            volume = accumulateModel(strategy, volumeType, child, lod, volume, modelTransformation, true, reqVisible, reqNotCulled);
        }

        // Without any geometry, fall back to the skeleton joint positions
        if(volume == null) {
            // Each joint's world translation becomes one point, transformed by this level's matrix
            // when one exists.
            Mat4x4[] skeleton = model.skeletonAbsoluteMatrices;
            if(skeleton != null) {
                Vec3 pos = new Vec3();
                Vec3Array vec = new Vec3Array(skeleton.length);
                for(int i = 0; i < skeleton.length; i ++) {
                    final Mat4x4 mat = skeleton[i];
                    mat.getTranslationWorld(pos);
                    if(modelTransformation != null) {
                        modelTransformation.multiply(pos, pos);
                    }
                    vec.set(i, pos);
                }
                IVolume cvh = VolumeComputer.compute(volumeType, vec, vec.length);
                volume = Volumes.concatenate(volume, cvh);
            }
        }

        // Released only here, because the skeleton fallback above may still read trs through
        // modelTransformation.
        MemoryAllocator.free(trs);
        return volume;
    }

    public static final IVolume combineVolumes(Mat4x4[] matrix, IVolume[] volume) {
        // The matrix array must be at least as long as the volume array, since both are read at
        // the same index.
        int size = volume.length;
        IVolume combined = null;
        for(int i = 0; i < size; i ++) {
            final Mat4x4 mat = matrix[i];
            IVolume partialVolume = volume[i];
            // Null parts are skipped, so if all parts are null, a null combined volume is passed
            // to toAxisAligned.
            if(partialVolume == null) {
                continue;
            }
            combined = Volumes.concatenate(combined, partialVolume, mat);
        }
        // After every part is merged under its own matrix, the combined volume is converted once
        // to an axis-aligned form.
        combined = Volumes.toAxisAligned(combined);
        return combined;
    }
}
