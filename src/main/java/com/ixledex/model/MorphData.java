/*
 * Keeps a set of vertex data frames keyed by time, plus bounding volumes of four kinds cached in
 * arrays indexed by frame position. read fills the frames and any stored volumes from a stream.
 * getVolume returns a cached volume, or computes one from that frame's vertex data and stores it.
 * precomputeBoundingVolumes just calls getVolume for each frame and each requested kind. addFrame
 * and multiply change vertex data, so both empty all four caches, and clone copies only the
 * frames.
 */
package com.ixledex.model;

import app.render.VertexDataConverter;
import app.render.VisibilityVolumes;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Set;

public final class MorphData implements Cloneable {
    /**
     * Stream order is: a format byte, a frame count, then each frame's time and vertex data, then
     * a box count and boxes, then a sphere count and spheres. Only when the format byte is
     * positive does a cylinder count with cylinders and a capsule count with capsules follow. A
     * count of zero or less leaves that cache at its constructed size.
     */
    static final MorphData read(final ByteInputStream stream, final String[] stringTable) throws IOException {
        final int vertexFormat = stream.readByte();
        final MorphData data = new MorphData();
        final int numFrames = stream.readInt();
        for (int i = 0; i < numFrames; ++i) {
            final float time = stream.readFloat();
            final VertexData frame = VertexData.read(stream, stringTable);
            data.frames.insertOrdered(time, frame, i);
        }
        int n = stream.readInt();
        if (n > 0) {
            data.boxVolumes.setSize(n);
            for (int j = 0; j < n; ++j) {
                data.boxVolumes.set(j, Model.readBox(stream));
            }
        }
        n = stream.readInt();
        if (n > 0) {
            data.sphereVolumes.setSize(n);
            for (int j = 0; j < n; ++j) {
                data.sphereVolumes.set(j, Model.readSphere(stream));
            }
        }
        // Streams with format byte zero carry no cylinder or capsule volumes; getVolume computes
        // those when they are asked for.
        if (vertexFormat > 0) {
            n = stream.readInt();
            if (n > 0) {
                data.cylinderVolumes.setSize(n);
                for (int j = 0; j < n; ++j) {
                    data.cylinderVolumes.set(j, Model.readCylinder(stream));
                }
            }
            n = stream.readInt();
            if (n > 0) {
                data.capsuleVolumes.setSize(n);
                for (int j = 0; j < n; ++j) {
                    data.capsuleVolumes.set(j, Model.readCapsule(stream));
                }
            }
        }
        return data;
    }
    
    /**
     * Frame vertex data keyed by time; getFrameVertexData reads it by position, and each volume
     * array below uses that same position as its index.
     */
    final KeyFrame frames;
    final Array boxVolumes;
    final Array sphereVolumes;
    final Array cylinderVolumes;
    final Array capsuleVolumes;
    
    public MorphData() {
        this.frames = new KeyFrame(1);
        this.boxVolumes = new Array(1);
        this.sphereVolumes = new Array(1);
        this.cylinderVolumes = new Array(1);
        this.capsuleVolumes = new Array(1);
    }
    
    /**
     * Returns the volume of the given kind for the frame at this position. When the cache slot is
     * missing or empty, it computes the volume from the frame's vertex data and stores it. For a
     * type outside the four kinds, the volume is computed on every call and never stored.
     */
    final IVolume getVolume(final GeometryData geomData, final VolumeType type, final int frame) {
        final boolean isBox = type == VolumeType.BOX;
        final boolean isSphere = type == VolumeType.SPHERE;
        final boolean isCylinder = type == VolumeType.CYLINDER;
        final boolean isCapsule = type == VolumeType.CAPSULE;
        Array volumes;
        if (isBox) {
            volumes = this.boxVolumes;
        }
        else if (isSphere) {
            volumes = this.sphereVolumes;
        }
        else if (isCylinder) {
            volumes = this.cylinderVolumes;
        }
        else if (isCapsule) {
            volumes = this.capsuleVolumes;
        }
        else {
            volumes = null;
        }
        IVolume volume;
        // A slot past the end of the array counts as a miss, as does a null entry inside it.
        if (volumes != null && volumes.size() > frame) {
            volume = (IVolume)volumes.get(frame);
        }
        else {
            volume = null;
        }
        if (volume == null) {
            final VertexData vertexData = this.getFrameVertexData(frame);
            volume = VisibilityVolumes.computeGeometryVolume(type, geomData, vertexData, null);
            // Grows the cache to cover at least every current frame: with 5 frames and an empty
            // box cache, a request for frame 2 sets the size to max(3, 5) = 5 and fills slot 2.
            final int count = MathFunc.max(frame + 1, this.getNumFrames());
            if (isBox) {
                if (this.boxVolumes.size() <= frame) {
                    this.boxVolumes.setSize(count);
                }
                this.boxVolumes.set(frame, (Box)volume);
            }
            else if (isSphere) {
                if (this.sphereVolumes.size() <= frame) {
                    this.sphereVolumes.setSize(count);
                }
                this.sphereVolumes.set(frame, (Sphere)volume);
            }
            else if (isCylinder) {
                if (this.cylinderVolumes.size() <= frame) {
                    this.cylinderVolumes.setSize(count);
                }
                this.cylinderVolumes.set(frame, (Cylinder)volume);
            }
            else if (isCapsule) {
                if (this.capsuleVolumes.size() <= frame) {
                    this.capsuleVolumes.setSize(count);
                }
                this.capsuleVolumes.set(frame, (Capsule)volume);
            }
        }
        return volume;
    }
    
    /**
     * Cached volumes are stored by frame position, and inserting a frame by time can change which
     * vertex data sits at a position, so every cache is emptied.
     */
    public final void addFrame(final float time, final VertexData frame) {
        this.frames.insert(time, frame);
        this.boxVolumes.clear();
        this.sphereVolumes.clear();
        this.cylinderVolumes.clear();
        this.capsuleVolumes.clear();
    }
    
    @Override
    protected final MorphData clone() {
        final MorphData data = new MorphData();
        data.frames.set(this.frames.clone());
        return data;
    }
    
    public final VertexData getFrameVertexData(final int index) {
        return (VertexData)this.frames.getValueAt(index);
    }
    
    public final Iterable<VertexData> getFrameVertexDatas() {
        return Iterables.map(this.frames, new VertexDataConverter());
    }
    
    public final KeyFrame getFrames() {
        return this.frames;
    }
    
    public final int getNumFrames() {
        return this.frames.size();
    }
    
    public final void listKeyTimes(final Set dst, final Animation animation) {
        this.frames.listKeyTimes(dst, animation);
    }
    
    public final boolean multiply(final Mat4x4 matrix) {
        boolean b = false;
        final Iterable frameVertexDatas = this.getFrameVertexDatas();
        for (final VertexData vertexData : (Iterable<VertexData>) frameVertexDatas) {
            final boolean b2 = b;
            // The non-short-circuit | makes every frame get transformed even after one has
            // reported true; the result is true if any frame's multiply returned true.
            b = (vertexData.multiply(matrix) | b2);
        }
        // These volumes were computed from the untransformed vertices, so they are dropped and
        // rebuilt by later getVolume calls.
        this.boxVolumes.clear();
        this.sphereVolumes.clear();
        this.cylinderVolumes.clear();
        this.capsuleVolumes.clear();
        return b;
    }
    
    /**
     * Fills the caches for every frame and every kind set in volumeOptions, so later getVolume
     * calls for those kinds return stored volumes.
     */
    public final void precomputeBoundingVolumes(final int volumeOptions, final GeometryData geomData) {
        final boolean isBox = VolumeOptions.isOfType(volumeOptions, VolumeType.BOX);
        final boolean isSphere = VolumeOptions.isOfType(volumeOptions, VolumeType.SPHERE);
        final boolean isCylinder = VolumeOptions.isOfType(volumeOptions, VolumeType.CYLINDER);
        final boolean isCapsule = VolumeOptions.isOfType(volumeOptions, VolumeType.CAPSULE);
        for (int numFrames = this.getNumFrames(), i = 0; i < numFrames; ++i) {
            if (isBox) {
                this.getVolume(geomData, VolumeType.BOX, i);
            }
            if (isSphere) {
                this.getVolume(geomData, VolumeType.SPHERE, i);
            }
            if (isCylinder) {
                this.getVolume(geomData, VolumeType.CYLINDER, i);
            }
            if (isCapsule) {
                this.getVolume(geomData, VolumeType.CAPSULE, i);
            }
        }
    }
}
