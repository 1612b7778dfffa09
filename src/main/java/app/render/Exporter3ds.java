/*
 * Writes a model's materials, mesh hierarchy and transform key tracks as nested 3DS chunks through
 * the ChunkWriter held in writer, which must be set before any write call. writeMaterials emits
 * one material chunk per model material, then walks models and meshes depth-first through
 * writeModel and writeMesh, giving each mesh a node id and collecting a MeshEntry for it.
 * writeKeyFrames takes that list, derives the segment length from all key times and writes one
 * node per entry through writeAnimationTrack. Each chunk follows the same pattern: begin, write
 * its data and nested children, end, then addChild to its parent.
 */
package app.render;

import static app.render.ChunkWriter.addChild;

import app.render.ChunkWriter.Chunk;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.TreeSet;

public class Exporter3ds {

    /**
     * Name written in the face-material chunk for geometry whose material is absent or whose class
     * is not exactly MaterialStandard.
     */
    private static String defaultMaterialName = "";
    /**
     * Output target for every write in this class; it starts null, so callers must assign it
     * before calling writeMaterials or writeKeyFrames.
     */
    public ChunkWriter writer = null;

    /**
     * Writes one mesh as a named-object chunk under parrentChunk, appends its MeshEntry to
     * meshesList, then recurses into its children with ids following on, and returns the first id
     * not yet used. The mesh's matrix is parentTransform times its own transform, and children
     * receive it as their parent. Example: mesh A at id 0 with children B and C, neither of which
     * has children, gives B id 1 and C id 2, both with parent 0, and returns 3.
     */
    private int writeMesh(Model root, Mesh mesh, boolean keepTransform, Mat4x4 parentTransform, Array meshesList, int nodeId, int parentId, Chunk parrentChunk) throws IOException {
        Mat4x4 transform = Transform.multiply(new Mat4x4(), parentTransform, mesh.getTransform(new Transform()));
        // A mesh with no geometries still gets an object chunk named "$$$DUMMY" and a node id, so
        // the id numbering stays contiguous and its children still point to it.
        boolean hasGeometry = mesh.getNumGeometries() > 0;

        // 0x4000 named object
        Chunk root_ObjectChunk = new Chunk(0x4000);
        writer.begin(root_ObjectChunk);
        // Real names pass through toChunkName, so brackets become underscores and the name is cut
        // to 10 characters.
        writer.writeString(root_ObjectChunk, hasGeometry ? toChunkName(mesh.toString()) : "$$$DUMMY");
        if (hasGeometry) {

            // TriMesh CHUNK
            Chunk root_TriMeshChunk = new Chunk(0x4100);
            writer.begin(root_TriMeshChunk);

            int vertexCount;
            int uvCount;

            // Vertex CHUNK
            Chunk vertexArrayChunk = new Chunk(0x4110);
            {
                Vec3 p = new Vec3();
                Vec3 p1 = new Vec3();
                Vec3 p2 = new Vec3();

                writer.begin(vertexArrayChunk);

                vertexCount = 0;
                uvCount = 0;
                // First pass only counts: the vertex list needs its total written before any
                // position, summed over each geometry's previous key set.
                for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
                    final VertexData previous = (VertexData) geometry.getVertexDataRange().getPrevious();
                    vertexCount += previous.positions.length;
                    if (previous.texCoords != null) {
                        uvCount += previous.texCoords.length;
                    }
                }

                writer.writeInt(vertexArrayChunk, vertexCount);
                for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {

                    KeyRange geometryRange = geometry.getVertexDataRange();
                    float t = geometryRange.getT();

                    // A geometry may hold two keyed vertex sets; when a next set exists, each
                    // position is blended between them by the range's t, otherwise the previous
                    // set is used as is.
                    VertexData previous = (VertexData) geometryRange.getPrevious();
                    VertexData next = (VertexData) geometryRange.getNext();

                    for (int i = 0; i < previous.positions.length; ++i) {

                        if (next != null) {
                            p.interpolate(previous.positions.get(i, p1), next.positions.get(i, p2), t);
                        } else {
                            previous.positions.get(i, p);
                        }

                        // When the transform is not kept, positions are baked here with the
                        // accumulated mesh matrix and the local matrix chunk below stays identity;
                        // with keepTransform the positions stay in mesh space.
                        if (!keepTransform && transform != null) {
                            transform.multiply(p, p);
                        }

                        // With the swap option set, each point is written as (x, -z, y), so the
                        // model's y axis becomes the file's z axis; e.g. (1, 2, 3) is stored as
                        // (1, -3, 2).
                        if (IxleDex.get().isWriter3dsSwapPosition()) {
                            writer.writeFloat(vertexArrayChunk, p.x);
                            writer.writeFloat(vertexArrayChunk, -p.z);
                            writer.writeFloat(vertexArrayChunk, p.y);
                        } else {
                            // data
                            writer.writeFloat(vertexArrayChunk, p.x);
                            writer.writeFloat(vertexArrayChunk, p.y);
                            writer.writeFloat(vertexArrayChunk, p.z);
                        }
                    }
                }
                writer.end(vertexArrayChunk);
                addChild(root_TriMeshChunk, vertexArrayChunk);
            }

            // Matrix
            Chunk matrixChunk = new Chunk(0x4160);
            writer.begin(matrixChunk);
            {
                // Writes the first three entries of each of the four groups of four, twelve floats
                // in all; for identity these are (1,0,0), (0,1,0), (0,0,1) and (0,0,0).
                Mat4x4 mat = Mat4x4.identity();
                for (int i = 0; i < 4; i++) {
                    writer.writeFloat(matrixChunk, mat.m[i * 4 + 0]);
                    writer.writeFloat(matrixChunk, mat.m[i * 4 + 1]);
                    writer.writeFloat(matrixChunk, mat.m[i * 4 + 2]);
                }
            }
            writer.end(matrixChunk);
            addChild(root_TriMeshChunk, matrixChunk);

            // uv list
            if (uvCount > 0) {
                Chunk uvListChunk = new Chunk(0x4140);
                {

                    Vec2 t = new Vec2();
                    Vec2 t1 = new Vec2();

                    Face face = new Face();
                    // Filled by vertex slot rather than by face, so each UV lands at the same
                    // position as its vertex in the vertex list.
                    Vec2Array uvArray = new Vec2Array(vertexCount);
                    // Geometry indices are local; the vertex list runs on across geometries.
                    int base = 0;

                    for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
                        KeyRange geometryRange = geometry.getVertexDataRange();
                        float t2 = geometryRange.getT();

                        VertexData a = (VertexData) geometryRange.getPrevious();
                        VertexData b = (VertexData) geometryRange.getNext();
                        // Geometries without texture coordinates still advance base by their
                        // vertex count so later geometries map to the right slots; their own slots
                        // keep whatever the new array held.
                        if (a.texCoords == null) {
                            base += a.positions.length;
                            continue;
                        }

                        Faces faces = geometry.getFaceData().faces;
                        for (int i = 0; i < faces.getNumFaces(); ++i) {
                            faces.get(i, face);
                            for (int j = 0; j < 3; ++j) {
                                // A vertex shared by several faces is set once per use with the
                                // same value, so repeats do no harm. Example: with base 8, local
                                // index 3 goes to slot 11.
                                int indice = face.getIndice(j);
                                Vec2 uv = a.texCoords.get(indice, t);
                                if (b != null) {
                                    // Same blend as for positions: the next set's coordinate is
                                    // mixed in by the range's t.
                                    uv.interpolate(uv, b.texCoords.get(indice, t1), t2);
                                }
                                uvArray.set(base + indice, uv);
                            }
                        }
                        base += a.positions.length;
                    }
                    writer.begin(uvListChunk);

                    writer.writeInt(uvListChunk, vertexCount);
                    for (int i = 0; i < vertexCount; ++i) {
                        Vec2 elem = uvArray.get(i, t);
                        writer.writeFloat(uvListChunk, elem.x);
                        writer.writeFloat(uvListChunk, elem.y);
                    }

                    writer.end(uvListChunk);
                    addChild(root_TriMeshChunk, uvListChunk);
                }
            }

            // FaceList
            Chunk faceListChunk = new Chunk(0x4120);
            {
                // Counted first because the face count must precede the face records.
                int numFaces = 0;
                for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
                    numFaces += geometry.getFaceData().faces.getNumFaces();
                }

                writer.begin(faceListChunk);

                Face face = new Face();

                writer.writeInt(faceListChunk, numFaces);
                int base = 0;
                for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
                    Faces faces = geometry.getFaceData().faces;
                    for (int i = 0; i < faces.getNumFaces(); ++i) {
                        faces.get(i, face);
                        for (int j = 0; j < 3; ++j) {
                            // Indices are shifted by the vertices of earlier geometries, matching
                            // the order the vertex list was written in; e.g. index 2 in the second
                            // geometry after a 100-vertex first geometry becomes 102.
                            int idx = base + face.getIndice(j);
                            // Any index above 65535 stops the whole export with an unchecked
                            // exception, which this class does not catch.
                            if (idx > 65535) {
                                throw new RuntimeException("Too much faces. Contact support.");
                            }
                            writer.writeInt(faceListChunk, idx);
                        }
                        // Flag value 7 sets the three low bits, and every face gets this same
                        // value.
                        writer.writeInt(faceListChunk, 1 | 2 | 4);
                    }
                    // base advances by the previous key set's vertex count, the same count used to
                    // size the vertex list.
                    base += ((VertexData) geometry.getVertexDataRange().getPrevious()).positions.length;
                }

                // Face-material chunks are nested inside the face list, written after all face
                // records and before the face list is closed.
                writeFaceMaterials(root, mesh, faceListChunk);

                writer.end(faceListChunk);
                addChild(root_TriMeshChunk, faceListChunk);
            }

            writer.end(root_TriMeshChunk);
            addChild(root_ObjectChunk, root_TriMeshChunk);
        }
        writer.end(root_ObjectChunk);
        addChild(parrentChunk, root_ObjectChunk);

        // The entry is added before the children are visited, so meshesList follows the same
        // depth-first order as the node ids.
        meshesList.add(new MeshEntry(mesh, nodeId, parentId, hasGeometry));
        // All children share this mesh's node id as their parent
        int nextId = nodeId + 1;
        for (final Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
            nextId = writeMesh(root, child, keepTransform, transform, meshesList, nextId, nodeId, parrentChunk);
        }
        return nextId;
    }

    /**
     * Walks a model tree: each model's matrix is its parent's matrix times its own transform, its
     * meshes become top-level nodes, and child models continue the same id counter. Returns the
     * next free id.
     */
    private int writeModel(Model root, boolean keepTransform, Mat4x4 parentTransform, int nodeId, Array meshesList, Chunk parrentChunk) throws IOException {
        Transform transform = new Transform();
        root.getTransform(transform);
        Mat4x4 mat = Transform.multiply(new Mat4x4(), parentTransform, transform);

        for (final Mesh child : (Iterable<Mesh>) root.getMeshes()) {
            // Parent -1 means meshes directly under a model, including child models, never point
            // to another node, so the model tree itself leaves no parent links in the file.
            nodeId = writeMesh(root, child, keepTransform, mat, meshesList, nodeId, -1, parrentChunk);
        }

        for (final Model child : (Iterable<Model>) root.getChilds()) {
            nodeId = writeModel(child, keepTransform, mat, nodeId, meshesList, parrentChunk);
        }

        return nodeId;
    }

    /**
     * 3ds chunk names can't exceed 10 characters.
     *
     * @param name Input name
     * @return The name cropped in 10 characters length
     */
    private static String toChunkName(String name) {
        // "][" is replaced first so an adjacent pair becomes one underscore: "a][b" gives "a_b",
        // while "[a]" gives "_a_".
        name = name.replace("][", "_").replace("[", "_").replace("]", "_");
        // Example: "LongMeshName01" (14 characters) becomes "LongMeshNa".
        return name.length() > 10 ? name.substring(0, 10) : name;
    }

    /**
     * Writes a float percent chunk (0x31) under parent; the value is stored as given, with no
     * scaling to 0..100.
     */
    private void writePercent(float value, Chunk parent) throws IOException {

        Chunk chunk = new Chunk(0x31);
        writer.begin(chunk);
        {
            writer.writeFloat(chunk, value);
        }
        writer.end(chunk);
        addChild(parent, chunk);
    }

    /**
     * Per-mesh record built by writeMesh and read by writeKeyFrames and writeAnimationTrack: the
     * node id used in the keyframe section, the parent node id or -1 for a top-level mesh, and
     * whether a real geometry object was written.
     */
    static final class MeshEntry {

        Mesh mesh;
        int nodeId;
        int parentId;
        boolean hasGeometry;

        MeshEntry(Mesh mesh, int nodeId, int parentId, boolean hasGeometry) {
            this.mesh = mesh;
            this.nodeId = nodeId;
            this.parentId = parentId;
            this.hasGeometry = hasGeometry;
        }
    }

    /**
     * Fills one object node chunk: node id, header with name and parent, an instance name for
     * dummies, then position, scale and rotation tracks over the same key span.
     */
    private void writeAnimationTrack(Animation animation, MeshEntry entry, Chunk parent) throws IOException {

        Chunk nodeIDChunk = new Chunk(0xB030);
        writer.begin(nodeIDChunk);
        writer.writeInt(nodeIDChunk, entry.nodeId);
        writer.end(nodeIDChunk);
        addChild(parent, nodeIDChunk);

        Chunk trackHeaderChunk = new Chunk(0xB010);
        writer.begin(trackHeaderChunk);
        // The name must match the one written by writeMesh, so dummies use "$$$DUMMY" here too.
        writer.writeString(trackHeaderChunk, entry.hasGeometry ? toChunkName(entry.mesh.toString()) : "$$$DUMMY");
        writer.writeInt(trackHeaderChunk, 0);
        writer.writeInt(trackHeaderChunk, 0);
        // A parent of -1 is written as 0xFFFF to mark a root node.
        writer.writeInt(trackHeaderChunk, entry.parentId == -1 ? 0xFFFF : entry.parentId);
        writer.end(trackHeaderChunk);
        addChild(parent, trackHeaderChunk);

        if (!entry.hasGeometry) {

            // Dummy nodes carry their real name in a separate instance-name chunk, since the
            // header name is "$$$DUMMY".
            Chunk trackNodeNameChunk = new Chunk(0xB011);
            writer.begin(trackNodeNameChunk);
            writer.writeString(trackNodeNameChunk, toChunkName(entry.mesh.toString()));
            writer.end(trackNodeNameChunk);
            addChild(parent, trackNodeNameChunk);
        }

        KeyFrame keyFrames = entry.mesh.getTransforms();

        // With no animation or no transform keys the node keeps only its id, header and, for
        // dummies, instance name.
        if (animation == null || keyFrames == null) {
            return;
        }

        KeyRange rangeS = new KeyRange();
        KeyRange rangeE = new KeyRange();
        // Finds the keys bracketing the animation's start and end; the tracks cover each key from
        // the one before start through the one after end.
        keyFrames.getKeyRange(rangeS, animation.start);
        keyFrames.getKeyRange(rangeE, animation.end);
        // Example: previous id 2 at start and next id 5 at end give 5 - 2 + 1 = 4 keys, indices 2
        // to 5.
        int trackSize = rangeE.getNextID() - rangeS.getPreviousID() + 1;

        Vec3 v = new Vec3();
        Quat q = new Quat();

        Chunk trackPositionsChunk = new Chunk(0xB020);
        {
            writer.begin(trackPositionsChunk);
            {
                // track header fields, all zero
                writer.writeInt(trackPositionsChunk, 0);
                writer.writeInt(trackPositionsChunk, 0);
                writer.writeInt(trackPositionsChunk, 0);
                writer.writeInt(trackPositionsChunk, 0);
                writer.writeInt(trackPositionsChunk, 0);
                // trackSize
                writer.writeShort(trackPositionsChunk, trackSize);

                for (int keyIndex = 0; keyIndex < trackSize; ++keyIndex) {

                    final KeyData keyframe = entry.mesh.getTransforms().getIndex(rangeS.getPreviousID() + keyIndex);
                    float time = keyframe.time;
                    // Keys without a position fall back to Vec3.zero.
                    Vec3 pos = Vec3.zero;

                    if (((Transform) keyframe.value).hasPosition()) {
                        pos = ((Transform) keyframe.value).getPosition(v);
                    }

                    // The frame number is the key's time x 16, as Reader3ds reads frame / 16: a key
                    // at 1.2 s becomes frame 19.
                    int seconds = Math.round(time * 16);

                    // frame number
                    writer.writeShort(trackPositionsChunk, seconds);

                    // Per-key flags, always zero.
                    writer.writeInt(trackPositionsChunk, 0);

                    // pos.x
                    writer.writeFloat(trackPositionsChunk, pos.x);
                    // pos.y
                    writer.writeFloat(trackPositionsChunk, pos.y);
                    // pos.z
                    writer.writeFloat(trackPositionsChunk, pos.z);
                }
            }
            writer.end(trackPositionsChunk);
            addChild(parent, trackPositionsChunk);
        }

        Chunk trackScaleChunk = new Chunk(0xB022);
        {
            writer.begin(trackScaleChunk);
            {
                // track header fields, all zero
                writer.writeInt(trackScaleChunk, 0);
                writer.writeInt(trackScaleChunk, 0);
                writer.writeInt(trackScaleChunk, 0);
                writer.writeInt(trackScaleChunk, 0);
                writer.writeInt(trackScaleChunk, 0);
                // trackSize
                writer.writeShort(trackScaleChunk, trackSize);

                for (int keyIndex = 0; keyIndex < trackSize; ++keyIndex) {

                    final KeyData keyframe = entry.mesh.getTransforms().getIndex(rangeS.getPreviousID() + keyIndex);
                    float time = keyframe.time;
                    // Keys without a scale fall back to Vec3.one.
                    Vec3 sca = Vec3.one;

                    if (((Transform) keyframe.value).hasScale()) {
                        sca = ((Transform) keyframe.value).getScale(v);
                    }

                    int seconds = Math.round(time * 16);

                    // frame number
                    writer.writeShort(trackScaleChunk, seconds);

                    writer.writeInt(trackScaleChunk, 0);

                    // sca.x
                    writer.writeFloat(trackScaleChunk, sca.x);
                    // sca.y
                    writer.writeFloat(trackScaleChunk, sca.y);
                    // sca.z
                    writer.writeFloat(trackScaleChunk, sca.z);
                }
            }
            writer.end(trackScaleChunk);
            addChild(parent, trackScaleChunk);
        }

        Chunk trackRotChunk = new Chunk(0xB021);
        {
            writer.begin(trackRotChunk);
            {
                // track header fields, all zero
                writer.writeInt(trackRotChunk, 0);
                writer.writeInt(trackRotChunk, 0);
                writer.writeInt(trackRotChunk, 0);
                writer.writeInt(trackRotChunk, 0);
                writer.writeInt(trackRotChunk, 0);
                // trackSize
                writer.writeShort(trackRotChunk, trackSize);

                // Holds the absolute rotation of the previous key; rotations after the first are
                // written relative to it.
                Quat last_rot = null;

                for (int keyIndex = 0; keyIndex < trackSize; ++keyIndex) {

                    final KeyData keyframe = entry.mesh.getTransforms().getIndex(rangeS.getPreviousID() + keyIndex);
                    float time = keyframe.time;
                    Quat rot = new Quat();

                    if (((Transform) keyframe.value).hasRotation()) {
                        rot = ((Transform) keyframe.value).getRotation(q);
                    }

                    int seconds = Math.round(time * 16);

                    // rotation relative to the previous key
                    Quat rot_q = null;
                    // The first key writes its absolute rotation. Later keys write rot divided by
                    // last_rot, or the default Quat when the two are within 1e-05, which avoids an
                    // axis taken from a near-zero turn.
                    if (last_rot != null) {
                        if (rot.distance(last_rot) < 1e-05) {
                            rot_q = new Quat();
                        } else {
                            rot_q = rot.clone().divide(rot, last_rot);
                        }
                    } else {
                        rot_q = rot.clone();
                    }
                    // The stored previous rotation is the absolute one, not the relative rot_q.
                    last_rot = rot.clone();

                    Vec3 q_axes = new Vec3();
                    float q_angle = rot_q.getAxisAngle(q_axes);

                    // Fall back to the identity rotation for tiny angles or invalid values
                    if ((q_angle < 0.001f && q_angle > -0.001f) || (Float.isNaN(q_axes.x) || Float.isNaN(q_axes.y) || Float.isNaN(q_axes.z) || Float.isNaN(q_angle))) {
                        q_angle = new Quat().getAxisAngle(q_axes);
                    }

                    // frame number
                    writer.writeShort(trackRotChunk, seconds);

                    writer.writeInt(trackRotChunk, 0);

                    // The angle is written negated; the axis components are written unchanged.
                    writer.writeFloat(trackRotChunk, -q_angle);
                    // rot.x
                    writer.writeFloat(trackRotChunk, q_axes.x);
                    // rot.y
                    writer.writeFloat(trackRotChunk, q_axes.y);
                    // rot.z
                    writer.writeFloat(trackRotChunk, q_axes.z);
                }
            }
            writer.end(trackRotChunk);
            addChild(parent, trackRotChunk);
        }
    }

    /**
     * Writes a color as a float color chunk.
     *
     * @param color		Color
     * @param output	Output destination
     * @throws IOException Write exception
     */
    private void writeColor(Color3 color, Chunk output) throws IOException {

        // 0x0010 COLOR_F		Function: Color in floats
        Chunk floatColor = new Chunk(0x10);
        writer.begin(floatColor);
        {
            writer.writeFloat(floatColor, color.r);
            writer.writeFloat(floatColor, color.g);
            writer.writeFloat(floatColor, color.b);
        }
        writer.end(floatColor);
        addChild(output, floatColor);
    }

    /**
     * Writes one face-material chunk per geometry, naming its material and listing the mesh-wide
     * numbers of its faces. Numbers run on across geometries: with 4 faces in the first geometry
     * and 3 in the second, the first lists 0 to 3 and the second 4 to 6, matching the order
     * writeMesh wrote the faces in.
     */
    private void writeFaceMaterials(Model root, Mesh mesh, Chunk parent) throws IOException {

        int vertexCount = 0;
        Face f = new Face();

        for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
            Chunk faceChunk = new Chunk(0x4130);
            writer.begin(faceChunk);

            IMaterial material = root.getMaterial(geometry.getMaterialKey());
            // Only an exact MaterialStandard is named; subclasses and other material types fall
            // back to defaultMaterialName.
            if (material != null && material.getClass() == MaterialStandard.class) {
                writer.writeString(faceChunk, material.getName());
            } else {
                writer.writeString(faceChunk, defaultMaterialName);
            }
            writer.writeInt(faceChunk, geometry.getFaceData().faces.getNumFaces());
            // Mesh-wide index of each face of this geometry
            Faces faces = geometry.getFaceData().faces;
            for (int i = 0; i < faces.getNumFaces(); ++i) {
                faces.get(i, f);
                writer.writeInt(faceChunk, vertexCount);
                vertexCount++;
            }
            writer.end(faceChunk);
            addChild(parent, faceChunk);
        }
    }

    /**
     * True when any entry has a parent other than -1, meaning at least one mesh is nested under
     * another mesh; a null or empty list gives false.
     */
    public static boolean hasNodeIndex(Array meshesList) {
        if (meshesList != null) {
            for (final MeshEntry entry : (Iterable<MeshEntry>) meshesList) {
                if (entry.parentId != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Besides the materials, this also writes every mesh object chunk under parent through
     * writeModel, and returns the collected MeshEntry list for writeKeyFrames, or null when no
     * mesh was found. Callers must handle the null before passing the list on.
     */
    public final Array writeMaterials(Model root, Chunk parent) throws IOException {

        for (int i = 0; i < root.getNumMaterials(); ++i) {
            MaterialStandard material = root.getMaterial(i);
            Chunk materialChunk = new Chunk(0xAFFF);
            {
                writer.begin(materialChunk);

                // All values below come from the material's default surface.
                SurfaceStandard surface = material.getSurfaceDefault();
                {
                    // 0xA000 MAT_NAME		Mat entry header. Name: Mat name
                    Chunk materialNameChunk = new Chunk(0xA000);
                    writer.begin(materialNameChunk);
                    writer.writeString(materialNameChunk, material.getName());
                    writer.end(materialNameChunk);
                    addChild(materialChunk, materialNameChunk);

                    // 0xA010 MAT_AMBIENT		Mat entry header.
                    Chunk materialAmbientChunk = new Chunk(0xA010);
                    writer.begin(materialAmbientChunk);
                    writeColor(surface.ambient, materialAmbientChunk);
                    writer.end(materialAmbientChunk);
                    addChild(materialChunk, materialAmbientChunk);

                    // 0xA020 MAT_DIFFUSE		Mat entry header.
                    Chunk materialDiffuseChunk = new Chunk(0xA020);
                    writer.begin(materialDiffuseChunk);
                    writeColor(surface.diffuse, materialDiffuseChunk);
                    writer.end(materialDiffuseChunk);
                    addChild(materialChunk, materialDiffuseChunk);

                    // 0xA030 MAT_SPECULAR		Mat entry header.
                    Chunk materialSpecularChunk = new Chunk(0xA030);
                    writer.begin(materialSpecularChunk);
                    writeColor(surface.specular, materialSpecularChunk);
                    writer.end(materialSpecularChunk);
                    addChild(materialChunk, materialSpecularChunk);

                    // 0xA040 MAT_SHININESS		Mat entry header. Percent: Percentage
                    Chunk materialShininessChunk = new Chunk(0xA040);
                    writer.begin(materialShininessChunk);
                    // Shininess is divided by 128, e.g. 64 becomes 0.5.
                    writePercent(surface.getShininess() / 128f, materialShininessChunk);
                    writer.end(materialShininessChunk);
                    addChild(materialChunk, materialShininessChunk);

                    // 0xA050 MAT_TRANSPARENCY		Mat entry header. Percent: Percentage
                    Chunk materialTransparencyChunk = new Chunk(0xA050);
                    writer.begin(materialTransparencyChunk);
                    // Transparency is written without rescaling.
                    writePercent(surface.getTransparency(), materialTransparencyChunk);
                    writer.end(materialTransparencyChunk);
                    addChild(materialChunk, materialTransparencyChunk);

                    for (Map map : (Iterable<Map>) surface.getMapList()) {
                        Chunk mapChunk = null;
                        // Map types without a case here leave mapChunk null and are skipped.
                        switch (map.type) {
                            case Diffuse:
                                mapChunk = new Chunk(0xA200);
                                break;
                            case Specular:
                                mapChunk = new Chunk(0xA204);
                                break;
                            case Opacity:
                                mapChunk = new Chunk(0xA210);
                                break;
                            case Reflect:
                                mapChunk = new Chunk(0xA220);
                                break;
                            case Height:
                                mapChunk = new Chunk(0xA230);
                                break;
                            case Diffuse2:
                                mapChunk = new Chunk(0xA33A);
                                break;
                        }

                        if (mapChunk != null) {
                            writer.begin(mapChunk);

                            // Amount of the affection of texture
                            Chunk map_percent = new Chunk(0x30);
                            writer.begin(map_percent);
                            // Written as the integer 100 for every map.
                            writer.writeInt(map_percent, 100);
                            writer.end(map_percent);
                            addChild(mapChunk, map_percent);

                            // MAT_MAPNAME Note: Max 12 length.
                            Chunk mapNameChunk = new Chunk(0xA300);
                            writer.begin(mapNameChunk);
                            // Names longer than 12 characters abort the export with IOException
                            // instead of being cropped, unlike object names in toChunkName.
                            if (map.getTextureName().length() > 12) {
                                throw new IOException("3DS: map must be 12 length");
                            }
                            writer.writeString(mapNameChunk, map.getTextureName());
                            writer.end(mapNameChunk);
                            addChild(mapChunk, mapNameChunk);

                            // The stored scale is the reciprocal of the tile count, e.g. uTile 4
                            // gives 0.25; a zero count writes no chunk, so no infinite scale is
                            // stored.
                            if (map.uTile != 0) {
                                Chunk tscale_x_chunk = new Chunk(0xA356);
                                writer.begin(tscale_x_chunk);
                                writer.writeFloat(tscale_x_chunk, 1.0f / map.uTile);
                                writer.end(tscale_x_chunk);
                                addChild(mapChunk, tscale_x_chunk);
                            }

                            // Same reciprocal rule for V, under its own chunk id.
                            if (map.vTile != 0) {
                                Chunk tscale_y_chunk = new Chunk(0xA354);
                                writer.begin(tscale_y_chunk);
                                writer.writeFloat(tscale_y_chunk, 1.0f / map.vTile);
                                writer.end(tscale_y_chunk);
                                addChild(mapChunk, tscale_y_chunk);
                            }

                            // Offsets are written for every map, even when zero.
                            Chunk toff_x_chunk = new Chunk(0xA358);
                            writer.begin(toff_x_chunk);
                            writer.writeFloat(toff_x_chunk, map.uOffset);
                            writer.end(toff_x_chunk);
                            addChild(mapChunk, toff_x_chunk);

                            Chunk toff_y_chunk = new Chunk(0xA35A);
                            writer.begin(toff_y_chunk);
                            writer.writeFloat(toff_y_chunk, map.vOffset);
                            writer.end(toff_y_chunk);
                            addChild(mapChunk, toff_y_chunk);

                            writer.end(mapChunk);
                            addChild(materialChunk, mapChunk);
                        }
                    }
                }
                writer.end(materialChunk);
                addChild(parent, materialChunk);
            }
        }

        Array meshesList = new Array();
        // keepTransform is true only when hasKeyFrameTrack accepts the root, so animated models
        // keep vertices in mesh space and rely on the key tracks for placement.
        writeModel(root, hasKeyFrameTrack(root), null, 0, meshesList, parent);
        return !meshesList.isEmpty() ? meshesList : null;
    }

    /**
     * Writes the keyframe section: segment range, current time 0, then one object node per entry
     * in meshesList order, so node ids line up with the object chunks from writeMaterials.
     * meshesList must not be null, since it is iterated directly.
     */
    public final void writeKeyFrames(Model root, Array meshesList, Chunk parent) throws IOException {

        Animation animation = root.getAnimationContext().getAnimation();

        // Collect the key times of all meshes
        TreeSet<Float> treeSetFrames = new TreeSet<Float>();
        // Without an animation no times are collected, giving an empty array and a segment end of
        // 0; the nodes are still written, without key tracks.
        if (animation != null) {
            for (final MeshEntry entry : (Iterable<MeshEntry>) meshesList) {
                KeyFrame frames = entry.mesh.getTransforms();
                if (frames == null) {
                    continue;
                }
                for (final KeyData keyframe : (Iterable<KeyData>) frames) {
                    // The TreeSet keeps times sorted and drops duplicates shared by several
                    // meshes.
                    treeSetFrames.add(keyframe.time);
                }
            }
        }

        // Sorted key times
        float[] timeArray = MathFunc.timeSetToArray(treeSetFrames);

        Chunk keyFrameSegChunk = new Chunk(0xB008);
        writer.begin(keyFrameSegChunk);
        // The segment start frame is always 0.
        writer.writeShort(keyFrameSegChunk, 0);
        // The segment ends at the frame of the last key time.
        writer.writeShort(keyFrameSegChunk, timeArray.length > 0 ? Math.round(timeArray[timeArray.length - 1] * 16) : 0);
        writer.end(keyFrameSegChunk);
        addChild(parent, keyFrameSegChunk);

        Chunk keyFrameCurTimeChunk = new Chunk(0xB009);
        writer.begin(keyFrameCurTimeChunk);
        writer.writeShort(keyFrameCurTimeChunk, 0);
        writer.end(keyFrameCurTimeChunk);
        addChild(parent, keyFrameCurTimeChunk);

        for (final MeshEntry entry : (Iterable<MeshEntry>) meshesList) {
            Chunk trackChunk = new Chunk(0xB002);
            writer.begin(trackChunk);
            writeAnimationTrack(animation, entry, trackChunk);
            writer.end(trackChunk);
            addChild(parent, trackChunk);
        }
    }

    /**
     * True only when this model has an anim graph with a keyframe node whose track is set, is not
     * marked md3, and no child model passes the same test itself.
     */
    public final boolean hasKeyFrameTrack(Model root) {

        AnimGraph animgraph = root.getAnimationContext().getAnimGraph();
        if (animgraph == null) {
            return false;
        }

        AnimNode node = animgraph.getKeyFrameNode();
        if (node == null) {
            return false;
        }

        if (node.getTrack() == null || root.md3) {
            return false;
        }

        // A child that has its own key track makes this model report false.
        for (Model child : (Iterable<Model>) root.getChilds()) {
            if (hasKeyFrameTrack(child)) {
                return false;
            }
        }

        return true;
    }

}
