/*
 * Holds one mesh's per-vertex arrays (positions, texture coordinates, normals, tangents and
 * colors) along with optional skinning, keyframed morph frames and named morph targets, and moves
 * all of this to and from a byte stream. read and writeVertexData mirror each other field by
 * field. Both recurse, because every morph frame and every morph target is itself a VertexData,
 * and target names travel as indices into a string table shared with the caller. The blending,
 * transform, subtract and trim methods either change the arrays in place or build a new instance.
 * The has* queries follow morph frame 0 down to the base data. set shares array references while
 * clone replaces them, so interpolate clones its inputs before blending in place.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.renderer.HwData;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Implements IData so animation code can blend, copy and time-range vertex data. An instance that
 * has morph gets its vertex count and has* answers from its frame 0, not from its own arrays.
 */
public final class VertexData implements IData {
    /**
     * Array fields are read and written as a vertex count followed by count times components
     * values: three per vertex for Vec3Array fields and two for Vec2Array fields. A count of zero
     * in the stream leaves the field null.
     */
    public Vec3Array positions;
    public Vec2Array texCoords;
    public Vec3Array normals;
    public Vec2Array texCoords2;
    public Vec3Array tangents;
    public VecByteArray colors;
    /**
     * Keyframed vertex animation whose frames are themselves VertexData; frame 0 acts as the base
     * frame for getNumVertices and the has* queries.
     */
    public MorphData morph;
    public SkinData skin;
    /**
     * Named targets, each mapping a name to its own VertexData and to optional box, sphere,
     * cylinder and capsule volumes.
     */
    public MorphTargets morphTargets;
    /**
     * physic and customAnimated are copied by clone, set and trim, but read does not set them and
     * writeVertexData does not write them. customAnimated alone is enough to make isStatic return
     * false.
     */
    public boolean physic;
    public boolean customAnimated;
    /**
     * Not touched by clone, set, trim, read or writeVertexData, so a new or cloned instance starts
     * with it null and set leaves the target's own value in place.
     */
    public HwData rendererData;
    /**
     * Dereferences morph directly, so callers check hasMorphing before calling it.
     */
    private VertexData getBaseFrame()
    {
        return morph.getFrameVertexData(0);
    }

    /**
     * Computes count times components for an array allocation. It rejects negative counts,
     * component sizes of zero or less, and products that would overflow int. With 3 components the
     * largest accepted count is 715827882, which is Integer.MAX_VALUE / 3; a count of 715827883
     * throws IOException instead of wrapping to a negative size.
     */
    private static int arrayLength(int count, int components) throws IOException
    {
        if(count < 0 || components <= 0 || count > Integer.MAX_VALUE / components) {
            throw new IOException("Invalid element count: " + count + " x " + components);
        }
        return count * components;
    }

    /**
     * Fields are read in a fixed order: the version byte, positions, texCoords, then texCoords2
     * and colors for version 2 or later, then normals, tangents, a skin flag, a morph flag and,
     * from version 1, a morph-targets flag. A count of zero or less skips an array and leaves its
     * field null. array is the string table handed to the morph readers.
     */
    static final VertexData read(ByteInputStream stream, String[] array) throws IOException
    {
        // format version: texCoords2 and colors from 2 on, morph targets from 1 on
        final int version = stream.readByte();
        final VertexData vertexData = new VertexData();
        int count;
        if((count = stream.readInt()) > 0) {
            float[] values = new float[arrayLength(count, 3)];
            stream.readFloats(values, 0, values.length);
            vertexData.positions = new Vec3Array(values);
        }

        if((count = stream.readInt()) > 0) {
            float[] values = new float[arrayLength(count, 2)];
            stream.readFloats(values, 0, values.length);
            vertexData.texCoords = new Vec2Array(values);
        }

        if(version >= 2) {
            if((count = stream.readInt()) > 0) {
                float[] values = new float[arrayLength(count, 2)];
                stream.readFloats(values, 0, values.length);
                vertexData.texCoords2 = new Vec2Array(values);
            }

            if((count = stream.readInt()) > 0) {
                // Colors carry their own component count after the vertex count, and arrayLength
                // rejects a zero or negative component count before anything is allocated.
                int numComponents = stream.readInt();
                byte[] bytes = new byte[arrayLength(count, numComponents)];
                stream.readBytes(bytes, 0, bytes.length);
                vertexData.colors = new VecByteArray(numComponents, bytes);
            }
        }

        if((count = stream.readInt()) > 0) {
            float[] values = new float[arrayLength(count, 3)];
            stream.readFloats(values, 0, values.length);
            vertexData.normals = new Vec3Array(values);
        }

        if((count = stream.readInt()) > 0) {
            float[] values = new float[arrayLength(count, 3)];
            stream.readFloats(values, 0, values.length);
            vertexData.tangents = new Vec3Array(values);
        }

        // The skin and morph blocks are read only when their flag is set; otherwise the fields
        // stay null.
        if(Model.readBoolean(stream)) {
            vertexData.skin = SkinData.read(stream);
        }

        if(Model.readBoolean(stream)) {
            vertexData.morph = MorphData.read(stream, array);
        }

        if(version > 0 && Model.readBoolean(stream)) {
            vertexData.morphTargets = MorphTargets.read(stream, array);
        }

        return vertexData;
    }

    /**
     * Writes the layout read expects, always tagged with version byte 2 so that texCoords2 and
     * colors are included. The section order must match read exactly, colors before normals
     * included, or every later field would be read from the wrong offset. A null array is written
     * as count 0. nrVertices is reused as the count for every section, not only for vertices.
     */
    final void writeVertexData(ByteOutputStream byteOutputStream, Array array) throws IOException {
        int nrVertices;
        byteOutputStream.writeByte((byte)2);
        if(this.positions == null) {
            nrVertices = 0;
        } else {
            nrVertices = this.positions.length;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            // Writes length times 3 floats from the raw array; this is the same number read
            // computes through arrayLength for a Vec3Array.
            byteOutputStream.writeFloats(this.positions.raw(), 0, nrVertices * 3);
        }

        if(this.texCoords == null) {
            nrVertices = 0;
        } else {
            nrVertices = this.texCoords.length;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            // nrVertices << 1 is length times 2, two floats per coordinate; for example, 100
            // coordinates write 200 floats.
            byteOutputStream.writeFloats(this.texCoords.raw(),  0, nrVertices << 1);
        }

        if(this.texCoords2 == null) {
            nrVertices = 0;
        } else {
            nrVertices = this.texCoords2.length;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            byteOutputStream.writeFloats(this.texCoords2.raw(), 0, nrVertices << 1);
        }

        if(this.colors == null) {
            nrVertices = 0;
        } else {
            nrVertices = this.colors.length;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            // The component count goes between the vertex count and the bytes, where read looks
            // for it; 10 vertices with 4 components write 40 bytes.
            byteOutputStream.writeInt(this.colors.numComponents);
            byteOutputStream.writeBytes(this.colors.raw(), 0, nrVertices * this.colors.numComponents);
        }

        if(this.normals == null) {
            nrVertices = 0;
        } else {
            nrVertices = this.normals.length;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            byteOutputStream.writeFloats(this.normals.raw(),  0, nrVertices * 3);
        }

        if(this.tangents != null) {
            nrVertices = this.tangents.length;
        } else {
            nrVertices = 0;
        }

        byteOutputStream.writeInt(nrVertices);
        if(nrVertices > 0) {
            byteOutputStream.writeFloats(this.tangents.raw(),   0, nrVertices * 3);
        }

        boolean hasSkin;
        if(this.skin != null) {
            hasSkin = true;
        } else {
            hasSkin = false;
        }

        Model.writeBoolean(byteOutputStream, hasSkin);
        // The skin block holds a byte 2, a byte 0, the skin vertex count and the bone index and
        // weight byte arrays. Counted lists of bones, bind poses, inverse bind poses and pivots
        // follow, each written through its Model helper, with a null list written as count 0.
        if(hasSkin) {
            SkinData skinData = this.skin;
            byteOutputStream.writeByte((byte) 2);
            SkinVertices skinVertices = skinData.skinVertices;
            byteOutputStream.writeByte((byte)0);
            byteOutputStream.writeInt(skinVertices.length);
            byteOutputStream.writeBytes(skinVertices.boneIndices, 0, skinVertices.boneIndices.length);
            byteOutputStream.writeBytes(skinVertices.boneWeights, 0, skinVertices.boneWeights.length);
            if(skinData.bones != null) {
                nrVertices = skinData.bones.length;
            } else {
                nrVertices = 0;
            }

            byteOutputStream.writeInt(nrVertices);

            int i;
            for(i = 0; i < nrVertices; ++i) {
                Model.writeBone(byteOutputStream, skinData.bones[i]);
            }

            if(skinData.bindPoses != null) {
                nrVertices = skinData.bindPoses.length;
            } else {
                nrVertices = 0;
            }

            byteOutputStream.writeInt(nrVertices);

            for(i = 0; i < nrVertices; ++i) {
                Model.writeBindPose(byteOutputStream, skinData.bindPoses[i]);
            }

            if(skinData.inverseBindPoses != null) {
                nrVertices = skinData.inverseBindPoses.length;
            } else {
                nrVertices = 0;
            }

            byteOutputStream.writeInt(nrVertices);

            for(i = 0; i < nrVertices; ++i) {
                Model.writeInverseBindPose(byteOutputStream, skinData.inverseBindPoses[i]);
            }

            if(skinData.pivots != null) {
                nrVertices = skinData.pivots.length;
            } else {
                nrVertices = 0;
            }

            byteOutputStream.writeInt(nrVertices);

            for(i = 0; i < nrVertices; ++i) {
                Model.writePivot(byteOutputStream, skinData.pivots[i]);
            }
        }

        boolean hasMorph;
        boolean hasMorphTargets;
        if(this.morph != null) {
            hasMorph = true;
        } else {
            hasMorph = false;
        }

        if(this.morphTargets != null) {
            hasMorphTargets = true;
        } else {
            hasMorphTargets = false;
        }

        Model.writeBoolean(byteOutputStream, hasMorph);
        // The morph block holds version byte 1 and the frame count, then each frame's time and its
        // VertexData written recursively with the same table. Four counted lists of box, sphere,
        // cylinder and capsule volumes follow, in that order.
        if(hasMorph) {
            MorphData morphData=this.morph;
            byteOutputStream.writeByte((byte) 1);
            int frameCount = morphData.frames.size();
            byteOutputStream.writeInt(frameCount);

            int i;
            for(i = 0; i < frameCount; ++i) {
                KeyData frame = morphData.frames.getIndex(i);
                byteOutputStream.writeFloat(frame.time);
                ((VertexData)frame.value).writeVertexData(byteOutputStream, array);
            }

            nrVertices = morphData.boxVolumes.size();
            byteOutputStream.writeInt(nrVertices);
            if(nrVertices > 0) {
                for(i = 0; i < nrVertices; ++i) {
                    Model.writeBox(byteOutputStream, (Box) morphData.boxVolumes.get(i));
                }
            }

            nrVertices = morphData.sphereVolumes.size();
            byteOutputStream.writeInt(nrVertices);
            if(nrVertices > 0) {
                for(i = 0; i < nrVertices; ++i) {
                    Model.writeSphere(byteOutputStream, (Sphere) morphData.sphereVolumes.get(i));
                }
            }

            nrVertices = morphData.cylinderVolumes.size();
            byteOutputStream.writeInt(nrVertices);
            if(nrVertices > 0) {
                for(i = 0; i < nrVertices; ++i) {
                    Model.writeCylinder(byteOutputStream, (Cylinder) morphData.cylinderVolumes.get(i));
                }
            }

            nrVertices = morphData.capsuleVolumes.size();
            byteOutputStream.writeInt(nrVertices);
            if(nrVertices > 0) {
                for(i = 0; i < nrVertices; ++i) {
                    Model.writeCapsule(byteOutputStream, (Capsule) morphData.capsuleVolumes.get(i));
                }
            }
        }

        Model.writeBoolean(byteOutputStream, hasMorphTargets);
        // The morph-target block holds version byte 1 and the target count. Each target then
        // writes its name's index in array, a byte 1 and its VertexData written recursively. Last
        // comes a presence flag for each volume shape, followed by the volume when it is present.
        // Targets come out in the map's iteration order.
        if(hasMorphTargets) {
            MorphTargets morphTargets = this.morphTargets;
            byteOutputStream.writeByte((byte) 1);
            byteOutputStream.writeInt(morphTargets.targetVertexData.size());

            for(Map.Entry entry : (Set<Map.Entry>) morphTargets.targetVertexData.entrySet()) {
                String targetName=(String)entry.getKey();
                byteOutputStream.writeInt(array.indexOf(targetName));
                VertexData vertexData = (VertexData)entry.getValue();
                // Volumes are looked up by target name, so a target with no entry in a volume map
                // gets a false flag for that shape.
                Box targetBoxVolume=(Box)morphTargets.boxVolumes.get(targetName);
                Sphere targetSphereVolume=(Sphere)morphTargets.sphereVolumes.get(targetName);
                Cylinder targetCylinderVolume=(Cylinder)morphTargets.cylinderVolumes.get(targetName);
                Capsule targetCapsuleVolume=(Capsule)morphTargets.capsuleVolumes.get(targetName);
                byteOutputStream.writeByte((byte) 1);
                vertexData.writeVertexData(byteOutputStream, array);

                boolean check;
                if(targetBoxVolume != null) {
                    check = true;
                } else {
                    check = false;
                }

                Model.writeBoolean(byteOutputStream, check);

                if(check) {
                    Model.writeBox(byteOutputStream, targetBoxVolume);
                }

                if(targetSphereVolume != null) {
                    check = true;
                } else {
                    check = false;
                }

                Model.writeBoolean(byteOutputStream, check);

                if(check) {
                    Model.writeSphere(byteOutputStream, targetSphereVolume);
                }

                if(targetCylinderVolume != null) {
                    check = true;
                } else {
                    check = false;
                }

                Model.writeBoolean(byteOutputStream, check);

                if(check) {
                    Model.writeCylinder(byteOutputStream, targetCylinderVolume);
                }

                if(targetCapsuleVolume != null) {
                    check = true;
                } else {
                    check = false;
                }

                Model.writeBoolean(byteOutputStream, check);

                if(check) {
                    Model.writeCapsule(byteOutputStream, targetCapsuleVolume);
                }
            }
        }
    }

    /**
     * With morphing, the range comes from the morph frame track. Without it, the range is set to
     * this same instance at both ends with zeros, so unanimated data acts as a single unchanging
     * key.
     */
    final boolean computeKeyRange(KeyRange keyRange1, AnimNode animNode)
    {
        return this.hasMorphing() ? this.morph.frames.getKeyRange(keyRange1, animNode) : keyRange1.set(0, this, 0, this, 0.0F);
    }

    @Override
    public final VertexData clone()
    {
        // Each non-null member is replaced by the result of its own clone() rather than shared by
        // reference as set does. rendererData is not copied and stays null.
        VertexData clone = new VertexData();
        clone.positions = this.positions == null ? null : this.positions.clone();
        clone.texCoords = this.texCoords == null ? null : this.texCoords.clone();
        clone.normals = this.normals == null ? null : this.normals.clone();
        clone.texCoords2 = this.texCoords2 == null ? null : this.texCoords2.clone();
        clone.tangents = this.tangents == null ? null : this.tangents.clone();
        clone.colors = this.colors == null ? null : this.colors.clone();
        clone.morph = this.morph == null ? null : this.morph.clone();
        clone.morphTargets = this.morphTargets == null ? null : this.morphTargets.clone();
        clone.skin = this.skin != null ? this.skin.clone() : null;
        clone.physic = this.physic;
        clone.customAnimated = this.customAnimated;
        return clone;
    }

    /**
     * Returns the field itself, so changes made through the result change this instance; the same
     * holds for the position and tangent getters.
     */
    public final Vec3Array getBindPoseNrm() {
        return this.normals;
    }

    public final Vec3Array getBindPosePos() {
        return this.positions;
    }

    public final Vec3Array getBindPoseTan() {
        return this.tangents;
    }

    /**
     * Counts vertices from frame 0's positions when morphing, or else from this instance's
     * positions; either way that positions array must be non-null.
     */
    public final int getNumVertices() {
        return this.hasMorphing() ? this.getBaseFrame().positions.length : this.positions.length;
    }

    public final boolean hasMorphTargets() {
        // A non-null morphTargets with zero targets counts as having none.
        return this.morphTargets != null && this.morphTargets.getNumTargets() > 0;
    }

    public final boolean hasMorphing() {
        return this.morph != null;
    }

    public final boolean hasNormals() {
        VertexData data;
        // Steps down through frame 0 until it reaches data without morphing, so nested morph
        // frames resolve to the innermost base. hasTangents, hasTexCoords and hasTexCoords2 use
        // the same walk.
        for(data = this; data.hasMorphing(); data = data.getBaseFrame()) {
            ;
        }

        return data.normals != null;
    }

    public final boolean hasSkinning() {
        return this.skin != null;
    }

    public final boolean hasTangents() {
        VertexData data;
        for(data = this; data.hasMorphing(); data = data.getBaseFrame()) {
            ;
        }

        return data.tangents != null;
    }

    public final boolean hasTexCoords() {
        VertexData data;
        for(data = this; data.hasMorphing(); data = data.getBaseFrame()) {
            ;
        }

        return data.texCoords != null;
    }

    public final boolean hasTexCoords2() {
        VertexData data;
        for(data = this; data.hasMorphing(); data = data.getBaseFrame()) {
            ;
        }

        return data.texCoords2 != null;
    }

    /**
     * Makes this instance the blend of vertexData1 and data at fraction v. A v of 1 takes a clone
     * of data outright. Otherwise this starts as a clone of vertexData1, and unless v is 0 or both
     * inputs are the same object, each array present in it is blended toward data in place.
     * Cloning comes before set because set copies only references, and the in-place blend would
     * otherwise run on vertexData1's own arrays. Colors, skin and morph come from the chosen clone
     * without blending.
     */
    public final VertexData interpolate(VertexData vertexData1, VertexData data, float v)
    {
        if(v == 1.0F) {
            // When this already is data, a v of 1 needs no change.
            if(this != data) {
                this.set(data.clone());
            }
        } else {
            // Skipped when this is vertexData1; the blend below then runs directly on this
            // instance's own arrays.
            if(this != vertexData1) {
                this.set(vertexData1.clone());
            }

            if(v != 0.0F && vertexData1 != data) {
                if(this.positions != null) {
                    // Each array present in the starting data must also exist in data with the
                    // same length, or IllegalArgumentException is thrown. Arrays absent from the
                    // start stay absent even when data has them.
                    if(data.positions == null || this.positions.length != data.positions.length) {
                        throw new IllegalArgumentException();
                    }

                    this.positions.interpolate(this.positions, data.positions, v, false);
                }

                if(this.texCoords != null) {
                    if(data.texCoords == null || this.texCoords.length != data.texCoords.length) {
                        throw new IllegalArgumentException();
                    }

                    this.texCoords.interpolate(this.texCoords, data.texCoords, v);
                }

                if(this.normals != null) {
                    if(data.normals == null || this.normals.length != data.normals.length) {
                        throw new IllegalArgumentException();
                    }

                    this.normals.interpolate(this.normals, data.normals, v, true);
                }

                if(this.texCoords2 != null) {
                    if(data.texCoords2 == null || this.texCoords2.length != data.texCoords2.length) {
                        throw new IllegalArgumentException();
                    }

                    this.texCoords2.interpolate(this.texCoords2, data.texCoords2, v);
                }

                if(this.tangents != null) {
                    if(data.tangents == null || this.tangents.length != data.tangents.length) {
                        throw new IllegalArgumentException();
                    }

                    this.tangents.interpolate(this.tangents, data.tangents, v, true);
                }
            }
        }

        return this;
    }

    @Override
    public final IData interpolate(IData data, IData data1, float v) {
        // Both bridging overloads cast to VertexData, so any other argument type throws
        // ClassCastException.
        return interpolate((VertexData) data, (VertexData) data1, v);
    }

    @Override
    public final Object interpolate(Object o, Object o1, float v) {
        return interpolate((VertexData) o, (VertexData) o1, v);
    }

    public final boolean isStatic() {
        // An empty but non-null morphTargets still counts as static, because hasMorphTargets needs
        // at least one target.
        return !this.customAnimated && !this.hasSkinning() && !this.hasMorphing() && !this.hasMorphTargets();
    }

    /**
     * Transforms in place and reports whether any part was changed, including nested morph frames
     * and targets.
     */
    public final boolean multiply(Mat4x4 mat) {
        boolean changed = false;
        if(this.positions != null) {
            this.positions.multiply(mat, false);
            changed = true;
        }

        if(this.normals != null) {
            Transform transform = new Transform();
            transform.setMatrix(mat);
            boolean inverseAxis = transform.isInverseAxis();
            // Normals and tangents use the inverse transpose of mat so they stay perpendicular to
            // surfaces under non-uniform scale. When the transform flips handedness, normals are
            // also negated through Vec3.minus_one.
            Mat4x4 normalMatrix = new Mat4x4();
            normalMatrix.inverseTranspose(mat);
            this.normals.multiply(normalMatrix, true);
            if(inverseAxis) {
                this.normals.multiply(Vec3.minus_one);
            }

            if(this.tangents != null) {
                this.tangents.multiply(normalMatrix, true);
            }

            changed = true;
        } else {
            // Without normals, tangents are cleared as well, even if they were present.
            this.normals = null;
            this.tangents = null;
        }

        if(this.morph != null) {
            // |= keeps changed true once any part has reported a change.
            changed |= this.morph.multiply(mat);
        }

        if(this.morphTargets != null) {
            changed |= this.morphTargets.multiply(mat);
        }

        return changed;
    }

    /**
     * Copies references, not contents, so afterwards both instances share the same arrays and
     * nested objects; rendererData is left as it was.
     */
    public final VertexData set(VertexData vertexData) {
        this.positions = vertexData.positions;
        this.texCoords = vertexData.texCoords;
        this.texCoords2 = vertexData.texCoords2;
        this.colors = vertexData.colors;
        this.normals = vertexData.normals;
        this.tangents = vertexData.tangents;
        this.morph = vertexData.morph;
        this.morphTargets = vertexData.morphTargets;
        this.skin = vertexData.skin;
        this.physic = vertexData.physic;
        this.customAnimated = vertexData.customAnimated;
        return this;
    }

    @Override
    public final IValueCopy set(IValueCopy copy) {
        return set((VertexData) copy);
    }

    /**
     * Subtracts element-wise in place, only where both sides have the array; colors, skin and
     * morph data are not touched.
     */
    public final void subtract(VertexData vertexData) {
        if(this.positions != null && vertexData.positions != null) {
            this.positions.subtract(vertexData.positions);
        }

        if(this.normals != null && vertexData.normals != null) {
            this.normals.subtract(vertexData.normals);
        }

        if(this.texCoords != null && vertexData.texCoords != null) {
            this.texCoords.subtract(vertexData.texCoords);
        }

        if(this.texCoords2 != null && vertexData.texCoords2 != null) {
            this.texCoords2.subtract(vertexData.texCoords2);
        }

        if(this.tangents != null && vertexData.tangents != null) {
            this.tangents.subtract(vertexData.tangents);
        }

    }

    /**
     * Builds a new instance that keeps only the vertices whose keep flag is set, with len taken as
     * the number of kept vertices. For example, keep {true, false, true} with len 2 maps old
     * vertices 0 and 2 to new vertices 0 and 1 in every array, the skin vertex list, each morph
     * frame and each morph target.
     */
    public final VertexData trim(boolean[] keep, int len) {
        VertexData trimmed = new VertexData();
        if(this.positions != null) {
            trimmed.positions = this.positions.filter(keep, len);
        }

        if(this.normals != null) {
            trimmed.normals = this.normals.filter(keep, len);
        }

        if(this.texCoords != null) {
            trimmed.texCoords = this.texCoords.filter(keep, len);
        }

        if(this.texCoords2 != null) {
            trimmed.texCoords2 = this.texCoords2.filter(keep, len);
        }

        if(this.tangents != null) {
            trimmed.tangents = this.tangents.filter(keep, len);
        }

        if(this.colors != null) {
            trimmed.colors = this.colors.filter(keep, len);
        }

        if(this.skin != null) {
            com.ixledex.model.SkinData skin = this.skin;
            com.ixledex.model.SkinData trimSkin = new com.ixledex.model.SkinData(len);
            int i = 0;
            // Packs kept skin vertices into consecutive slots of the new SkinData in their
            // original order; keep must have at least skinVertices.length entries.
            for(int j = 0; j != skin.skinVertices.length; ++j) {
                if(keep[j]) {
                    SkinVertex node = skin.skinVertices.get(j);
                    trimSkin.skinVertices.set(i++, node);
                }
            }

            // Bones and poses are shared by reference with the source skin, because removing
            // vertices leaves the skeleton unchanged.
            trimSkin.bones = skin.bones;
            trimSkin.bindPoses = skin.bindPoses;
            trimSkin.inverseBindPoses = skin.inverseBindPoses;
            trimSkin.pivots = skin.pivots;
            trimmed.skin = trimSkin;
        }

        if(this.morph != null) {
            MorphData trimMorph = this.morph;
            MorphData morphData = new MorphData();
            int i = 0;

            for(KeyData key: (Iterable<KeyData>) trimMorph.frames) {
                VertexData trimVertex = ((VertexData) key.value).trim(keep, len);
                // Each trimmed frame keeps its original time and is inserted at position i, which
                // preserves the source frame order.
                morphData.frames.insertOrdered(key.time, trimVertex, i);
                ++i;
            }

            // Volume lists are copied as they are, not recomputed from the trimmed frames.
            morphData.boxVolumes.set(trimMorph.boxVolumes);
            morphData.sphereVolumes.set(trimMorph.sphereVolumes);
            morphData.cylinderVolumes.set(trimMorph.cylinderVolumes);
            morphData.capsuleVolumes.set(trimMorph.capsuleVolumes);
            trimmed.morph = morphData;
        }

        if(this.morphTargets != null) {
            MorphTargets trimMorphTargets = this.morphTargets;
            MorphTargets morphTargets = new MorphTargets();

            for(Map.Entry entry : (Set<Map.Entry>) trimMorphTargets.targetVertexData.entrySet()) {
                // Each target is trimmed with the same mask, so target vertices stay aligned with
                // the trimmed base vertices.
                VertexData targetTrimmed = ((VertexData) entry.getValue()).trim(keep, len);
                morphTargets.targetVertexData.put((String) entry.getKey(), targetTrimmed);
            }

            morphTargets.boxVolumes.putAll(trimMorphTargets.boxVolumes);
            morphTargets.sphereVolumes.putAll(trimMorphTargets.sphereVolumes);
            morphTargets.cylinderVolumes.putAll(trimMorphTargets.cylinderVolumes);
            morphTargets.capsuleVolumes.putAll(trimMorphTargets.capsuleVolumes);
            trimmed.morphTargets = morphTargets;
        }

        trimmed.physic = this.physic;
        trimmed.customAnimated = this.customAnimated;
        return trimmed;
    }
}
