/*
 * Draws a tree of models on the GL backend through the engine's renderer. render hands a Model to
 * renderModel, which pushes each transform, recurses into child models and sends each mesh to
 * renderMesh. renderMesh picks a shader for each visible geometry, then takes one of four draw
 * paths: keyframe morphing, morph targets, skinning or a plain indexed draw. Index, vertex and
 * skin buffers are built lazily and cached on each object's HwData; version stamps decide when
 * they are filled again. Many working fields are reused scratch space, so calls on one instance
 * must not overlap.
 */
package app.render;

import app.render.SkinPartitioner.PartitionResult;
import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.log.Log;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.shader.ShaderIn;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Keeps no scene state of its own; per-draw flags such as texCoordsEnabled, activeShader, scaled
 * and currentModel live on the shared Renderer, so the order in which these methods set and read
 * them matters.
 */
public final class ModelRenderer implements IRenderer {

    /**
     * Scratch for the three corner indices of one triangle, filled by Faces.get in
     * createNormalBatch.
     */
    private final int[] faceIndices = new int[3];

    /**
     * The vector pairs below hold one value from each of two keyframes during interpolation; the
     * unnumbered member of each pair also receives results.
     */
    private final Vec3 tmpPosition = new Vec3();
    private final Vec3 tmpPosition1 = new Vec3();

    private final Vec2 tmpTexCoord = new Vec2();
    private final Vec2 tmpTexCoord1 = new Vec2();

    private final Vec3 tmpNormal = new Vec3();
    private final Vec3 tmpNormal1 = new Vec3();
    private final Vec3 tmpTangent = new Vec3();
    private final Vec3 tmpTangent1 = new Vec3();
    /**
     * tmpVertex, tmpTangent, tmpNormal and tmpBinormal are shared input between the normal-batch
     * loops and putTangentVertices, which overwrites them.
     */
    private final Vec3 tmpVertex = new Vec3();
    private final Vec3 tmpVertex1 = new Vec3();
    private final Vec3 tmpBinormal = new Vec3();
    /**
     * Chunk buffer for interpolateVertices and fillBindPoseVertices; both size their chunks from
     * this length of 16384 floats.
     */
    private final float[] scratchFloats = new float[16384];
    /**
     * Up to four morph targets, their buffers and their weights; slot i of each array refers to
     * the same target.
     */
    private final VertexData[] hwVertexData = new VertexData[4];
    private final VertexBuffer[] morphVertexBuffers = new VertexBuffer[4];
    private final float[] morphWeights = new float[4];
    /**
     * In a culling pass only bounding volumes are drawn, with culling and shaders switched off.
     */
    private final boolean cullingPass;
    /**
     * In a pick pass each geometry is drawn as normal/tangent lines instead of shaded triangles.
     */
    private final boolean pickPass;
    public Renderer renderer;
    /**
     * pickMode turns on colour picking in renderModel; pickFirst chooses whether the picking
     * colour is set once per top-level model or once per geometry.
     */
    public boolean pickMode;
    public boolean pickFirst;
    public Picker picker;

    /**
     * Picking starts off and picker stays null until a caller assigns one.
     */
    public ModelRenderer(Renderer renderer, boolean cullingPass, boolean pickPass) {
        this.renderer = renderer;
        this.cullingPass = cullingPass;
        this.pickPass = pickPass;
        this.pickMode = false;
        this.pickFirst = true;
        this.picker = null;
    }

    // floats in position
    private final static int PositionFloats = 3;
    // floats in texCoord
    private final static int TexCoordFloats = 2;
    // floats in normal
    private final static int NormalFloats = 3;
    // floats in tangent
    private final static int TangentFloats = 3;
    // floats in texCoord2
    private final static int TexCoord2Floats = 2;

    /**
     * Builds a line batch showing each face corner's normal, and its tangent and binormal when
     * tangents exist. Vertices are taken per face corner, so a vertex shared by three faces is
     * drawn three times. Returns null when either keyframe lacks normals; the caller must free a
     * returned batch.
     */
    private Batch createNormalBatch(GeometryData geom) {
        Batch batch = null;

        int vertexCount = 0;

        // A range that is not a single value lies between two keyframes, so every value is blended
        // at fraction t.
        if (!geom.getVertexDataRange().isSingleValue()) {
            final KeyRange range = geom.getVertexDataRange();
            final VertexData v0 = (VertexData) range.getPrevious();
            final VertexData v1 = (VertexData) range.getNext();

            float t = range.getT();

            if (v0.normals == null || v1.normals == null) return null;

            final Faces faces = geom.getFaceData().faces;
            int numFaces = faces.getNumFaces();
            // Two line ends per corner, or six for three lines; for example 10 faces give 60
            // vertices, or 180 with tangents.
            if (v0.tangents == null || v1.tangents == null) {
                // normal
                vertexCount = numFaces * 2 * 3;
            } else {
                // normal and tangent
                vertexCount = numFaces * 6 * 3;
            }

            batch = IxleDex.get().getRenderer().getBatch();

            // Index count equals vertex count, since each line end gets its own index.
            batch.reserve(vertexCount, vertexCount, 1);
            batch.alloc(false, false, true);

            // The tangent test here must match the one that sized the batch, or the reserved space
            // would not fit.
            if (v0.tangents == null || v1.tangents == null) {
                for (int f = 0; f < numFaces; f++) {
                    faces.get(f, faceIndices);
                    for (int j = 0; j < 3; j++) {
                        int vi = faceIndices[j];
                        // The first argument is tmpVertex itself; its get must finish before
                        // interpolateNoCheck overwrites it.
                        tmpVertex.interpolateNoCheck(v0.positions.get(vi, tmpVertex), v1.positions.get(vi, tmpVertex1), t);
                        tmpNormal.interpolateNoCheck(v0.normals.get(vi, tmpNormal), v1.normals.get(vi, tmpNormal1), t);

                        putNormalLine(batch, tmpVertex, tmpNormal);
                    }
                }

                // putNormalLine writes no indices, so they are emitted here in one call after all
                // vertices.
                batch.putIndices();
            } else {
                // tangentOrientation scales the binormal in putTangentVertices, choosing its
                // direction.
                int bo = geom.getFaceData().tangentOrientation;
                int idx = 0;
                for (int f = 0; f < numFaces; f++) {
                    faces.get(f, faceIndices);
                    for (int j = 0; j < 3; j++) {
                        int vi = faceIndices[j];
                        tmpVertex.interpolateNoCheck(v0.positions.get(vi, tmpVertex), v1.positions.get(vi, tmpVertex1), t);
                        tmpTangent.interpolateNoCheck(v0.tangents.get(vi, tmpTangent), v1.tangents.get(vi, tmpTangent1), t);
                        tmpNormal.interpolateNoCheck(v0.normals.get(vi, tmpNormal), v1.normals.get(vi, tmpNormal1), t);

                        putTangentVertices(batch, idx, bo);
                        // Each corner adds six vertices, so the next base index moves by six.
                        idx += 6;
                    }
                }
            }

        } else {
            // Called before the vertex arrays are read; the morphing draw path does the same
            // before filling buffers.
            geom.onVerticesAccess(true, true);
            final VertexData current = (VertexData) geom.getVertexDataRange().getPrevious();

            if (current.normals == null) return null;

            final Faces faces = geom.getFaceData().faces;
            int numFaces = faces.getNumFaces();
            if (current.tangents == null) {
                // normal
                vertexCount = numFaces * 2 * 3;
            } else {
                // normal and tangent
                vertexCount = numFaces * 6 * 3;
            }

            batch = IxleDex.get().getRenderer().getBatch();

            batch.reserve(vertexCount, vertexCount, 1);
            batch.alloc(false, false, true);

            if (current.tangents == null) {
                for (int f = 0; f < numFaces; f++) {
                    faces.get(f, faceIndices);
                    for (int j = 0; j < 3; j++) {
                        int vi = faceIndices[j];

                        // set copies from tmpVertex into itself, since get wrote into the same
                        // vector.
                        tmpVertex.set(current.positions.get(vi, tmpVertex));
                        tmpNormal.set(current.normals.get(vi, tmpNormal));
                        putNormalLine(batch, tmpVertex, tmpNormal);
                    }
                }

                batch.putIndices();
            } else {
                int bo = geom.getFaceData().tangentOrientation;
                int idx = 0;
                for (int f = 0; f < numFaces; f++) {
                    faces.get(f, faceIndices);
                    for (int j = 0; j < 3; j++) {
                        int vi = faceIndices[j];

                        tmpVertex.set(current.positions.get(vi, tmpVertex));
                        tmpTangent.set(current.tangents.get(vi, tmpTangent));
                        tmpNormal.set(current.normals.get(vi, tmpNormal));

                        putTangentVertices(batch, idx, bo);
                        idx += 6;
                    }
                }
            }
        }

        return batch;
    }

    /**
     * Returns the geometry's own VAO when VAOs are on and one can be had, otherwise the VAO
     * already current in the state cache, so drawing still works without per-geometry VAOs.
     */
    private final HwVao getVao(IGL gl, HwData hwData) {
        final GLStateCache stateCache = renderer.stateCache;
        HwVao current = stateCache.vao;
        HwVao newVao = null;
        if (renderer.useVao) {
            newVao = hwData.getOrAllocVao(gl);

            if (newVao != null) current = newVao;
        }

        return current;
    }

    /**
     * Builds the GL index buffer of a face set once and caches it on the face data's HwData; later
     * calls return it with no upload.
     */
    private final IndexBuffer prepareFaceBuffers(FaceData faceData) {
        boolean initialize;

        Renderer renderer = this.renderer;

        final HwData rendererData = getHwData(faceData);
        // A missing buffer marks the first call; only then are indices counted, filled and
        // uploaded.
        initialize = rendererData.bufferData == null;

        if (rendererData.bufferData == null) {
            rendererData.bufferData = new IndexBuffer();
            rendererData.bufferData.ensureBufferId(renderer.stateCache.gl);
        }

        // Same object as rendererData.bufferData, since getHwData stored that HwData on the face
        // data.
        final IndexBuffer bufferData = faceData.rendererData.bufferData;
        if (initialize) {
            bufferData.count = faceData.faces.getNumIndices();

            Faces indices = faceData.faces;

            // The vertex count is passed with the index count, so allocate can size the buffer
            // against both.
            bufferData.allocate(bufferData.count, faceData.getNumVertices());

            fillIndexBuffer(indices.raw(), bufferData);

            bufferData.upload(renderer.stateCache.gl);
        }

        return bufferData;
    }

    /**
     * Wraps the matrix groups in a new skin buffer and gives it a GL array buffer name when the
     * index part reports one through ensureBufferId.
     */
    private SkinnedVertexBuffer createSkinBuffers(HwMatrixGroup[] groups) {
        SkinnedVertexBuffer buffers = new SkinnedVertexBuffer(groups);

        IGL gl = renderer.stateCache.gl;
        if (buffers.indices.ensureBufferId(gl)) {
            if (buffers.bufferId == 0) {
                buffers.bufferId = gl.glGenBuffer();
            }
        }

        return buffers;
    }

    /**
     * Gets, creating when needed, the vertex buffer of one keyframe or morph target and refills it
     * when it is new, lacks a slot for an attribute now enabled, or its stamp differs from
     * lastVtxUpdate.
     */
    private final VertexBuffer prepareVertexBuffers(VertexData vertexData) {
        Renderer renderer = this.renderer;
        HwData rendererData;

        if (vertexData.rendererData != null) {
            rendererData = vertexData.rendererData;
        } else {
            rendererData = new HwData();
            vertexData.rendererData = rendererData;
        }

        // Always asks for GL_STATIC_DRAW usage; the flag only matters the first time, when the
        // buffer is made.
        boolean initialize = ensureVertexBuffer(renderer, rendererData, true);
        rendererData = vertexData.rendererData;
        VertexBuffer attribBuffer = rendererData.attribBuffer;

        boolean updateVertices = initialize
                || needsVertexRebuild(vertexData, attribBuffer)
                || attribBuffer.address != rendererData.lastVtxUpdate;

        // For skinned data the refill also depends on the buffer's dirty flag, which
        // fillBindPoseVertices sets.
        if (vertexData.hasSkinning()) {
            updateVertices |= !attribBuffer.dirty;
        }

        if (updateVertices) {
            // Recording the stamp makes the next call skip the refill until lastVtxUpdate changes.
            attribBuffer.address = rendererData.lastVtxUpdate;

            // Layout must be fixed before filling, since fillVertexBuffer uses the offsets and
            // byteCapacity computed here.
            fillStaticVertices(attribBuffer, vertexData);
            fillVertexBuffer(attribBuffer, vertexData, null, 0, vertexData.hasSkinning());
        }

        return attribBuffer;
    }

    /**
     * Asks the morph targets for at most four hardware targets and their weights, then readies a
     * vertex buffer for each slot that is filled. Empty slots are set to null so no buffer from an
     * earlier geometry stays behind.
     */
    private final void applyMorphTargets(GeometryData geometryData, MorphTargets morphTargets) {
        morphTargets.getHwTargets(geometryData, hwVertexData, morphWeights);
        for (int i = 0; i < 4; i++) {
            VertexBuffer vertexBuffer = null;
            VertexData target = hwVertexData[i];
            if (target != null) {
                vertexBuffer = prepareVertexBuffers(target);
            }
            morphVertexBuffers[i] = vertexBuffer;
        }
    }

    /**
     * Draws one mesh and its children under the mesh transform. In a culling pass only the
     * bounding volume is drawn; otherwise each visible geometry is shaded, or in a pick pass drawn
     * as normal lines, and bounding helpers follow. A hidden or culled mesh skips its children
     * too, because of the early return.
     */
    private void renderMesh(Mesh mesh) {
        if (!mesh.isVisibleAndNotCulled())
            return;

        final IGL gl = renderer.stateCache.gl;
        final GLStateCache stateCache = renderer.stateCache;
        final MatrixStack modelview = gl.getGLc().getModelview();

        Transform transform = mesh.getTransform();
        boolean needsPopMatrix = transform != null;
        // Saved so that the scale flag can be restored after the children; it is only changed when
        // the mesh has a transform.
        boolean uniformScaled = renderer.scaled;

        if (needsPopMatrix) {
            // Once set by a scaled parent the flag stays set for all descendants until that
            // parent's pop restores it.
            renderer.scaled |= transform.hasScale();
            modelview.push();
            modelview.multiply3x4(mesh.getMatrix());
        }

        if (cullingPass) {
            final int boundingVolumeOptions = renderer.renderOptions.getBoundingVolumeOptions();
            // The volume is drawn in the polygon mode currently cached; the second argument is
            // true when that mode is GL_LINE.
            renderer.boundingDrawer.drawVolume(mesh.getVolume(boundingVolumeOptions), stateCache.polygonMode == IGL.GL_LINE);
        } else {
            Array<GeometryData> geometries = mesh.getGeometries();
            for (int i = 0; i < geometries.size(); i++) {
                GeometryData geomData = geometries.get(i);
                if (!geomData.isVisibleAndNotCulled())
                    continue;

                // Leaving this block by break skips drawing of the geometry but still reaches the
                // bounding-volume step below.
                drawGeometry:
                {
                    if (!pickPass) {
                        // With pickFirst false each geometry gets its own picking colour; with it
                        // true renderModel sets one colour per top-level model.
                        if (pickMode && picker != null && !pickFirst) {
                            renderer.stateCache.setColorInt(picker.getColorId(geomData));
                        }
                        // A false return from applyMaterial draws nothing for this geometry.
                        if (renderer.applyMaterial(geomData.getMaterial())) {

                            // Cleared per geometry, so a shader from the previous geometry is
                            // never reused.
                            renderer.shader = null;
                            if (renderer.shaderEnabled) {
                                Shader candidate = null;
                                // Check for custom shader.
                                int numActiveLights = 0;
                                Lights lights = renderer.renderOptions.getLights();
                                if (lights != null) {
                                    numActiveLights = lights.getNumActiveLights();
                                }
                                ISurface surface = renderer.surface;
                                if (surface != null) {
                                    candidate = surface.getSurfaceShader(geomData, numActiveLights);
                                }

                                // With no surface shader the geometry is skipped when a shader is
                                // required or the fallback name is neither "surface" nor
                                // "noMaterial"; with either of those two names it is drawn on
                                // without a custom shader.
                                if (candidate == null && (renderer.requireShader ||
                                        (!"surface".equals(renderer.fallbackName) && !"noMaterial".equals(renderer.fallbackName)))
                                ) {
                                    break drawGeometry;
                                }

                                // A shader that is not loaded yet is ignored and the fallback is
                                // used for this frame.
                                if (candidate != null && candidate.isLoaded())
                                    renderer.shader = candidate;
                            }

                            // Cleared before renderSurface and bindMaterial, so any activeShader
                            // read below comes from those calls.
                            renderer.activeShader = null;

                            final SurfaceBinder surfacePass = renderer.surfacePass;
                            FaceData faceData = geomData.getFaceData();

                            final VertexData vertexData = faceData.getVertices();
                            // These flags start off false and feed fillStaticVertices and
                            // needsVertexRebuild, so they decide which attributes get buffer
                            // slots.
                            renderer.tangentOrientation = faceData.tangentOrientation;
                            renderer.texCoordsFlag = vertexData.hasTexCoords();
                            renderer.texCoordsEnabled = false;
                            renderer.texCoords2Flag = vertexData.hasTexCoords2();
                            renderer.texCoords2Enabled = false;
                            renderer.normalsEnabled = false;

                            if (surfacePass.needsDraw()) {
                                surfacePass.renderSurface();
                                renderer.shaderBinder.bindMaterial();

                                // GL normalize is turned on only when allowed and some enclosing
                                // transform has scale.
                                renderer.stateCache.setNormalize(
                                        renderer.stateCache.normalizeEnabled
                                                && renderer.scaled
                                );

                                final FaceData geomFaces = geomData.getFaceData();
                                // Geometry with no indices draws nothing but still gets its shader
                                // unbound below.
                                if (geomFaces.getNumIndices() != 0) {
                                    final IGL gl1 = renderer.stateCache.gl;
                                    final VertexData vertices = geomFaces.getVertices();
                                    Shader activeShader = renderer.activeShader;
                                    final boolean hasMorphing = vertices.hasMorphing();
                                    // Keyframe blending on the GPU needs a shader that exposes the
                                    // second vertex stream; without it the plain path blends on
                                    // the CPU.
                                    final boolean morphing = hasMorphing && activeShader != null &&
                                            activeShader.getAttributeLocation(ShaderIn.vertex2) >= 0;
                                    final boolean hasMorphTargets = vertices.hasMorphTargets();
                                    final boolean morphTargets = hasMorphTargets && activeShader != null &&
                                            activeShader.isActive(ShaderCaps.Target);

                                    // Skin data alone is not enough; the current model must have a
                                    // skeleton that supplies the matrices.
                                    final boolean hasSkinning = vertices.hasSkinning() &&
                                            renderer.currentModel.skeleton != null;
                                    final boolean skinning = hasSkinning && activeShader != null && activeShader.isActive(ShaderCaps.Skin);
                                    final HwData rendererData;
                                    // Per-geometry HwData holds the VAO, the plain-path vertex
                                    // buffer and the skin matrix buffer.
                                    if (geomData.rendererData != null) {
                                        rendererData = geomData.rendererData;
                                    } else {
                                        rendererData = new HwData();
                                        geomData.rendererData = rendererData;
                                    }

                                    if (morphing) {
                                        KeyRange vertexDataRange = geomData.getVertexDataRange();

                                        final VertexData v0 = (VertexData) vertexDataRange.getPrevious();
                                        final VertexData v1 = (VertexData) vertexDataRange.getNext();
                                        final float time = vertexDataRange.getT();

                                        final IndexBuffer indexData = prepareFaceBuffers(geomFaces);

                                        // Both keyframes get their own buffer; the shader blends
                                        // them using the time uniform set next.
                                        final VertexBuffer attribBuffer0 = prepareVertexBuffers(v0);
                                        final VertexBuffer attribBuffer1 = prepareVertexBuffers(v1);

                                        ShaderBinder.setTimeUniform(gl1, renderer.activeShader, time);

                                        // When both keyframes resolve to one buffer the second
                                        // stream is left out, so the shader gets only one.
                                        drawIndexed(rendererData, indexData, attribBuffer0,
                                                attribBuffer0 == attribBuffer1 ? null : attribBuffer1,
                                                null, null);

                                    } else if (morphTargets && !skinning) {

                                        final IndexBuffer indexData = prepareFaceBuffers(geomFaces);
                                        final VertexBuffer attribBuffer = prepareVertexBuffers(vertices);

                                        applyMorphTargets(geomData, vertices.morphTargets);

                                        drawIndexed(rendererData, indexData, attribBuffer,
                                                null,
                                                morphVertexBuffers,
                                                morphWeights);

                                        // Cleared after the draw so later geometries never see
                                        // these buffers.
                                        Arrays.fill(morphVertexBuffers, null);
                                    } else if (skinning) {
                                        final VertexBuffer attribBuffer = prepareVertexBuffers(vertices);
                                        SkinnedVertexBuffer bufferData;
                                        // Skin index packets depend only on the face set, so they
                                        // are cached on the face data and shared by geometries
                                        // using those faces.
                                        final HwData hwData = getHwData(geomFaces);
                                        boolean initialize = hwData.skinMatrices == null;

                                        if (initialize) {
                                            // Collects, in sorted order, every matrix id that has
                                            // a non-zero weight on some vertex.
                                            SkinVertices assignment = geomFaces.getVertices().skin.skinVertices.clone();
                                            TreeSet<Integer> matrixIndices = new TreeSet<Integer>();
                                            for (int j = 0; j < assignment.length; j++) {
                                                for (int k = 0; k < 4; k++) {
                                                    if (assignment.getWeight(j, k) != 0) {
                                                        matrixIndices.add(assignment.getMatrixID(j, k));
                                                    }
                                                }
                                            }

                                            int[] indexArray = MathFunc.indiceSetToArray(matrixIndices);
                                            Log.printf(" Num matrices: %d\n", matrixIndices.size());

                                            // Maps each used id to its rank, so ids become dense;
                                            // for example ids {3, 7, 12} become 3→0, 7→1, 12→2.
                                            HashMap<Integer, Integer> matrixMap = new HashMap<Integer, Integer>();

                                            for (int j = 0; j < indexArray.length; j++) {
                                                matrixMap.put(indexArray[j], j);
                                            }

                                            // Slots with zero weight get id 0, which stays in
                                            // range for any matrix palette.
                                            for (int j = 0; j < assignment.length; j++) {
                                                for (int k = 0; k < 4; k++) {
                                                    final int idx;
                                                    if (assignment.getWeight(j, k) != 0) {
                                                        Integer map = matrixMap.get(assignment.getMatrixID(j, k));
                                                        idx = map != null ? (int) map : 0;
                                                    } else {
                                                        idx = 0;
                                                    }
                                                    assignment.setMatrixID(j, k, idx);
                                                }
                                            }

                                            final SkinPartitioner.PartitionResult result = new SkinPartitioner.PartitionResult(
                                                    geomFaces.faces,
                                                    assignment,
                                                    indexArray
                                            );

                                            Array<PartitionResult> packets;
                                            // When more matrices are used than the hardware allows
                                            // at once, the faces are split into packets that each
                                            // stay within the limit; otherwise a single packet
                                            // holds everything.
                                            if (result.boneIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
                                                packets = SkinPartitioner.partitionFaces(result);
                                                Log.printf("Splitted in %d packets\n", packets.size());
                                            } else {
                                                packets = new Array<PartitionResult>();
                                                packets.add(result);
                                            }

                                            // Packet order sets group order; fillSkinIndices and
                                            // fillSkinBuffers read results by the same index, so
                                            // all three must see the same list.
                                            HwMatrixGroup[] matrixGroups = splitMatrixPackets(packets);
                                            bufferData = createSkinBuffers(matrixGroups);
                                            fillSkinIndices(bufferData, packets);
                                            fillSkinBuffers(bufferData, packets);
                                            hwData.skinMatrices = bufferData;
                                        } else {
                                            bufferData = hwData.skinMatrices;
                                        }

                                        // The matrix buffer is per geometry and is rebuilt when
                                        // the packets were just made, since its size follows their
                                        // matrix count.
                                        if (initialize || rendererData.skinData == null) {
                                            if (rendererData.skinData != null) {
                                                rendererData.skinData.reset();
                                            }
                                            rendererData.skinData = new Mat4Buffer();
                                            rendererData.skinData.allocate(bufferData.floatCount);
                                        }

                                        final Mat4Buffer skinData = rendererData.skinData;

                                        // Matrices are uploaded only when the model's animation
                                        // stamp has moved since the last upload.
                                        if (skinData.address != renderer.currentModel.rendererData.lastAnimUpdate) {
                                            skinData.address = renderer.currentModel.rendererData.lastAnimUpdate;
                                            uploadSkinMatrices(bufferData, skinData, renderer.currentModel.skinMatrices);
                                        }

                                        if (morphTargets) {
                                            applyMorphTargets(geomData, vertices.morphTargets);

                                            drawSkinned(rendererData, attribBuffer, bufferData, skinData,
                                                    morphVertexBuffers,
                                                    morphWeights);

                                            Arrays.fill(morphVertexBuffers, null);
                                        } else {
                                            drawSkinned(rendererData, attribBuffer, bufferData, skinData,
                                                    null, null);
                                        }
                                    } else if (activeShader != null || stateCache.fixedPipeline) {
                                        final IndexBuffer indexData = prepareFaceBuffers(geomFaces);
                                        // Only geometry with no kind of animation gets a static
                                        // buffer; the choice is made once, when the buffer is
                                        // created.
                                        boolean isStatic = !vertices.customAnimated && !hasSkinning && !hasMorphing && !hasMorphTargets;
                                        ensureVertexBuffer(renderer, rendererData, isStatic);

                                        HwData dummy = geomData.rendererData;
                                        final VertexBuffer attribBuffer = dummy.attribBuffer;

                                        boolean updateVertices = needsVertexRebuild(vertices, attribBuffer)
                                                || (attribBuffer.address != dummy.lastVtxUpdate);

                                        if (hasMorphing || hasMorphTargets) {
                                            // Animated data also compares the animation stamp;
                                            // morph data uses the geometry's stamp and skinned
                                            // data the model's.
                                            updateVertices |= (attribBuffer.animAddress != dummy.lastAnimUpdate);
                                        }
                                        if (hasSkinning) {
                                            updateVertices |= (attribBuffer.animAddress != renderer.currentModel.rendererData.lastAnimUpdate)
                                                    || attribBuffer.dirty;
                                        }

                                        if (updateVertices) {
                                            attribBuffer.address = dummy.lastVtxUpdate;
                                            if (hasMorphing || hasMorphTargets) {
                                                attribBuffer.animAddress = dummy.lastAnimUpdate;
                                            }
                                            if (hasSkinning) {
                                                attribBuffer.animAddress = renderer.currentModel.rendererData.lastAnimUpdate;
                                            }

                                            // Keyframe arrays are read after onVerticesAccess, as
                                            // in createNormalBatch.
                                            geomData.onVerticesAccess(true, true);
                                            KeyRange vertexDataRange = geomData.getVertexDataRange();
                                            fillStaticVertices(attribBuffer, (VertexData) vertexDataRange.getPrevious());

                                            // Blends the previous and next keyframe at t; with
                                            // equal keyframes or t at 0 or 1 interpolateVertices
                                            // copies one of them.
                                            fillVertexBuffer(attribBuffer, (VertexData) vertexDataRange.getPrevious(),
                                                    (VertexData) vertexDataRange.getNext(),
                                                    vertexDataRange.getT(), false);
                                        }

                                        drawIndexed(rendererData, indexData, attribBuffer,
                                                null,
                                                null, null);
                                    }
                                }

                                // Runs after every path, including geometry with no indices.
                                renderer.shaderBinder.unbindShader();
                            }
                        }
                    } else {
                        // Pick pass: geometry whose surface is exactly SurfaceStandard with
                        // transparency at least 1 is skipped; everything else, including
                        // subclasses of SurfaceStandard and geometry without a material, gets its
                        // normal lines drawn.
                        final SurfaceBinder surfacePass = renderer.surfacePass;

                        final IMaterial material = geomData.getMaterial();
                        ISurface surface = null;
                        if (material != null) {
                            surface = material.getSurface(surfacePass.renderer.renderOptions.getSurface());
                        }

                        final SurfaceStandard std;
                        if (surface != null && surface.getClass() == SurfaceStandard.class) {
                            std = (SurfaceStandard) surface;
                        } else {
                            std = null;
                        }

                        boolean opaque = std != null && std.getTransparency() >= 1f;
                        if (!opaque) {
                            Batch batch = createNormalBatch(geomData);
                            if (batch != null) {
                                final IGL gl1 = renderer.stateCache.gl;

                                // The batch is rewound before render so drawing starts at its
                                // first vertex.
                                batch.rewind();
                                batch.render(gl1, false, false);
                                renderer.stats.newBatch(batch.getNumIndices(), batch.getNumVertices());

                                batch.free();
                            }
                        }
                    }
                }

                // Geometry bounds are drawn only in the normal front pass and never while picking.
                if (!(cullingPass || pickPass) && geomData.isDrawBoundingVolume() && !renderer.pickingPass) {
                    renderer.boundingDrawer.drawBoundable((IBoundable) geomData);
                    renderer.boundingDrawer.drawSkinBounds(geomData);
                }
            }
        }

        // Children are drawn inside this mesh's matrix push, so they inherit its transform.
        Array<Mesh> childs = mesh.getChilds();
        for (int j = 0; j < childs.size(); j++) {
            renderMesh(childs.get(j));
        }

        if (!pickMode && !(cullingPass || pickPass) && mesh.isDrawBoundingVolume() && !renderer.pickingPass) {
            renderer.boundingDrawer.drawBoundable((IBoundable) mesh);
            renderer.boundingDrawer.drawMeshBounds(mesh);
        }

        // Pop and flag restore happen only when a push was done, keeping the matrix stack
        // balanced.
        if (needsPopMatrix) {
            modelview.pop();
            renderer.scaled = uniformScaled;
        }
    }

    /**
     * Draws one model, its meshes at the current level of detail, and its child models. It keeps
     * renderer.modelDepth and renderer.currentModel up to date for the mesh code, and resets GL
     * state around passes as each pass needs.
     */
    private void renderModel(Model model) {
        if (!model.isVisibleAndNotCulled()) return;

        // Color picking mode
        if (pickMode) {
            // Picking draws all passes with lighting and texturing off, in flat colours.
            renderer.pass = Renderer.Pass.All;
            renderer.pickingPass = true;
            renderer.setFallbackName("noMaterial");

            renderer.stateCache.disableLightingAndTexture();

            if (picker != null && pickFirst) {
                // Only the outermost model gets the picking colour, so children draw with the
                // colour of their root.
                if (renderer.modelDepth == 0) {
                    renderer.stateCache.setColorInt(picker.getColorId(model));
                }
            }
        }

        // Raised before the children and lowered at the end, so depth 0 always means a top-level
        // model.
        renderer.modelDepth++;
        // renderMesh reads this for skin matrices and animation stamps.
        renderer.currentModel = model;

        final IGL gl = renderer.stateCache.gl;
        final GLStateCache stateCache = renderer.stateCache;
        final MatrixStack modelview = gl.getGLc().getModelview();

        if (cullingPass) {
            stateCache.reset();
        }

        // Skinned models need HwData because the mesh code reads its lastAnimUpdate stamp.
        if (model.skeleton != null && model.rendererData == null) {
            model.rendererData = new HwData();
        }

        Transform transform = model.getTransform();
        boolean needsPopMatrix = transform != null;
        boolean uniformScaled = renderer.scaled;

        if (needsPopMatrix) {
            renderer.scaled |= transform.hasScale();
            modelview.push();
            modelview.multiply3x4(model.getMatrix());
        }

        // Meshes are taken at the model's chosen level of detail.
        final Array<Mesh> meshes = model.getMeshes(model.getLodLevel());
        if (!meshes.isEmpty()) {
            final boolean front = !(cullingPass || pickPass);
            if (front) {
                stateCache.reset();
                // The reset turns blending off; the transparent pass draws blended.
                if (renderer.pass == Renderer.Pass.Transparent) renderer.surfacePass.enableBlend();
            }

            RenderState.Cull cull = model.getCullFace();
            // A model culling both faces is never visible, so its meshes are skipped; its children
            // are still drawn.
            if (cull != RenderState.Cull.BOTH) {
                if (front) {
                    stateCache.setCullMode(cull);

                    // Shaders are used when the options ask for them, and always when no fixed
                    // pipeline exists.
                    renderer.shaderEnabled = renderer.renderOptions.isUseShader() || !stateCache.fixedPipeline;
                } else {
                    // Culling and pick passes draw both faces with shaders off.
                    stateCache.setCullMode(RenderState.Cull.NONE);

                    renderer.shaderEnabled = false;
                }

                for (int i = 0; i < meshes.size(); i++) {
                    renderMesh(meshes.get(i));
                }
            }
        }

        Array<Model> models = model.getChilds();
        for (int j = 0; j < models.size(); j++) {
            renderModel(models.get(j));
        }

        if (!pickMode && !(cullingPass || pickPass) && model.isDrawBoundingVolume() && !renderer.pickingPass) {
            renderer.boundingDrawer.drawBoundable(model);
        }

        if (needsPopMatrix) {
            modelview.pop();
            renderer.scaled = uniformScaled;
        }
        renderer.modelDepth--;
        // Pick passes leave GL state reset after each model.
        if (pickPass) {
            stateCache.reset();
        }
    }

    /**
     * Adds three coloured lines from the vertex: red to the tangent end, green to the binormal
     * end, blue to the normal end. The binormal is the cross product of the normal and the
     * tangent, scaled by bo. Expects tmpVertex, tmpTangent and tmpNormal loaded and overwrites
     * them with end points; idx is the index of the first of the six new vertices.
     */
    private final void putTangentVertices(Batch batch, int idx, float bo) {
        // Computed before the vectors below are turned into end points, since the cross product
        // needs the directions.
        tmpBinormal.set(tmpTangent);
        tmpBinormal.cross(tmpNormal, tmpBinormal);
        tmpBinormal.multiply(bo);

        tmpTangent.add(tmpVertex);
        tmpBinormal.add(tmpVertex);
        tmpNormal.add(tmpVertex);
        batch.putVertex(Batch.pos(tmpVertex), null, null, Batch.color(Color4.red));
        batch.putVertex(Batch.pos(tmpTangent), null, null, Batch.color(Color4.red));
        batch.putVertex(Batch.pos(tmpVertex), null, null, Batch.color(Color4.green));
        batch.putVertex(Batch.pos(tmpBinormal), null, null, Batch.color(Color4.green));
        batch.putVertex(Batch.pos(tmpVertex), null, null, Batch.color(Color4.blue));
        batch.putVertex(Batch.pos(tmpNormal), null, null, Batch.color(Color4.blue));

        batch.putIndex(idx + 0);
        batch.putIndex(idx + 1);

        batch.putIndex(idx + 2);
        batch.putIndex(idx + 3);

        batch.putIndex(idx + 4);
        batch.putIndex(idx + 5);
    }

    /**
     * Adds one blue line from position to position plus normal; normal is overwritten with the end
     * point and no indices are added.
     */
    private static void putNormalLine(Batch batch, Vec3 position, Vec3 normal) {
        normal.add(position);
        batch.putVertex(Batch.pos(position), null, null, Batch.color(Color4.blue));
        batch.putVertex(Batch.pos(normal), null, null, Batch.color(Color4.blue));
    }

    /**
     * Gives a skinning shader valid data for geometry that has no skin: one group with a single
     * identity matrix, weight 1, covering every vertex. A call with data of matching size returns
     * at once, so the buffers are built only once per vertex count.
     */
    private final void ensureSkinData(HwData rendererData, int numVertices) {
        if (rendererData.skinData != null &&
                rendererData.skinMatrices != null &&
                rendererData.skinMatrices.groups.length == 1 &&
                rendererData.skinMatrices.groups[0].byteCount == numVertices) {
            return;
        }

        // Replace the skin data with a single identity matrix covering all vertices.
        final IGL gl = renderer.stateCache.gl;
        // Any earlier skin buffers are destroyed before being replaced.
        rendererData.destroySkinMatricesAndData(gl);

        // Create indices
        HwMatrixGroup indices = new HwMatrixGroup(new int[1]);
        // byteCount here counts vertices; component puts the weights right after four bytes of
        // matrix id per vertex, for example 100 vertices put the weights at byte 400.
        indices.byteCount = numVertices;
        indices.floatCount = 1;
        indices.stride = 0;
        indices.index = 0;
        indices.component = numVertices << 2;

        SkinnedVertexBuffer hwSkinData = createSkinBuffers(new HwMatrixGroup[]{indices});

        Array<PartitionResult> results = new Array<PartitionResult>(1);
        SkinVertex skin = new SkinVertex(1);
        skin.weights[0] = 1;
        SkinVertices vertices = new SkinVertices(numVertices);
        vertices.set(0, skin);
        // Entries 1 to numVertices - 1 are set from entry 0, so every vertex uses matrix 0 with
        // weight 1.
        for (int j = 1; j < numVertices; j++) {
            vertices.set(vertices, 0, j);
        }
        results.add(new PartitionResult(null, vertices, null));

        fillSkinBuffers(hwSkinData, results);

        // Create identity skinData
        Mat4Buffer hwSkin = new Mat4Buffer();
        hwSkin.allocate(indices.floatCount);
        Mat4x4[] matrices = new Mat4x4[]{Mat4x4.identity()};
        // Uploads the identity as matrix 0 of the only group.
        uploadSkinMatrices(hwSkinData, hwSkin, matrices);

        rendererData.skinData = hwSkin;
        rendererData.skinMatrices = hwSkinData;
    }

    /**
     * Draws one indexed triangle list from a prepared index buffer and vertex buffer, with an
     * optional second keyframe stream and up to four morph targets. It handles four cases:
     * client-side or GL-buffer indices, each with a shader or with the fixed pipeline. Every case
     * that binds a VAO unbinds it at the end.
     */
    private void drawIndexed(HwData rendererData,
                             IndexBuffer indexData,
                             VertexBuffer attribBuffer,
                             VertexBuffer attribBuffer2,
                             VertexBuffer[] morphVertexBuffers,
                             float[] morphWeights) {
        final IGL gl = renderer.stateCache.gl;
        final GLStateCache stateCache = renderer.stateCache;
        final Shader activeShader = renderer.activeShader;
        if (activeShader == null && !stateCache.fixedPipeline) {
            // No shader and no fixed function pipeline.
            return;
        }
        // An index buffer without a GL name is drawn from client memory, which needs vertex-array
        // support.
        if (indexData.bufferId == 0) {
            // Client-side arrays
            if (!stateCache.vaSupported) {
                return;
            }
            if (activeShader != null) {
                HwData skinningData = null;
                final boolean skinning = activeShader.isActive(ShaderCaps.Skin);
                if (skinning) {
                    // The shader expects skin attributes, so geometry without skin gets identity
                    // skin data first.
                    skinningData = rendererData;
                    ensureSkinData(skinningData, attribBuffer.floatCount);
                }

                HwVao vao = getVao(gl, rendererData);

                vao.bind(gl);

                renderer.shaderBinder.bindVertexBuffers(vao, activeShader, attribBuffer, attribBuffer2);

                if (morphVertexBuffers != null) {
                    renderer.shaderBinder.bindMorphTargets(vao, activeShader, morphVertexBuffers, morphWeights);
                }

                if (skinning) {
                    if (skinningData.skinMatrices.bufferId != 0) {
                        vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, skinningData.skinMatrices.bufferId);
                    }
                    renderer.shaderBinder.bindSkin(vao, activeShader, skinningData.skinMatrices, skinningData.skinData, skinningData.skinMatrices.groups[0]);
                }

                vao.bindEnd(gl);

                // Client memory is passed as a short or int view, matching the index type.
                if (indexData.indexType == IGL.GL_UNSIGNED_SHORT)
                    gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, indexData.shortView);
                else
                    gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, indexData.intView);

                renderer.stats.newBatch(indexData.count, attribBuffer.floatCount, stateCache.blendEnabled);

                vao.unbind(gl);
            } else {
                final Lights lights = renderer.renderOptions.getLights();
                // Fixed-pipeline state, lights included, is sent to GL before the arrays are
                // bound.
                gl.getGLc().flush(gl, lights);

                HwVao vao = getVao(gl, rendererData);
                vao.bind(gl);

                // Attributes are stored in blocks rather than interleaved, so each array has
                // stride 0 and its own offset.
                vao.enableClientState(gl, IGL.GL_VERTEX_ARRAY,
                        PositionFloats, IGL.GL_FLOAT,
                        0, attribBuffer.floatViewRange(attribBuffer.positionLocation, PositionFloats));

                // The texture-coordinate block's offset is kept in normalLocation and the normal
                // block's in colorLocation; fillStaticVertices sets them this way.
                if (attribBuffer.normalLocation != -1)
                    vao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, TexCoordFloats, IGL.GL_FLOAT, 0, attribBuffer.floatViewRange(attribBuffer.normalLocation, TexCoordFloats));

                if (attribBuffer.colorLocation != -1) {
                    vao.enableClientState(gl, IGL.GL_NORMAL_ARRAY, NormalFloats, IGL.GL_FLOAT, 0, attribBuffer.floatViewRange(attribBuffer.colorLocation, NormalFloats));
                }

                if (attribBuffer.boneLocation != -1) {
                    vao.enableClientState(gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 0, attribBuffer.byteViewFrom(attribBuffer.boneLocation));
                }

                vao.bindEnd(gl);

                if (indexData.indexType == IGL.GL_UNSIGNED_SHORT)
                    gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, indexData.shortView);
                else
                    gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, indexData.intView);

                renderer.stats.newBatch(indexData.count, attribBuffer.floatCount, stateCache.blendEnabled);

                vao.unbind(gl);

            }
        } else if (activeShader != null) {
            HwData skinningData = null;
            final boolean skinning = activeShader.isActive(ShaderCaps.Skin);
            if (skinning) {
                skinningData = rendererData;
                ensureSkinData(skinningData, attribBuffer.floatCount);
            }

            HwVao vao = getVao(gl, rendererData);
            vao.bind(gl);

            // Only when some stream was bound are skin, index buffer and draw done; otherwise the
            // VAO is just unbound.
            boolean bound = renderer.shaderBinder.bindVertexBuffers(vao, activeShader, attribBuffer, attribBuffer2);

            if (morphVertexBuffers != null) {
                bound |= renderer.shaderBinder.bindMorphTargets(vao, activeShader, morphVertexBuffers, morphWeights);
            }

            if (bound) {
                if (skinning) {
                    if (skinningData.skinMatrices.bufferId != 0) {
                        vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, skinningData.skinMatrices.bufferId);
                    }
                    renderer.shaderBinder.bindSkin(vao, activeShader, skinningData.skinMatrices, skinningData.skinData, skinningData.skinMatrices.groups[0]);
                }

                // The element buffer is bound last, and the draw then uses offset 0 into it.
                vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, indexData.bufferId);

                vao.bindEnd(gl);

                gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, 0);
                renderer.stats.newBatch(indexData.count, attribBuffer.floatCount, stateCache.blendEnabled);
            }

            vao.unbind(gl);
        } else {
            final Lights lights = renderer.renderOptions.getLights();
            gl.getGLc().flush(gl, lights);

            HwVao vao = getVao(gl, rendererData);
            vao.bind(gl);

            vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, attribBuffer.bufferId);
            // In a GL buffer the offsets are bytes, so each float offset is shifted left by 2; for
            // example 300 floats become byte 1200.
            vao.enableClientState(gl, IGL.GL_VERTEX_ARRAY, PositionFloats, IGL.GL_FLOAT, 0, attribBuffer.positionLocation << 2);

            if (attribBuffer.normalLocation != -1)
                vao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, TexCoordFloats, IGL.GL_FLOAT, 0, attribBuffer.normalLocation << 2);

            if (attribBuffer.colorLocation != -1)
                vao.enableClientState(gl, IGL.GL_NORMAL_ARRAY, NormalFloats, IGL.GL_FLOAT, 0, attribBuffer.colorLocation << 2);

            if (attribBuffer.boneLocation != -1) {
                vao.enableClientState(gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 0, attribBuffer.boneLocation << 2);
            }


            vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, indexData.bufferId);

            vao.bindEnd(gl);

            gl.glDrawElements(IGL.GL_TRIANGLES, indexData.count, indexData.indexType, 0);
            renderer.stats.newBatch(indexData.count, attribBuffer.floatCount, stateCache.blendEnabled);

            vao.unbind(gl);
        }
    }

    /**
     * Draws a skinned mesh one matrix group at a time, binding that group's matrices before each
     * draw so every draw stays within the hardware matrix limit. A group is drawn only when
     * bindSkin accepts it.
     */
    private void drawSkinned(HwData postHw,
                             VertexBuffer v,
                             SkinnedVertexBuffer s,
                             Mat4Buffer m,
                             VertexBuffer[] morphVertexBuffers,
                             float[] morphWeights) {
        final IGL gl = renderer.stateCache.gl;
        final GLStateCache stateCache = renderer.stateCache;
        final Shader activeShader = renderer.activeShader;

        final HwVao vao = getVao(gl, postHw);

        vao.bind(gl);

        // If no vertex stream was bound nothing is drawn and the VAO is only unbound.
        boolean needsBindEnd = renderer.shaderBinder.bindVertexBuffers(vao, activeShader, v, null);

        if (morphVertexBuffers != null) {
            needsBindEnd |= renderer.shaderBinder.bindMorphTargets(vao, activeShader, morphVertexBuffers, morphWeights);
        }

        if (needsBindEnd) {
            if (s.indices.bufferId == 0) {
                // Client-side index arrays
                if (!stateCache.vaSupported) {
                    vao.unbind(gl);
                    return;
                }

                for (HwMatrixGroup group : s.groups) {
                    if (renderer.shaderBinder.bindSkin(vao, activeShader, s, m, group)) {
                        vao.bindEnd(gl);

                        int type = s.indices.indexType;
                        if (type == IGL.GL_UNSIGNED_SHORT) {
                            // offset and vertexCount count indices; position and limit pick out
                            // this group's slice of the shared index view.
                            int count = group.vertexCount, offset = group.offset;
                            ((Buffer) s.indices.shortViewAlt).limit(offset + count);
                            ((Buffer) s.indices.shortViewAlt).position(offset);

                            gl.glDrawElements(IGL.GL_TRIANGLES, count, type, s.indices.shortViewAlt);
                        } else {
                            int count = group.vertexCount, offset = group.offset;
                            ((Buffer) s.indices.intViewAlt).limit(offset + count);
                            ((Buffer) s.indices.intViewAlt).position(offset);

                            gl.glDrawElements(IGL.GL_TRIANGLES, count, type, s.indices.intViewAlt);
                        }
                        renderer.stats.newBatch(group.vertexCount, v.floatCount, stateCache.blendEnabled);
                    }
                }
            } else {
                // Both buffers are bound once; each group only changes which skin attributes and
                // matrices are bound.
                vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, s.indices.bufferId);
                vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, s.bufferId);

                for (HwMatrixGroup group : s.groups) {
                    if (renderer.shaderBinder.bindSkin(vao, activeShader, s, m, group)) {
                        vao.bindEnd(gl);

                        if (s.indices.indexType == IGL.GL_UNSIGNED_SHORT) {
                            // Offsets are turned into bytes: two per short index, four per int
                            // index; for example offset 300 becomes byte 600 or 1200.
                            gl.glDrawElements(IGL.GL_TRIANGLES,
                                    group.vertexCount,
                                    IGL.GL_UNSIGNED_SHORT,
                                    group.offset << 1);
                        } else {
                            gl.glDrawElements(IGL.GL_TRIANGLES,
                                    group.vertexCount,
                                    IGL.GL_UNSIGNED_INT,
                                    group.offset << 2);
                        }

                        renderer.stats.newBatch(group.vertexCount, v.floatCount, stateCache.blendEnabled);
                    }
                }
            }
        }

        vao.unbind(gl);
    }

    /**
     * Fills the one index buffer shared by all groups: each group writes its packet's faces into
     * its own slice, then the whole buffer is uploaded once. Groups and results must be in the
     * same order.
     */
    private void fillSkinIndices(SkinnedVertexBuffer vertexBuffer, Array<PartitionResult> results) {
        IndexBuffer indexBuffer = vertexBuffer.indices;
        // Sized as a whole; the slices below are views into this memory, not copies.
        indexBuffer.allocate(indexBuffer.count, vertexBuffer.byteCount);
        for (int i = 0; i < vertexBuffer.groups.length; i++) {
            HwMatrixGroup matrixGroup = vertexBuffer.groups[i];
            int[] rawFaces = results.get(i).faces.raw();

            int offset = matrixGroup.offset;
            int count = matrixGroup.vertexCount;

            IndexBuffer skinIndexBuffer = new IndexBuffer();
            skinIndexBuffer.count = count;
            skinIndexBuffer.bufferId = indexBuffer.bufferId;
            skinIndexBuffer.indexType = indexBuffer.indexType;

            if (indexBuffer.indexType == IGL.GL_UNSIGNED_SHORT) {
                // For short indices a group starting at index 300 with 150 indices covers bytes
                // 600 to 900.
                int offsetBytes = offset << 1;
                skinIndexBuffer.bytes = Renderer.viewOf(indexBuffer.bytes);
                ((Buffer) skinIndexBuffer.bytes).limit(offsetBytes + (count << 1));
                ((Buffer) skinIndexBuffer.bytes).position(offsetBytes);
                skinIndexBuffer.byteView = Renderer.viewOf(skinIndexBuffer.bytes);
                skinIndexBuffer.shortView = Renderer.viewOf(skinIndexBuffer.bytes).asShortBuffer();
                skinIndexBuffer.shortViewAlt = Renderer.viewOf(skinIndexBuffer.bytes).asShortBuffer();
            } else {
                int offsetBytes = offset << 2;
                skinIndexBuffer.bytes = Renderer.viewOf(indexBuffer.bytes);
                ((Buffer) skinIndexBuffer.bytes).limit(offsetBytes + (count << 2));
                ((Buffer) skinIndexBuffer.bytes).position(offsetBytes);
                skinIndexBuffer.byteView = Renderer.viewOf(skinIndexBuffer.bytes);
                skinIndexBuffer.intView = Renderer.viewOf(skinIndexBuffer.bytes).asIntBuffer();
                skinIndexBuffer.intViewAlt = Renderer.viewOf(skinIndexBuffer.bytes).asIntBuffer();
            }

            // fillIndexBuffer writes through the slice's views, so the data lands in the shared
            // buffer.
            fillIndexBuffer(rawFaces, skinIndexBuffer);
        }

        vertexBuffer.indices.upload(renderer.stateCache.gl);
    }

    /**
     * Writes each group's matrices into its own region of the matrix buffer, starting at the
     * group's stride, in the order of matrixIndices. Those entries are original bone ids, so
     * matrices must be indexed by bone id.
     */
    private static void uploadSkinMatrices(SkinnedVertexBuffer vertexBuffer, Mat4Buffer skinBuffer, Mat4x4[] matrices) {
        for (HwMatrixGroup matrixGroup : vertexBuffer.groups) {
            FloatBuffer floatViewAt = skinBuffer.floatViewAt(matrixGroup.stride, matrixGroup.floatCount);
            int[] matrixIndices = matrixGroup.matrixIndices;

            for (int mat : matrixIndices) {
                floatViewAt.put(matrices[mat].m);
            }
        }
    }

    /**
     * Computes the vertex buffer layout without writing data: one block per attribute, one after
     * another, with offsets in floats. For example 100 vertices with texture coordinates and
     * normals put positions at 0, texture coordinates at 300 and normals at 500, giving stride 8
     * and a byteCapacity of 3200.
     */
    private void fillStaticVertices(VertexBuffer buffer, VertexData vertexData) {
        int floatsInBuffer;
        int vertexCount = vertexData.getNumVertices();

        boolean hasTexCoord = renderer.texCoordsEnabled && vertexData.hasTexCoords();
        boolean hasNormal = renderer.normalsEnabled && vertexData.hasNormals();
        boolean hasTexCoord2 = renderer.texCoords2Enabled && vertexData.hasTexCoords2();
        // Tangents get a block only when normals do and the active shader has a tangent input.
        boolean hasTangent = hasNormal && renderer.activeShader != null &&
                renderer.activeShader.getAttributeLocation(ShaderIn.tangent) >= 0 &&
                vertexData.hasTangents();

        // floatCount is set to the vertex count; drawIndexed and the statistics read it as such.
        buffer.floatCount = vertexCount;

        // Clears the earlier offsets so an attribute left out this time keeps no slot.
        buffer.resetLocations();

        floatsInBuffer = 0;
        buffer.positionLocation = floatsInBuffer;
        floatsInBuffer += vertexCount * PositionFloats;
        short stride = PositionFloats;

        if (hasTexCoord) {
            buffer.normalLocation = floatsInBuffer;
            floatsInBuffer += vertexCount * TexCoordFloats;
            stride += TexCoordFloats;
        }

        if (hasTexCoord2) {
            buffer.texCoordLocation = floatsInBuffer;
            floatsInBuffer += vertexCount * TexCoord2Floats;
            stride += TexCoord2Floats;
        }

        if (hasNormal) {
            buffer.colorLocation = floatsInBuffer;
            floatsInBuffer += vertexCount * NormalFloats;
            stride += NormalFloats;
        }

        if (hasTangent) {
            buffer.tangentLocation = floatsInBuffer;
            floatsInBuffer += vertexCount * TangentFloats;
            stride += TangentFloats;
        }

        // vertexStride is floats per vertex, not bytes; interpolateVertices divides the scratch
        // length by it.
        buffer.vertexStride = stride;
        buffer.byteCapacity = floatsInBuffer << 2;
    }

    /**
     * Writes vertex data into attribBuffer following the layout set by fillStaticVertices. It
     * fills client memory when there is no GL buffer, maps or uploads a dynamic buffer, or uploads
     * a static buffer once and drops its client copy. The interpolation rules are those of
     * interpolateVertices.
     */
    private void fillVertexBuffer(VertexBuffer attribBuffer,
                                  VertexData v0, VertexData v1,
                                  float t,
                                  boolean staticVertices) {
        int requiredSize = attribBuffer.byteCapacity;

        // A static buffer gets client memory here, is filled, uploaded once with glBufferData, and
        // then its backing is dropped; a buffer without a GL name is drawn from client memory.
        if (attribBuffer.usage == IGL.GL_STATIC_DRAW || attribBuffer.bufferId == 0) {
            attribBuffer.allocate();
        }

        // Without a GL buffer and without vertex-array support the buffer is left unfilled.
        if (attribBuffer.bufferId == 0) {
            // Not using VBOs
            if (renderer.stateCache.vaSupported) {
                interpolateVertices(attribBuffer, v0, v1, t, staticVertices);
            }
        } else {
            final IGL gl = renderer.stateCache.gl;
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, attribBuffer.bufferId);

            if (attribBuffer.usage == IGL.GL_DYNAMIC_DRAW) {
                boolean allocate = true;

                // GL storage is allocated again only if there is no client backing or it is
                // smaller than the layout needs.
                if (attribBuffer.rawBytes != null) {
                    ByteBuffer buffer = attribBuffer.rawBytes;
                    int capacity = buffer.capacity();
                    allocate = capacity < requiredSize;
                }

                if (allocate) {
                    gl.glBufferData(IGL.GL_ARRAY_BUFFER, requiredSize, null, attribBuffer.usage);
                }

                if (renderer.stateCache.vboMapSupported) {
                    ByteBuffer vertexMap = gl.glMapBuffer(IGL.GL_ARRAY_BUFFER, IGL.GL_WRITE_ONLY);
                    vertexMap.order(ByteOrder.nativeOrder());
                    // The mapped memory becomes the backing, so interpolation writes straight into
                    // GL memory until the unmap.
                    attribBuffer.setBacking(vertexMap);

                    interpolateVertices(attribBuffer, v0, v1, t, staticVertices);

                    gl.glUnmapBuffer(IGL.GL_ARRAY_BUFFER);
                } else {
                    // Use heap buffer.
                    attribBuffer.allocate();
                    interpolateVertices(attribBuffer, v0, v1, t, staticVertices);
                    gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, 0, attribBuffer.rawBytes);
                }
            } else {
                // STATIC_DRAW
                interpolateVertices(attribBuffer, v0, v1, t, staticVertices);
                gl.glBufferData(IGL.GL_ARRAY_BUFFER, attribBuffer.rawBytes.remaining(), attribBuffer.rawBytes, attribBuffer.usage);
                attribBuffer.setBacking(null);
            }
            // The array binding is cleared so later fixed-pipeline calls do not pick up this
            // buffer.
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Copies one whole set of vertex data into the buffer's blocks. With animate true it uses the
     * bind-pose positions and normals and marks the buffer dirty; otherwise the arrays as they
     * stand. Texture coordinates are scaled and offset when the renderer has diffuse tiling or
     * offset set.
     */
    private final void fillBindPoseVertices(VertexBuffer attribBuffer, VertexData vertexData, boolean animate) {
        Vec3Array positions;
        Vec3Array normals;
        if (animate) {
            positions = vertexData.getBindPosePos();
            normals = vertexData.getBindPoseNrm();
        } else {
            positions = vertexData.positions;
            normals = vertexData.normals;
        }

        VertexBuffer vertexBuffer = attribBuffer;
        vertexBuffer.dirty = animate;

        boolean texCoord = vertexBuffer.normalLocation != -1;
        boolean color = vertexBuffer.colorLocation != -1;
        boolean texCoord2 = vertexBuffer.texCoordLocation != -1;
        boolean tangent = vertexBuffer.tangentLocation != -1;

        // Any tiling other than 1 or offset other than 0 forces a per-vertex transform of the
        // texture coordinates.
        boolean uvAnimate = texCoord && (renderer.diffuseUTile != 1 || renderer.diffuseVTile != 1 ||
                renderer.diffuseUOffset != 0 || renderer.diffuseVOffset != 0);

        if (uvAnimate) {
            float[] h = scratchFloats;
            int written = 0, count = 0, counter = 0;
            for (int i = 0; i < positions.length; i++) {
                Vec2 t = vertexData.texCoords.get(i, tmpTexCoord);

                // Example: with U tile 2 and U offset 0.5, a u of 0.25 is written as 1.0.
                h[counter++] = t.x * renderer.diffuseUTile + renderer.diffuseUOffset;
                h[counter++] = t.y * renderer.diffuseVTile + renderer.diffuseVOffset;

                // Flush when the scratch array is full
                if (++count == 8192) {
                    // written counts vertices already flushed, so the float offset is twice it.
                    vertexBuffer.floatViewFrom(vertexBuffer.normalLocation + (written << 1)).put(h, 0, count << 1);
                    written += count;
                    count = 0;
                    counter = 0;
                }
            }

            // Writes the final partial chunk; an empty array writes nothing here.
            if (count != 0) {
                vertexBuffer.floatViewFrom(vertexBuffer.normalLocation + (written << 1)).put(h, 0, count << 1);
            }
        } else if (texCoord) {
            vertexBuffer.floatViewRange(vertexBuffer.normalLocation, TexCoordFloats).put(vertexData.texCoords.raw());
        }

        vertexBuffer.floatViewRange(vertexBuffer.positionLocation, PositionFloats).put(positions.raw());

        if (color) {
            vertexBuffer.floatViewRange(vertexBuffer.colorLocation, NormalFloats).put(normals.raw());
        }

        if (texCoord2) {
            vertexBuffer.floatViewRange(vertexBuffer.texCoordLocation, TexCoord2Floats).put(vertexData.texCoords2.raw());
        }

        if (tangent) {
            vertexBuffer.floatViewRange(vertexBuffer.tangentLocation, TangentFloats).put(vertexData.tangents.raw());
        }
    }

    /**
     * Copies face indices into the buffer's short or int view, then rewinds the view so reading
     * starts at the first index. Short values come from a cast, so the buffer's index type must
     * already fit every index.
     */
    private static void fillIndexBuffer(int[] rawFaces, IndexBuffer indexBuffer) {
        if (indexBuffer.indexType == IGL.GL_UNSIGNED_SHORT) {
            ShortBuffer sv = indexBuffer.shortView;
            // Indices are gathered 1024 at a time into a local array and written in bulk.
            short[] h = new short[1024];
            int cx = 0;
            int cnt = 0;
            for (int rawFace : rawFaces) {
                int index = rawFace;

                h[cx++] = (short) index;

                if (++cnt == 1024) {
                    sv.put(h, 0, 1024);
                    cx = 0;
                    cnt = 0;
                }
            }

            if (cnt != 0)
                sv.put(h, 0, cnt);

            ((Buffer) sv).rewind();
        } else {
            IntBuffer iv = indexBuffer.intView;
            iv.put(rawFaces);
            ((Buffer) iv).rewind();
        }
    }

    /**
     * True when an attribute is now wanted but the buffer has no slot for it. An attribute that
     * has a slot but is no longer wanted does not force a rebuild.
     */
    private final boolean needsVertexRebuild(VertexData vertices, VertexBuffer attribBuffer) {
        return renderer.texCoordsEnabled && vertices.hasTexCoords() && attribBuffer.normalLocation == -1
                || renderer.normalsEnabled && vertices.hasNormals() && attribBuffer.colorLocation == -1
                || renderer.texCoords2Enabled && vertices.hasTexCoords2() && attribBuffer.texCoordLocation == -1
                || renderer.activeShader != null &&
                renderer.activeShader.getAttributeLocation(ShaderIn.tangent) >= 0 &&
                vertices.hasTangents() &&
                attribBuffer.tangentLocation == -1;
    }

    /**
     * Creates the geometry's vertex buffer once, with a GL name and a usage fixed by
     * staticVertices, and returns true only on that call.
     */
    private static boolean ensureVertexBuffer(Renderer renderer, HwData rendererData, boolean staticVertices) {
        boolean wasCreated = false;

        if (rendererData.attribBuffer == null) {
            VertexBuffer attribBuffer = new VertexBuffer();

            final IGL gl = renderer.stateCache.gl;
            if (attribBuffer.bufferId == 0) {
                attribBuffer.bufferId = gl.glGenBuffer();
                attribBuffer.usage = staticVertices ? IGL.GL_STATIC_DRAW : IGL.GL_DYNAMIC_DRAW;
            }

            // Stamps one less than the current ones make the first comparison fail, so a new
            // buffer is always filled on first use.
            attribBuffer.address = rendererData.lastVtxUpdate - 1L;
            attribBuffer.animAddress = rendererData.lastAnimUpdate - 1L;

            rendererData.attribBuffer = attribBuffer;

            wasCreated = true;
        }
        return wasCreated;
    }

    /**
     * Turns packets into matrix groups with running offsets into the shared buffers. For packets
     * of 300 indices, 20 matrices and 100 assignments, then 150, 10 and 60: group 0 has offset 0,
     * stride 0, index 0, component 400; group 1 has offset 300, stride 320, index 800, component
     * 1040.
     */
    private static HwMatrixGroup[] splitMatrixPackets(Array<PartitionResult> results) {
        HwMatrixGroup[] groups = new HwMatrixGroup[results.size()];
        int index = 0;
        int stride = 0;
        int floatCount = 0;
        for (int i = 0; i < groups.length; i++) {
            PartitionResult result = results.get(i);
            int numVertices = result.faces.getNumIndices();
            int numMatrices = result.boneIndices.length;
            int numAssignments = result.vertices.length;

            HwMatrixGroup indices = new HwMatrixGroup(result.boneIndices);
            indices.vertexCount = numVertices;
            indices.floatCount = numMatrices;
            indices.byteCount = numAssignments;
            // The running total counts indices, giving each group's first index in the shared
            // index buffer.
            indices.offset = floatCount;
            floatCount += numVertices;
            indices.stride = stride;
            // Each matrix takes 16 floats of the matrix buffer.
            stride += numMatrices << 4;
            // Matrix ids first, then the weights of the same vertices
            indices.index = index;
            indices.component = index + (numAssignments << 2);
            index = indices.component + (numAssignments << 2);

            groups[i] = indices;
        }

        return groups;
    }

    /**
     * Gets the face data's HwData, creating and storing it on first use.
     */
    private static HwData getHwData(FaceData faceData) {
        HwData rendererData;
        if (faceData.rendererData != null) {
            rendererData = faceData.rendererData;
        } else {
            rendererData = new HwData();
            faceData.rendererData = rendererData;
        }
        return rendererData;
    }

    /**
     * Writes every group's matrix ids and weights into one byte buffer and, when the buffer has a
     * GL name, uploads it with static usage and drops the client copy. Each assignment takes 8
     * bytes: four of ids, then later four of weights.
     */
    private void fillSkinBuffers(SkinnedVertexBuffer vertexBuffer, Array<PartitionResult> results) {
        int size = vertexBuffer.byteCount << 2 << 1;
        // An existing buffer is kept when large enough and only limited to the needed size.
        if (vertexBuffer.bytesA == null || vertexBuffer.bytesA.capacity() < size) {
            vertexBuffer.bytesA = MemoryAllocator.newByteBuffer(size);
            vertexBuffer.bytesB = Renderer.viewOf(vertexBuffer.bytesA);
            vertexBuffer.bytes = Renderer.viewOf(vertexBuffer.bytesA);
        } else if (vertexBuffer.bytesA.capacity() > size) {
            ((Buffer) vertexBuffer.bytesA).limit(size);
        }

        for (int i = 0; i < vertexBuffer.groups.length; i++) {
            HwMatrixGroup group = vertexBuffer.groups[i];
            PartitionResult result = results.get(i);

            int index = group.index;
            int vcount = group.byteCount;

            ((Buffer) vertexBuffer.bytesB).limit(index + (vcount << 2));
            ((Buffer) vertexBuffer.bytesB).position(index);

            ByteBuffer matrixIndices = vertexBuffer.bytesB;
            ByteBuffer weights = vertexBuffer.byteViewAt(group.component, group.byteCount);
            SkinVertices vertices = result.vertices;
            vertices.getMatrixIDs(matrixIndices);
            vertices.getWeights(weights);
        }

        final IGL gl = renderer.stateCache.gl;
        if (vertexBuffer.bufferId != 0) {
            // Using VBO
            int bytesA = vertexBuffer.bytesA.limit();
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, vertexBuffer.bufferId);
            gl.glBufferData(IGL.GL_ARRAY_BUFFER, bytesA, vertexBuffer.bytesA, IGL.GL_STATIC_DRAW);
            gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
            vertexBuffer.bytesA = null;
            vertexBuffer.bytesB = null;
            vertexBuffer.bytes = null;
        }
    }

    /**
     * <p/>
     * This interpolation supports static shapes. Both vertex buffers can be the same.
     * <p/>
     */
    private void interpolateVertices(VertexBuffer attribBuffer,
                                     VertexData v0, VertexData v1,
                                     float t,
                                     boolean bp) {
        // Equal keyframes or t of 0 copy v0 unchanged, with bp choosing bind-pose data; t of 1
        // copies v1 with animate false; only values strictly between blend.
        if (v0 != v1 && t != 0) {
            if (t != 1) {
                Vec2Array tex0 = v0.texCoords;
                Vec2Array tex1 = v1.texCoords;
                Vec2Array tex20 = v0.texCoords2;
                Vec2Array tex21 = v1.texCoords2;
                Vec3Array nv0 = v0.normals;
                Vec3Array nv1 = v1.normals;
                Vec3Array t0 = v0.tangents;
                Vec3Array t1 = v1.tangents;
                Vec3Array pv0 = v0.positions;
                Vec3Array pv1 = v1.positions;

                // Arrays shared by both keyframes are copied instead of blended.
                boolean tex2 = tex0 != tex1;
                boolean tex22 = tex20 != tex21;

                final float uvScaleX = renderer.diffuseUTile;
                final float uvScaleY = renderer.diffuseVTile;
                final float uvOffsetX = renderer.diffuseUOffset;
                final float uvOffsetY = renderer.diffuseVOffset;
                // Unlike fillBindPoseVertices, this test reads the renderer flag and not the
                // buffer's slot; the slot is checked separately through texCoord.
                boolean uvAnimate = renderer.texCoordsEnabled &&
                        (uvScaleX != 1 || renderer.diffuseVTile != 1 || uvOffsetX != 0 || uvOffsetY != 0);

                boolean texCoord = attribBuffer.normalLocation != -1;
                boolean normal = attribBuffer.colorLocation != -1;
                boolean texCoord2 = attribBuffer.texCoordLocation != -1;
                boolean tangent = attribBuffer.tangentLocation != -1;

                // Counts vertices per chunk; the scratch array is split into one region per
                // attribute. With stride 8 (position, texture coordinates, normal) a chunk holds
                // 2048 vertices: positions at 0, texture coordinates at 6144, normals at 10240.
                int floatsInBuffer = 16384 / attribBuffer.vertexStride;
                float[] h = scratchFloats;
                int hc0 = 0;
                int hc3 = hc0 + floatsInBuffer * PositionFloats;
                int hc2 = hc3 + floatsInBuffer * (texCoord ? TexCoordFloats : 0);
                int hc1 = hc2 + floatsInBuffer * (texCoord2 ? TexCoord2Floats : 0);
                int hc5 = hc1 + floatsInBuffer * (normal ? NormalFloats : 0);


                int c0 = hc0;
                int c1 = hc1;
                int c2 = hc2;
                int c3 = hc3;
                int c5 = hc5;
                int cnt = 0;
                int total = 0;
                for (int i = 0; i < pv0.length; i++) {
                    // Writes the blended position into the scratch array at c0.
                    pv0.get(i, tmpPosition).interpolateNoCheck(pv1.get(i, tmpPosition1), t, h, c0);

                    c0 += PositionFloats;
                    Vec2 tc;
                    if (texCoord) {
                        tc = tex0.get(i, tmpTexCoord);
                        if (tex2) {
                            Vec2 tc1 = tex1.get(i, tmpTexCoord1);
                            if (uvAnimate) {
                                tc.interpolateScaleAddNoCheck(tc1, t, uvScaleX, uvScaleY, uvOffsetX, uvOffsetY, h, c3);
                            } else {
                                tc.interpolateNoCheck(tc1, t, h, c3);
                            }
                            c3 += TexCoordFloats;
                        } else {
                            if (uvAnimate) {
                                h[c3++] = tc.x * uvScaleX + uvOffsetX;
                                h[c3++] = tc.y * uvScaleY + uvOffsetY;
                            } else {
                                h[c3++] = tc.x;
                                h[c3++] = tc.y;
                            }
                        }
                    }
                    if (texCoord2) {
                        tc = tex20.get(i, tmpTexCoord);
                        if (tex22) {
                            tc.interpolateNoCheck(tex21.get(i, tmpTexCoord1), t, h, c2);
                            c2 += TexCoord2Floats;
                        } else {
                            h[c2++] = tc.x;
                            h[c2++] = tc.y;
                        }
                    }
                    if (normal) {
                        nv0.get(i, tmpNormal).interpolateNoCheck(nv1.get(i, tmpNormal1), t, h, c1);
                        c1 += NormalFloats;
                    }
                    if (tangent) {
                        t0.get(i, tmpTangent).interpolateNoCheck(t1.get(i, tmpTangent1), t, h, c5);
                        c5 += TangentFloats;
                    }

                    // When a chunk is full every region is flushed at the same vertex offset,
                    // total, and the cursors go back to the start of their regions.
                    if (++cnt == floatsInBuffer) {
                        attribBuffer.floatViewFrom(attribBuffer.positionLocation + total * PositionFloats)
                                .put(h, hc0, floatsInBuffer * PositionFloats);
                        if (texCoord)
                            attribBuffer.floatViewFrom(attribBuffer.normalLocation + (total << 1))
                                    .put(h, hc3, floatsInBuffer << 1);

                        if (texCoord2)
                            attribBuffer.floatViewFrom(attribBuffer.texCoordLocation + (total << 1))
                                    .put(h, hc2, floatsInBuffer << 1);

                        if (normal)
                            attribBuffer.floatViewFrom(attribBuffer.colorLocation + total * NormalFloats)
                                    .put(h, hc1, floatsInBuffer * NormalFloats);

                        if (tangent)
                            attribBuffer.floatViewFrom(attribBuffer.tangentLocation + total * TangentFloats)
                                    .put(h, hc5, floatsInBuffer * TangentFloats);

                        cnt = 0;
                        c0 = hc0;
                        c1 = hc1;
                        c2 = hc2;
                        c3 = hc3;
                        c5 = hc5;
                        total += floatsInBuffer;
                    }
                }

                // Flushes the final partial chunk of cnt vertices.
                if (cnt != 0) {
                    attribBuffer.floatViewFrom(attribBuffer.positionLocation + total * PositionFloats)
                            .put(h, hc0, cnt * PositionFloats);

                    if (texCoord)
                        attribBuffer.floatViewFrom(attribBuffer.normalLocation + (total << 1))
                                .put(h, hc3, cnt << 1);

                    if (texCoord2)
                        attribBuffer.floatViewFrom(attribBuffer.texCoordLocation + (total << 1))
                                .put(h, hc2, cnt << 1);

                    if (normal)
                        attribBuffer.floatViewFrom(attribBuffer.colorLocation + total * NormalFloats)
                                .put(h, hc1, cnt * NormalFloats);

                    if (tangent)
                        attribBuffer.floatViewFrom(attribBuffer.tangentLocation + total * TangentFloats)
                                .put(h, hc5, cnt * TangentFloats);
                }
            } else {
                fillBindPoseVertices(attribBuffer, v1, false);
            }
        } else {
            fillBindPoseVertices(attribBuffer, v0, bp);
        }
    }

    /**
     * Draws a prepared batch with the current surface and shader; texture coordinates are flagged
     * only if the batch has them. Nothing is drawn when the surface pass needs no draw.
     */
    public final void renderBatch(Batch batch, int vertexMode) {
        final IGL gl = renderer.stateCache.gl;

        renderer.texCoordsFlag = batch.hasTexCoords();
        renderer.texCoordsEnabled = false;
        renderer.texCoords2Flag = false;
        renderer.texCoords2Enabled = false;
        renderer.normalsEnabled = false;

        if (!renderer.surfacePass.needsDraw()) return;

        renderer.surfacePass.renderSurface();
        renderer.shaderBinder.bindMaterial();

        renderer.stateCache.setNormalize(
                renderer.stateCache.normalizeEnabled
                        && renderer.scaled
        );

        // renderSurface and bindMaterial run first, so the activeShader passed here is the one
        // they left.
        batch.drawWithShader(gl, renderer.activeShader, vertexMode, false, renderer.renderOptions.getLights());

        renderer.shaderBinder.unbindShader();
    }

    /**
     * Applies a material and draws a batch, choosing the shader by the same rules as geometry in
     * renderMesh. When no surface shader exists and the fallback allows it, the batch resolves its
     * own from diffuse-map presence and alpha-test mode; a null or unloaded result leaves
     * renderer.shader null.
     */
    public final void renderBatchWithMaterial(Batch batch, IMaterial material, int vertexMode) {
        if (renderer.applyMaterial(material)) {
            final IGL gl = renderer.stateCache.gl;
            renderer.shader = null;
            if (renderer.shaderEnabled) {
                // Check for custom shader.
                int numActiveLights = 0;
                Lights lights = renderer.renderOptions.getLights();
                if (lights != null) {
                    numActiveLights = lights.getNumActiveLights();
                }
                ISurface surface = renderer.surface;
                Shader shader;
                if (surface != null) {
                    shader = surface.getSurfaceShader(null, numActiveLights);
                } else {
                    shader = null;
                }

                // With no shader, a required shader or a fallback other than "surface" or
                // "noMaterial" stops the draw entirely.
                if (shader == null) {
                    if (renderer.requireShader ||
                            (!"surface".equals(renderer.fallbackName) && !"noMaterial".equals(renderer.fallbackName))
                    ) {
                        return;
                    }

                    final boolean texCoord = surface != null && surface.getMapList().get(Map.MapType.Diffuse) != null;
                    final boolean skinning = false;
                    // Cutout is chosen only for a SurfaceStandard whose alpha mode is AlphaTest.
                    final boolean cutout = surface instanceof SurfaceStandard && ((SurfaceStandard) surface).getMapAlphaMode(true) == TextureID.AlphaMode.AlphaTest;
                    shader = batch.resolveShader(gl, texCoord, cutout, skinning, lights);
                }

                if (shader != null && shader.isLoaded())
                    renderer.shader = shader;
            }

            // Cleared so renderBatch starts from the shader that its surface pass binds.
            renderer.activeShader = null;

            renderBatch(batch, vertexMode);
        }
    }

    @Override
    public final void render(Object object) {
        renderModel((Model) object);
    }
}
