/*
 * Holds one node of a mesh tree: a list of geometry entries, child meshes, keyframed local
 * transforms, an optional skeleton joint name and a flags word with visibility, culling and
 * draw-bounds bits plus four change bits. read and write serialize the whole subtree recursively,
 * storing names as indexes into a shared string table. updateAnimation is the update pass: it
 * clears the change bits, rebuilds the local transform from keyframes and the joint matrix,
 * refreshes morph-target weights per geometry, drops stale cached volumes and recurses into
 * children. getVolume answers bounding-volume queries from volumeCache, so any mutator that
 * affects bounds must raise a change bit first. duplicate registers copies with their source mesh
 * so that useTangents can hand re-split geometry to them.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import app.render.TangentBasis;
import app.render.VisibilityVolumes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class Mesh implements ITransformable, IDestroyable, ITree, ICullableNode, Cloneable, Comparable {
    private static final int VisibleFlag = 0x20;
    private static final int PickableFlag = 0x40;
    private static final int DrawBoundsFlag = 0x80;
    /**
     * Change bits: mutators set them, and updateAnimation reads them from a snapshot and clears
     * them.
     */
    private static final int ChangedAnim = 0x100;
    private static final int ChangedMesh = 0x200;
    private static final int FinishedVisibility = 0x400;
    private static final int FinishedCulling = 0x800;
    /**
     * Union of the four change bits: 0x100 | 0x200 | 0x400 | 0x800 = 0xF00, so a single mask
     * clears or tests them all.
     */
    private static final int AnimFlags;

    static {
        AnimFlags = 0xF00;
    }

    public Mesh() {
        reset();
    }

    /**
     * Field order mirrors write: version byte, name, geometry count and geometries, keyframe count
     * and keyframes, child count and children (read recursively), flags, then a presence boolean
     * and the joint name. The version decides how Model.readString decodes string references, and
     * write always emits version 1.
     */
    static final Mesh read(ByteInputStream in, String[] strings) throws IOException {
        int version = in.readByte();
        Mesh mesh = new Mesh();
        mesh.name = Model.readString(in, strings, version > 0);
        int geometryCount = in.readInt();
        mesh.geometries.setSize(geometryCount);
        for (int i = 0; i < geometryCount; i++)
            mesh.geometries.set(i, GeometryData.read(in, strings));
        // Only the sign of the stored count is used here; KeyFrame.read consumes the frames
        // themselves.
        if (in.readInt() > 0)
            mesh.transforms = KeyFrame.read(in);
        int childCount = in.readInt();
        mesh.childs.setSize(childCount);
        for (int i = 0; i < childCount; i++)
            mesh.childs.set(i, read(in, strings));
        // The stored flags replace the constructor's initial value whole, including any change
        // bits that were pending when the mesh was written.
        mesh.flags = in.readInt();
        if (Model.readBoolean(in))
            mesh.jointLink = Model.readString(in, strings, version > 0);
        return mesh;
    }

    /**
     * The list object is replaced by duplicate and setChilds, but with childs false a duplicate
     * holds the same child Mesh instances.
     */
    private Array childs = new Array(0);
    /**
     * With duplicate(..., geometries=false) this Array object itself is shared between source and
     * copy, so adding to or removing from either list affects both.
     */
    Array geometries = new Array(0);
    /**
     * Bounding volumes cached under keys built by Model.volumeCacheKey from the query options.
     */
    private final IndexedCache volumeCache = new IndexedCache(32);
    private final Transform jointTransform = new Transform();
    /**
     * Lazily filled from transform by getMatrix; matrixCached is reset whenever updateAnimation
     * rebuilds transform.
     */
    private final Mat4x4 matrixCache = new Mat4x4();
    private boolean matrixCached = false;
    private final Transform transform = new Transform();
    /**
     * When true, getMatrix and getTransform return null rather than an identity value.
     */
    private boolean identityTransform = true;
    /**
     * 32 is VisibleFlag (0x20), so a new mesh starts visible, not culled and with no change bits.
     */
    private int flags = 32;

    public String name;
    private KeyFrame transforms;
    private KeyRange keyRange;
    private String jointLink;
    /**
     * Copy of the last joint skin matrix applied, used to detect joint movement; null while the
     * mesh is not joint-linked.
     */
    private Mat4x4 jointMatrix;
    /**
     * Compared with model.rendererData.lastAnimUpdate so the joint matrix is read only once per
     * renderer animation update.
     */
    private long animUpdateStamp;

    /**
     * The data flag given to duplicate, reused when useTangents rebuilds this copy's geometries.
     */
    private boolean dataDuplicated;
    /**
     * Source mesh of a geometry-duplicating copy. duplicate always points it at the first mesh in
     * a duplication chain, never at an intermediate copy.
     */
    private Mesh parent;
    /**
     * Weak keys are the copies registered by duplicate, values are unused. Reads and writes
     * synchronize on the owning mesh.
     */
    private volatile WeakHashMap sharingMeshes;

    /**
     * Resetting keyRange when changed is true makes the next getKeyRange resample it. ChangedAnim
     * is raised in both cases.
     */
    private void invalidateAnimation(boolean changed) {
        if (changed && this.keyRange != null)
            this.keyRange.reset();
        this.flags |= ChangedAnim;
    }

    /**
     * Returns the flags this mesh held before the call, OR-ed with every geometry's dirty bits
     * except 0x1000 and the results of all children. A parent uses this to decide whether its own
     * cached volumes are stale.
     */
    final int updateAnimation(Model model) {
        boolean changed = false;

        AnimationContext animCtx = model.getAnimationContext();

        // Joint following needs all three: a joint name, a skeleton and skin matrices. Otherwise
        // any earlier joint state is undone below.
        if (this.jointLink != null && model.skeleton != null && model.skinMatrices != null) {
            // Without rendererData the matrix is re-read on every call; with it, only when
            // lastAnimUpdate moved past the stored stamp.
            boolean animChanged =
                    (model.rendererData == null || model.rendererData.lastAnimUpdate != this.animUpdateStamp);
            if (animChanged) {
                if (model.rendererData != null)
                    this.animUpdateStamp = model.rendererData.lastAnimUpdate;

                // The returned id is used directly as an index into skinMatrices.
                int jointIdx = model.skeleton.jointNameToID(this.jointLink);

                Mat4x4 jointMat = model.skinMatrices[jointIdx];
                if (this.jointMatrix == null)
                    this.jointMatrix = new Mat4x4();
                // Comparing against the stored copy keeps a motionless joint from marking the mesh
                // changed.
                if (!this.jointMatrix.equals(jointMat)) {
                    this.jointMatrix.set(jointMat);
                    this.jointTransform.setMatrix(jointMat);
                    changed = true;
                }
            }
        } else {
            // Unlinking resets jointTransform to identity and forgets the stamp, and this counts
            // as a change.
            if (this.jointMatrix != null) {
                this.jointTransform.setIdentity();
                this.jointMatrix = null;
                this.animUpdateStamp = -1;
                changed = true;
            }
        }
        if (changed)
            this.flags |= ChangedAnim;

        // Snapshot then clear, so change bits raised later are seen on the next pass while this
        // pass and the return value use the old ones.
        int oldFlags = this.flags;
        this.flags &= ~AnimFlags;

        // A hierarchy change throws away every cached volume.
        if ((oldFlags & ChangedMesh) != 0)
            this.volumeCache.clear();

        if ((oldFlags & ChangedAnim) != 0) {
            if (this.transforms != null) {
                if (this.keyRange == null)
                    this.keyRange = new KeyRange();

                AnimGraph graph = animCtx.getAnimGraph();
                AnimNode keyFrameNode = graph == null ? null : graph.getKeyFrameNode();
                // getKeyRange reports whether the sampled range moved. The animation graph's
                // keyframe node, when present, steers the sampling.
                changed |= this.transforms.getKeyRange(this.keyRange, keyFrameNode);
            } else {
                changed |= this.keyRange != null;
                this.keyRange = null;
            }
            if (changed)
                Model.clearVolumeCacheEntries(this.volumeCache, true);

            // Local transform becomes the joint transform alone, or the sampled keyframe value
            // combined with jointTransform as the first operand of multiply.
            if (changed) {
                if (this.keyRange == null)
                    this.transform.set(this.jointTransform);
                else {
                    this.keyRange.getValue(this.transform);
                    this.transform.multiply(this.jointTransform, this.transform);
                }
                // Recomputing identity here keeps getMatrix and getTransform cheap; clearing
                // matrixCached forces getMatrix to rebuild matrixCache.
                this.identityTransform = this.transform.isIdentity();
                this.matrixCached = false;
            }
        }
        // Cached volumes depend on the visible and non-culled options, so a toggle of either
        // invalidates them.
        if ((oldFlags & (FinishedVisibility | FinishedCulling)) != 0)
            Model.clearVolumeCache(this.volumeCache);

        int geomFlagsUnion = 0;

        // Each geometry gets back-references to the model and this mesh before its own animation
        // state is refreshed.
        for (int geomIdx = 0; geomIdx < geometries.size(); geomIdx++) {
            GeometryData geomData = (GeometryData) geometries.get(geomIdx);

            geomData.model = model;
            geomData.mesh = this;
            geomData.getMaterial();

            AnimationContext geomAnimCtx = model.getAnimationContext();

            // The geometry bits 0x200 and 0x100 share values with ChangedMesh and ChangedAnim,
            // which the union test after the loop relies on.
            int geomFlags = geomData.dirtyFlags;
            // 0x200: vertices changed, 0x100: animation changed
            geomData.dirtyFlags &= ~0x200;
            geomData.dirtyFlags &= ~0x100;

            if ((geomFlags & 0x200) != 0 && geomData.rendererData != null)
                geomData.rendererData.updateVtx();

            if ((geomFlags & 0x100) != 0) {
                if (geomData.keyRange == null)
                    geomData.keyRange = new KeyRange();

                AnimGraph graph = geomAnimCtx.getAnimGraph();
                AnimNode keyFrameNode = graph == null ? null : graph.getKeyFrameNode();

                // Plain assignment: from here on, changed describes this geometry's vertex key
                // range plus its morph weights, not the mesh-level result above.
                changed = geomData.vertexData.computeKeyRange(geomData.keyRange, keyFrameNode);

                VertexData vertexData = geomData.getVertices();
                if (vertexData.hasMorphTargets()) {
                    MorphTargets morph = vertexData.morphTargets;
                    int numTargets = morph.targetVertexData.size();

                    // The name and weight arrays are reallocated only when the number of targets
                    // changes; otherwise they keep the previous pass's values for comparison.
                    if (geomData.targetNames == null || geomData.targetNames.length != numTargets)
                        geomData.targetNames = new String[numTargets];
                    if (geomData.targetWeights == null || geomData.targetWeights.length != numTargets)
                        geomData.targetWeights = new float[numTargets];
                    // A new flag array also rebuilds extraTargets with one Percent per target
                    // name. That map's iteration order fixes which array slot each target
                    // occupies.
                    if (morph.targetFlags == null || morph.targetFlags.length != numTargets) {
                        morph.targetFlags = new boolean[numTargets];
                        morph.extraTargets.clear();
                        for (String targetName : (Set<String>) morph.targetVertexData.keySet())
                            morph.extraTargets.put(targetName, new Percent());
                    }
                    // The active slots always hold exactly four entries, filled from the highest
                    // weights.
                    if (geomData.activeTargetNames == null)
                        geomData.activeTargetNames = new String[4];
                    if (geomData.activeTargetWeights == null)
                        geomData.activeTargetWeights = new float[4];

                    String[] nextTargetNames = geomData.targetNames;
                    float[] nextTargetWeights = geomData.targetWeights;
                    String[] nextActiveTargetNames = geomData.activeTargetNames;
                    float[] nextActiveTargetWeights = geomData.activeTargetWeights;

                    AnimGraph morphAnimGraph = geomAnimCtx.getAnimGraph();
                    if (morphAnimGraph != null) {
                        // All weights are zeroed first, so a target the graph does not mention
                        // ends up at weight 0.
                        for (Percent weight : (Collection<Percent>) morph.extraTargets.values())
                            weight.set(0);
                        morphAnimGraph.getTargets(model, morph.extraTargets);

                        int targetIdx = 0;
                        boolean morphChanged = false;
                        for (Map.Entry<String, Percent> e : (Set<Map.Entry<String, Percent>>) morph.extraTargets.entrySet()) {
                            final String newName = e.getKey();
                            final float newWeight = e.getValue().get();

                            VertexData vertices = morph.getTargetVertexData(newName);
                            String name;
                            float weight;
                            // A non-positive weight or a name with no target vertex data is stored
                            // as an empty slot (null, 0).
                            if (newWeight <= 0 || vertices == null) {
                                name = null;
                                weight = 0;
                            } else {
                                name = newName;
                                weight = newWeight;
                            }

                            // A slot counts as changed when its weight or its name differs from
                            // what the previous pass stored.
                            morphChanged |= nextTargetWeights[targetIdx] != weight ||
                                !Objects.equals(nextTargetNames[targetIdx], name);

                            nextTargetNames[targetIdx] = name;
                            nextTargetWeights[targetIdx] = weight;
                            // Zero-weight slots are flagged so the selection below skips them. The
                            // same array then marks slots already picked.
                            morph.targetFlags[targetIdx] = weight == 0;

                            targetIdx++;
                        }
                        changed |= morphChanged;
                        if (morphChanged) {
                            // Select up to four targets with the highest weights
                            int maxActiveTargets = MathFunc.min(4, nextTargetNames.length);
                            int numActiveTargets = 0;
                            for (; numActiveTargets < maxActiveTargets; numActiveTargets++) {
                                int selectedTarget = -1;
                                float selectedWeight = 0;
                                for (int ti = 0; ti < nextTargetNames.length; ti++) {
                                    if (!morph.targetFlags[ti]
                                            && (selectedTarget == -1 || selectedWeight < nextTargetWeights[ti])) {
                                        selectedWeight = nextTargetWeights[ti];
                                        selectedTarget = ti;
                                    }
                                }
                                // Stops early when no slot remains or only zero weights are left,
                                // leaving fewer than four active targets.
                                if (selectedTarget == -1 || selectedWeight == 0)
                                    break;

                                morph.targetFlags[selectedTarget] = true;
                                nextActiveTargetNames[numActiveTargets] = nextTargetNames[selectedTarget];
                                nextActiveTargetWeights[numActiveTargets] =
                                    selectedWeight;
                            }

                            // Slots past the last pick are cleared so stale targets from an
                            // earlier pass are not drawn.
                            Arrays.fill(nextActiveTargetNames, numActiveTargets, 4, null);
                            Arrays.fill(nextActiveTargetWeights, numActiveTargets, 4, 0);
                        }
                    } else {
                        // With no animation graph, every target is switched off, and the active
                        // slots are cleared only if something was actually on.
                        boolean morphChanged = false;

                        int i = 0;
                        for (int f = morph.getNumTargets(); i < f; i++) {
                            morphChanged |= nextTargetWeights[i] != 0 || nextTargetNames[i] != null;
                            nextTargetNames[i] = null;
                            nextTargetWeights[i] = 0;
                        }
                        changed |= morphChanged;

                        if (morphChanged) {
                            Arrays.fill(nextActiveTargetNames, null);
                            Arrays.fill(nextActiveTargetWeights, 0);
                        }
                    }
                }

                if (changed && geomData.rendererData != null)
                    geomData.rendererData.updateAnim();
                // Skinning results are dropped whenever the vertices carry skinning or anything
                // changed, so they are recomputed on demand.
                if (geomData.faceData.vertices.hasSkinning() | changed) {
                    geomData.skinningMatrices = null;
                    geomData.skinningVertices = null;
                    geomData.skinningNormals = null;
                    geomData.skinningTangents = null;
                    geomData.faceData.vertices.hasSkinning();
                }
            }
            // The union collects every geometry's pre-clear dirty bits, leaving out 0x1000.
            geomFlagsUnion |= geomFlags & ~0x1000;
        }

        // Because geometry bits 0x100 and 0x200 match ChangedAnim and ChangedMesh, a changed
        // geometry clears this mesh's cache.
        if ((geomFlagsUnion & (ChangedAnim | ChangedMesh)) != 0)
            this.volumeCache.clear();

        int childFlags = 0;

        // Children are updated after this mesh's own transform and geometries, each with the same
        // model.
        for (int c = 0; c < this.childs.size(); c++)
            childFlags |= ((Mesh) this.childs.get(c)).updateAnimation(model);

        // This mesh's volumes enclose its children, so any child change bit invalidates them.
        if ((childFlags & AnimFlags) != 0)
            Model.clearAllVolumeCache(this.volumeCache);

        return oldFlags | geomFlagsUnion | childFlags;
    }

    /**
     * Marks animation and hierarchy as changed and forgets the joint stamp, so the next
     * updateAnimation recomputes everything for the whole subtree.
     */
    final void reset() {
        this.invalidateAnimation(false);
        this.onHierarchyChanged();
        this.animUpdateStamp = -1;

        for (int i = 0; i < this.geometries.size(); i++)
            ((GeometryData) this.geometries.get(i)).reset();

        for (int i = 0; i < this.childs.size(); i++)
            ((Mesh) this.childs.get(i)).reset();
    }

    /**
     * Every name written must already be present in strings, since only its index is stored.
     * Layout must stay in step with read and GeometryData.read.
     */
    final void write(ByteOutputStream out, Array strings) throws IOException {
        final byte version = 1;
        out.writeByte(version);
        out.writeInt(strings.indexOf(this.name));

        int geomSize = this.geometries.size();
        out.writeInt(geomSize);
        for (int i = 0; i < geomSize; i++) {
            GeometryData geomData = (GeometryData) this.geometries.get(i);
            // These constant bytes are part of the geometry record layout and are written as they
            // stand.
            out.writeByte((byte) 2);
            FaceData fd = geomData.faceData;
            out.writeByte((byte) 0);
            Faces faces = fd.faces;
            out.writeByte((byte) 0);
            out.writeInt(faces.count);
            out.writeInts(faces.indices, 0, faces.indices.length);
            fd.vertices.writeVertexData(out, strings);
            out.writeFloat(fd.tangentOrientation);

            // userData tag: 0 for null, 1 for an Integer value, 2 for a String index, 3 for an
            // AssetKey name index. The class must match exactly, so any other type, subclasses
            // included, throws IllegalArgumentException.
            if (geomData.userData == null)
                out.writeByte((byte) 0);
            else {
                Class cls = geomData.userData.getClass();
                if (cls == Integer.class) {
                    out.writeByte((byte) 1);
                    out.writeInt((Integer) geomData.userData);
                } else if (cls == String.class) {
                    out.writeByte((byte) 2);
                    out.writeInt(strings.indexOf((String) geomData.userData));
                } else if (cls == AssetKey.class) {
                    out.writeByte((byte) 3);
                    AssetKey key = (AssetKey) geomData.userData;
                    out.writeInt(strings.indexOf(key.name));
                } else
                    throw new IllegalArgumentException();
            }

            out.writeInt(geomData.dirtyFlags);

            // Each optional bounding shape is preceded by a presence boolean.
            Model.writeBoolean(out, geomData.box != null);
            if (geomData.box != null)
                Model.writeBox(out, geomData.box);
            Model.writeBoolean(out, geomData.sphere != null);
            if (geomData.sphere != null)
                Model.writeSphere(out, geomData.sphere);
            Model.writeBoolean(out, geomData.cylinder != null);
            if (geomData.cylinder != null)
                Model.writeCylinder(out, geomData.cylinder);
            Model.writeBoolean(out, geomData.capsule != null);
            if (geomData.capsule != null)
                Model.writeCapsule(out, geomData.capsule);
        }

        // Zero is written when there are no keyframes, which read treats as absent.
        int numTransforms = this.transforms == null ? 0 : this.transforms.size();
        out.writeInt(numTransforms);
        if (numTransforms > 0)
            KeyFrame.write(out, this.transforms, Transform.class);

        int childSize = this.childs.size();
        out.writeInt(childSize);
        for (int i = 0; i < childSize; i++)
            ((Mesh) this.childs.get(i)).write(out, strings);

        // Flags are stored as they are, pending change bits included.
        out.writeInt(this.flags);
        Model.writeBoolean(out, this.jointLink != null);
        if (this.jointLink != null)
            out.writeInt(strings.indexOf(this.jointLink));
    }

    /**
     * First removes this mesh from its source mesh's sharing set under the source's lock.
     * duplicate creates that set in the same step that sets parent, so it exists here. Then it
     * frees GL resources of each geometry's renderer data, face data and both vertex sets, and
     * recurses; the boolean parameters are only passed on to children.
     */
    final void destroyGl(IGL gl, boolean geometries, boolean faceData, boolean verticies) {
        if (this.parent != null) {
            Mesh parent = this.parent;
            synchronized (parent) {
                parent.sharingMeshes.remove(this);
            }
        }

        for (int i = 0; i < this.geometries.size(); i++) {
            GeometryData geomData = (GeometryData) this.geometries.get(i);

            if (geomData.rendererData != null)
                geomData.rendererData.destroy(gl);
            if (geomData.getFaceData().rendererData != null)
                geomData.getFaceData().rendererData.destroy(gl);

            GeometryData.destroyVertices(gl, geomData.getVertices());
            GeometryData.destroyVertices(gl, geomData.vertexData);
        }
        for (int i = 0; i < this.childs.size(); i++)
            ((Mesh) this.childs.get(i)).destroyGl(gl, geometries, faceData, verticies);
    }

    /**
     * Collects into out the key times of this mesh's transforms, each geometry's vertex morph
     * keys, and all descendants.
     */
    final void listKeyTimes(Set out, Animation anim) {
        if (this.transforms != null)
            this.transforms.listKeyTimes(out, anim);

        for (int i = 0; i < this.geometries.size(); i++) {
            VertexData vd = ((GeometryData) this.geometries.get(i)).getVertices();
            if (vd.morph != null)
                vd.morph.listKeyTimes(out, anim);
        }
        for (int i = 0; i < this.childs.size(); i++)
            ((Mesh) this.childs.get(i)).listKeyTimes(out, anim);
    }

    /**
     * True when any mesh in the subtree has keyframes or any geometry has skinning, morphing or
     * morph targets. Only such geometries get prepareSkinning, and keyframed meshes have their
     * animation invalidated.
     */
    final boolean prepareSkinning() {
        boolean isAnimated = this.transforms != null;
        if (isAnimated) {
            this.invalidateAnimation(false);
        }

        for (int i = 0; i < this.geometries.size(); i++) {
            GeometryData data = (GeometryData) this.geometries.get(i);
            boolean dataAnimated =
                    data.faceData.vertices.hasSkinning() || data.faceData.vertices.hasMorphing() || data.faceData.vertices.hasMorphTargets();
            if (dataAnimated)
                data.prepareSkinning();

            isAnimated |= dataAnimated;
        }
        for (int i = 0; i < this.childs.size(); i++)
            isAnimated |= ((Mesh) this.childs.get(i)).prepareSkinning();

        return isAnimated;
    }

    public final void addChild(Mesh mesh) {
        // Only the mesh itself is rejected.
        if (mesh == this)
            throw new IllegalArgumentException();
        this.childs.add(mesh);
    }

    @Override
    public final void addChild(Object child) {
        // A non-Mesh argument fails here with ClassCastException.
        this.addChild((Mesh) child);
    }

    public final void addGeometry(GeometryData geometryData) {
        this.geometries.add(geometryData);
    }

    /**
     * The context-loss counterpart of destroyGl: no GL object is needed; renderer data is handed
     * to Renderer.onContextLost and vertex buffers are released, recursively for children.
     */
    final void onContextLost() {
        for (int i = 0; i < this.geometries.size(); i++) {
            GeometryData geomData = (GeometryData) this.geometries.get(i);
            Renderer.onContextLost(geomData.rendererData);
            Renderer.onContextLost(geomData.getFaceData().rendererData);
            GeometryData.releaseVertices(geomData.getVertices());
            GeometryData.releaseVertices(geomData.vertexData);
        }
        for (int i = 0; i < this.childs.size(); i++)
            ((Mesh) this.childs.get(i)).onContextLost();
    }

    public final int compareTo(Mesh other) {
        // Orders by name; a null name on either side throws NullPointerException.
        return this.name.compareTo(other.name);
    }

    @Override
    public final int compareTo(Object other) {
        return this.compareTo((Mesh) other);
    }

    @Override
    public final void destroy(IGL gl) {
        // The three flags only pass down to children in destroyGl, so their values do not change
        // what is freed here.
        this.destroyGl(gl, false, false, false);
    }

    /**
     * Create a new instance of a mesh from all fields of this mesh.
     *
     * @param childs     Whether to duplicate all child meshes.
     * @param geometries Whether to duplicate all geometries.
     * @param data       Passed on to the duplicated geometries.
     * @return Duplicate of mesh.
     */
    public final Mesh duplicate(boolean childs, boolean geometries, boolean data) {
        Mesh copy = new Mesh();
        copy.name = this.name;
        copy.jointLink = this.jointLink;
        // Geometries, keyframes and children start shared. The transforms KeyFrame stays shared in
        // every case, so transform() on either mesh changes both.
        copy.geometries = this.geometries;
        copy.transforms = this.transforms;
        copy.childs = this.childs;
        copy.flags = this.flags;

        if (geometries) {
            // Fresh geometries need their own key range, so the copy's animation is marked for a
            // full recompute.
            copy.keyRange = null;
            copy.invalidateAnimation(false);

            Array originalData = copy.geometries;
            copy.geometries = new Array(originalData.size());
            for (GeometryData geometry : (Iterable<GeometryData>) originalData)
                copy.geometries.add(geometry.duplicate(data));
            copy.dataDuplicated = data;
        }

        Array originalChilds = copy.childs;
        // The children list is always a new Array; with childs false it holds the same child
        // instances as the source.
        copy.childs = new Array(originalChilds.size());
        for (Mesh child : (Iterable<Mesh>) originalChilds) {
            if (childs)
                child = child.duplicate(childs, geometries, data);
            copy.addChild(child);
        }
        // Only geometry-duplicating copies are registered with the source, and that is where
        // useTangents looks them up.
        if (copy.geometries != this.geometries) {
            Mesh parent = this.parent != null ? this.parent : this;
            copy.parent = parent;
            synchronized (parent) {
                if (parent.sharingMeshes == null)
                    parent.sharingMeshes = new WeakHashMap<>();
                parent.sharingMeshes.put(copy, null);
            }
        }
        return copy;
    }

    @Override
    public final Mesh getChild(int c) {
        return (Mesh) this.childs.get(c);
    }

    public final Array<Mesh> getChilds() {
        return this.childs;
    }

    @Override
    public final Iterable getCullableNodes() {
        // Avoids building a concatenation when one side is empty; otherwise children come before
        // geometries.
        return this.childs.isEmpty() ? this.geometries :
                (this.geometries.isEmpty() ? this.childs : Iterables.concat(this.childs, this.geometries));
    }

    public final Array<GeometryData> getGeometries() {
        return this.geometries;
    }

    public final String getLinkToJoint() {
        return this.jointLink;
    }

    /**
     * Returns the internal cached matrix, not a copy, and null for an identity transform. The
     * value reflects the last updateAnimation, not pending setTransform calls.
     */
    public final Mat4x4 getMatrix() {
        if (this.identityTransform)
            return null;
        if (!this.matrixCached) {
            this.matrixCached = true;
            this.transform.getMatrix(this.matrixCache);
        }
        return this.matrixCache;
    }

    @Override
    public final Mat4x4 getMatrix(Mat4x4 dest) {
        Mat4x4 mat = this.getMatrix();
        if (mat == null) {
            dest.setIdentity();
            return null;
        }
        dest.set(mat);
        return dest;
    }

    @Override
    public final int getNumChilds() {
        return this.childs.size();
    }

    /**
     * Counts only this mesh's own geometries, not its children; the same holds for the index and
     * vertex counts below.
     */
    public final int getNumFaces() {
        int n = 0;
        for (int i = 0; i < this.geometries.size(); i++)
            n += ((GeometryData) this.geometries.get(i)).getFaceData().getNumFaces();
        return n;
    }

    public final int getNumGeometries() {
        return this.geometries.size();
    }

    public final int getNumIndices() {
        int n = 0;
        for (int i = 0; i < this.geometries.size(); i++)
            n += ((GeometryData) this.geometries.get(i)).getFaceData().getNumIndices();
        return n;
    }

    public final int getNumVertices() {
        int n = 0;
        for (int i = 0; i < this.geometries.size(); i++)
            n += ((GeometryData) this.geometries.get(i)).getFaceData().getNumVertices();
        return n;
    }

    /**
     * Returns the live internal Transform, or null when it is identity.
     */
    public final Transform getTransform() {
        return this.identityTransform ? null : this.transform;
    }

    @Override
    public final Transform getTransform(Transform dest) {
        Transform tm = this.getTransform();
        if (tm == null) {
            dest.setIdentity();
            return null;
        }
        dest.set(tm);
        return dest;
    }

    public final KeyFrame getTransforms() {
        return this.transforms;
    }

    @Override
    public final IVolume getVolume(int flags) {
        flags = VolumeOptions.withDefaultType(flags, VolumeType.BOX);
        if (this.childs.isEmpty())
            flags = VolumeOptions.withoutSubObjectsFlag(VolumeOptions.withoutNonCulledFlag(flags));
        boolean nonCulled = VolumeOptions.hasNonCulledFlag(flags);
        boolean visible = VolumeOptions.hasVisibleFlag(flags);
        if (visible && !this.isVisible() || nonCulled && this.isCulled())
            return null;
        // Bit 0x10000000 of the options selects softMode.
        boolean softMode = (flags & 0x10000000) != 0;
        // A transformed mesh is wrapped in an oriented volume only when the caller did not pass
        // the oriented option.
        boolean oriented = !this.identityTransform && !VolumeOptions.hasOrientedFlag(flags);
        boolean specOrientation = oriented && softMode;
        boolean categorize = !VolumeOptions.hasSubObjectsFlag(flags);

        int volumeKey = Model.volumeCacheKey(flags, specOrientation, nonCulled, visible, categorize);
        // A specOrientation volume shares its key with the oriented wrapper below, so it is not cached.
        IVolume vol = specOrientation ? null : (IVolume) this.volumeCache.get(volumeKey);
        if (vol == null) {
            vol = VisibilityVolumes.computeMeshVolume(flags, this, softMode, specOrientation, categorize, visible,
                    nonCulled);
            if (!specOrientation)
                vol = (IVolume) this.volumeCache.set(volumeKey, vol);
        }
        // The oriented wrapper is rebuilt from the current matrix on every such call and replaces
        // the cache entry under the specOrientation key.
        if (oriented && !specOrientation)
            vol = (IVolume) this.volumeCache.set(Model.volumeCacheKey(flags, true, nonCulled, visible, categorize),
                    OrientedVolume.of(vol, this.getMatrix()));
        return vol;
    }

    @Override
    public final boolean isCulled() {
        // Culled state is kept in bit 0x40.
        return (this.flags & PickableFlag) != 0;
    }

    public final boolean isDrawBoundingVolume() {
        return (this.flags & DrawBoundsFlag) != 0;
    }

    public final boolean isLinkedToJoint() {
        return this.jointLink != null;
    }

    @Override
    public final boolean isVisible() {
        return (this.flags & VisibleFlag) != 0;
    }

    public final boolean isVisibleAndNotCulled() {
        // Masks both bits: true only for 0x20 alone. Flags 0x60 (visible and culled) give 0x60 and
        // return false.
        return (this.flags & (VisibleFlag | PickableFlag)) == VisibleFlag;
    }

    public final void onAnimationChanged() {
        this.invalidateAnimation(true);
    }

    public final void onHierarchyChanged() {
        // The cached volumes are cleared on the next updateAnimation.
        this.flags |= ChangedMesh;
    }

    public final boolean removeChild(Mesh child) {
        return this.childs.remove(child);
    }

    public final boolean removeGeometry(GeometryData data) {
        return this.geometries.remove(data);
    }

    public final Array<Mesh> setChilds(Array<Mesh> childs) {
        Array old = this.childs;
        // A null argument becomes an empty list. The old list is returned to the caller and no
        // change bit is raised.
        this.childs = childs == null ? new Array(0) : childs;
        return old;
    }

    @Override
    public final void setCulled(boolean culled) {
        // FinishedCulling is raised only on a real transition, so repeating the same value keeps
        // the cached volumes.
        boolean oldCulled = (flags & PickableFlag) != 0;
        if (oldCulled != culled) {
            if (culled)
                this.flags |= PickableFlag;
            else
                this.flags &= ~PickableFlag;
            this.flags |= FinishedCulling;
        }
    }

    public final void setDrawBoundingVolume(boolean draw) {
        if (draw)
            this.flags |= DrawBoundsFlag;
        else
            this.flags &= ~DrawBoundsFlag;
    }

    public final Array setGeometries(Array datas) {
        Array old = this.geometries;
        // Same contract as setChilds: null becomes empty, the old list is returned, no change bit.
        this.geometries = datas == null ? new Array(0) : datas;
        return old;
    }

    public final void setLinkToJoint(String jointName) {
        this.jointLink = jointName;
    }

    @Override
    public final void setTransform(Transform tm) {
        // A single transform becomes a one-key KeyFrameTransform at time 0, and null removes
        // keyframes. Either way the change takes effect on the next updateAnimation.
        if (tm != null) {
            KeyFrame keyFrame = new KeyFrameTransform(1);
            keyFrame.insert(0, tm);
            this.setTransforms(keyFrame);
        } else
            this.setTransforms(null);
    }

    public final void setTransforms(KeyFrame keys) {
        this.transforms = keys;
        this.invalidateAnimation(true);
    }

    public final void setVisible(boolean visible) {
        boolean isVisible = (flags & VisibleFlag) != 0;
        // Like setCulled, FinishedVisibility is raised only when the visible bit actually flips.
        if (isVisible != visible) {
            if (visible)
                this.flags |= VisibleFlag;
            else
                this.flags &= ~VisibleFlag;
            this.flags |= FinishedVisibility;
        }
    }

    @Override
    public final String toString() {
        // May return null, since name is never required.
        return this.name;
    }

    @Override
    public final void transform(Transform tm) {
        // Composes tm into the existing keys in place: with no keys tm becomes the single key at
        // time 0; otherwise every key is multiplied by tm.
        if (this.transforms == null)
            this.transforms = new KeyFrame(1);

        if (this.transforms.isEmpty())
            this.transforms.insert(0, tm);
        else
            KeyFrameTransform.multiply(this.transforms, tm, false);

        this.invalidateAnimation(true);
    }

    @Deprecated
    public final void useTangents(boolean[] useThisUvMap) {
        TangentBasis tb = new TangentBasis();
        Array buffer = new Array(2);

        boolean modified = false;

        for (int geometryIdx = 0, numGeoms = MathFunc.min(this.getNumGeometries(), useThisUvMap.length);
             geometryIdx < numGeoms; geometryIdx++) {
            if (!useThisUvMap[geometryIdx])
                continue;

            GeometryData geometryData =
                    (GeometryData) this.getGeometries().get(geometryIdx);
            buffer.clear();

            VertexData vd = geometryData.getVertices();
            Vec3Array positions = vd.positions;
            Vec3Array normals = vd.normals;
            Vec2Array uvMap = vd.texCoords;
            // Geometries lacking positions, normals or UVs are left untouched.
            if (positions == null || uvMap == null || normals == null)
                continue;

            Faces faces = geometryData.getFaceData().faces;
            final int numFaces = faces.getNumFaces();
            final int vtxCount = positions.length;

            int[] indices = new int[3];

            Vec3Array tangents;
            // Reuses existing tangents only when orientation is still 0, zeroing the vertices that
            // faces use. A geometry that already has an orientation is skipped.
            if (vd.tangents == null)
                tangents = new Vec3Array(vtxCount);
            else if (geometryData.getFaceData().tangentOrientation == 0) {
                tangents = vd.tangents;
                for (int faceIdx = 0; faceIdx < numFaces; faceIdx++) {
                    faces.get(faceIdx, indices);
                    for (int i = 0; i < 3; i++)
                        tangents.setZero(indices[i]);
                }
            } else
                continue;

            Vec3 tanSpaceU = new Vec3();
            Vec3 tanSpaceV = new Vec3();

            Vec3 face = new Vec3();
            Vec3 tmp = new Vec3();

            int numUpFaces = 0;
            int numDownFaces = 0;
            boolean[] upFaces = new boolean[numFaces];

            for (int faceIdx = 0; faceIdx < numFaces; faceIdx++) {
                faces.get(faceIdx, indices);
                Vec3 vtxA = tb.vertexBase;
                Vec3 vtxB = tb.edgeA;
                Vec3 vtxC = tb.edgeB;
                positions.get(indices[0], vtxA);
                positions.get(indices[1], vtxB);
                positions.get(indices[2], vtxC);
                // Face normal from the cross product of two edge vectors built from the three
                // corners, then normalized, used only for the handedness test.
                face.cross(vtxB.subtract(vtxA, vtxB), vtxC.subtract(vtxA, vtxC));
                face.normalize();
                tb.computeTangentBasis(positions, uvMap, indices, tanSpaceU, tanSpaceV);

                // Handedness is the sign of (U × V) · normal; exactly 0 counts as right-handed.
                // Every face adds its U tangent to all three of its vertices.
                final boolean isRightHanded = tmp.cross(tanSpaceU, tanSpaceV).dot(face) >= 0;
                if (isRightHanded)
                    numUpFaces++;
                else
                    numDownFaces++;
                upFaces[faceIdx] = isRightHanded;

                tangents.add(indices[0], tanSpaceU);
                tangents.add(indices[1], tanSpaceU);
                tangents.add(indices[2], tanSpaceU);
            }
            // Splitting needs both handedness kinds present and vd.physic false.
            boolean split = numUpFaces > 0 && numDownFaces > 0 && !vd.physic;

            if (split) {
                Log.printf("Split tangents: %d/%d\n", numDownFaces, numUpFaces);

                Face face1 = new Face();
                // Right-handed faces (numUpFaces of them) go to negFaces, the others to posFaces.
                // buffer index 0 gets posFaces with orientation -1 and index 1 negFaces with +1;
                // both share the original vertex data.
                Faces negFaces = new Faces(numUpFaces);
                Faces posFaces = new Faces(numDownFaces);

                int negFaceIdx = 0;
                int posFaceIdx = 0;

                for (int faceIdx = 0; faceIdx < faces.getNumFaces(); faceIdx++) {
                    faces.get(faceIdx, face1);
                    boolean isRightHand = upFaces[faceIdx];
                    if (isRightHand) {
                        negFaces.set(negFaceIdx, face1);
                        negFaceIdx++;
                    } else {
                        posFaces.set(posFaceIdx, face1);
                        posFaceIdx++;
                    }
                }
                FaceData posFaceData = new FaceData(posFaces, geometryData.getVertices());
                posFaceData.tangentOrientation = -1;
                buffer.add(geometryData.with(posFaceData));

                FaceData negFaceData = new FaceData(negFaces, geometryData.getVertices());
                negFaceData.tangentOrientation = 1;
                buffer.add(geometryData.with(negFaceData));
            } else {
                // Without a split the majority wins: 5 right-handed versus 2 gives 1, and a tie or
                // no faces gives -1.
                geometryData.getFaceData().tangentOrientation =
                        numUpFaces > numDownFaces ? 1 : -1;
            }

            GeometryData changedData;
            if (split) {
                changedData = geometryData;
                for (int part = 0; part < 2; part++) {
                    changedData = (GeometryData) buffer.get(part);
                    faces = changedData.getFaceData().faces;
                    faces.getNumFaces();
                    boolean posOrientation = part == 0;
                    indices = new int[3];
                    tanSpaceU = new Vec3();

                    int numOrientedFaces = faces.getNumFaces();

                    // Part 0 zeroes the whole tangent array before accumulating; part 1 zeroes
                    // only its own faces' vertices, so part 0's values survive on vertices part 1
                    // does not use.
                    if (!posOrientation) {
                        for (int faceIdx = 0; faceIdx < numOrientedFaces; faceIdx++) {
                            faces.get(faceIdx, indices);
                            for (int i = 0; i < 3; i++)
                                tangents.setZero(indices[i]);
                        }
                    } else
                        tangents.setZero();

                    for (int faceIdx = 0; faceIdx < numOrientedFaces; faceIdx++) {
                        faces.get(faceIdx, indices);
                        tb.computeTangentBasis(positions, uvMap, indices, tanSpaceU, null);
                        tangents.add(indices[0], tanSpaceU);
                        tangents.add(indices[1], tanSpaceU);
                        tangents.add(indices[2], tanSpaceU);
                    }
                    // Runs over all vtxCount vertices after each part, since both parts write into
                    // the same tangent array.
                    TangentBasis.orthogonalizeNormals(vtxCount, normals, tangents);
                }
            } else {
                TangentBasis.orthogonalizeNormals(vtxCount, normals, tangents);
                changedData = geometryData;
            }

            vd.tangents = tangents;

            // After a split this is the second part, the last one processed.
            changedData.onVerticesChanged(split);

            // buffer holds two entries only after a split. The first part replaces the geometry in
            // place and the second is appended; numGeoms was fixed when the loop started, so
            // appended parts are not revisited.
            if (buffer.size() == 2) {
                GeometryData pos = (GeometryData) buffer.get(0);
                GeometryData neg = (GeometryData) buffer.get(1);
                this.getGeometries().set(geometryIdx, pos);
                this.addGeometry(neg);
                modified = true;

                geometryData.release();
            }
        }

        // Each registered copy gets fresh duplicates of its source's geometries, made with the
        // copy's own data flag, and its old ones are released. Copies register with their source,
        // so on a copy sharingMeshes is null and nothing is pushed.
        if (modified) {
            synchronized (this) {
            WeakHashMap sharing = this.sharingMeshes;
            if (sharing != null) {
                for (Mesh node : (Set<Mesh>) sharing.keySet()) {
                    if (this == node)
                        continue;

                    Mesh data = node.parent;
                    if (data == null)
                        throw new IllegalStateException();

                    Array oldGeoms = node.geometries;
                    Array geomxs = data.geometries;
                    // Array identity tells whether the copy already points at the source's list;
                    // only a separate list is rebuilt.
                    if (oldGeoms != geomxs) {
                        final boolean duplicateData = node.dataDuplicated;
                        Array newGeoms = new Array(geomxs.size());
                        for (int i = 0; i < geomxs.size(); i++)
                            newGeoms.add(((GeometryData) geomxs.get(i)).duplicate(duplicateData));
                        node.geometries = newGeoms;

                        for (GeometryData old : (Iterable<GeometryData>) oldGeoms)
                            old.release();
                        oldGeoms.clear();
                    }
                }
            }
            }
        }
    }
}
