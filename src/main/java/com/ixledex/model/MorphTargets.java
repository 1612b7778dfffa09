/*
 * Stores morph targets by name as vertex data that blend adds, scaled by a weight, onto a neutral
 * pose. It also keeps bounding volumes of four kinds per target in name-keyed caches. read loads
 * the targets and any stored volumes. getVolume returns a cached volume, or derives one from the
 * neutral pose and the target and caches it. blend writes the weighted sum into a destination
 * buffer, while getHwTargets hands up to four active targets and their weights to the caller.
 * multiply transforms the targets and empties the caches; clone copies only the target vertex
 * data.
 */
package com.ixledex.model;

import app.render.VisibilityVolumes;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MorphTargets
{
    /**
     * Each target is a name, its own version byte and its vertex data. Then come an optional box
     * and an optional sphere, each behind a boolean flag. A flagged cylinder and a flagged capsule
     * follow only when that per-target byte is positive. The leading format byte only decides how
     * names are read.
     */
    static final MorphTargets read(final ByteInputStream stream, final String[] stringTable) throws IOException {
        final int vertexFormat = stream.readByte();
        final MorphTargets morphTargets = new MorphTargets();
        final int targetCount = stream.readInt();
        for (int i = 0; i < targetCount; ++i) {
            final String targetName = Model.readString(stream, stringTable, vertexFormat > 0);
            final int firstVersion = stream.readByte();
            final VertexData vertexData = VertexData.read(stream, stringTable);
            // A repeated name replaces the earlier target's vertex data.
            morphTargets.targetVertexData.put(targetName, vertexData);
            if (Model.readBoolean(stream)) {
                final Box boxVolume = Model.readBox(stream);
                morphTargets.boxVolumes.put(targetName, boxVolume);
            }
            if (Model.readBoolean(stream)) {
                final Sphere sphereVolume = Model.readSphere(stream);
                morphTargets.sphereVolumes.put(targetName, sphereVolume);
            }
            if (firstVersion > 0) {
                if (Model.readBoolean(stream)) {
                    final Cylinder cylinderVolume = Model.readCylinder(stream);
                    morphTargets.cylinderVolumes.put(targetName, cylinderVolume);
                }
                if (Model.readBoolean(stream)) {
                    final Capsule capsuleVolume = Model.readCapsule(stream);
                    morphTargets.capsuleVolumes.put(targetName, capsuleVolume);
                }
            }
        }
        return morphTargets;
    }
    
    /**
     * getHwTargets fills exactly this many slots, written there as the literal 4.
     */
    public static final int NUM_HW_TARGETS = 4;
    final HashMap cache;
    final HashMap targetVertexData;
    final HashMap boxVolumes;
    final HashMap sphereVolumes;
    final HashMap cylinderVolumes;
    final HashMap capsuleVolumes;
    boolean[] targetFlags;
    /**
     * The weight of each target as the animation graph sets it, by target name.
     */
    final HashMap extraTargets = new HashMap();
    
    public MorphTargets() {
        this.cache = new HashMap();
        this.targetVertexData = new HashMap();
        this.boxVolumes = new HashMap();
        this.sphereVolumes = new HashMap();
        this.cylinderVolumes = new HashMap();
        this.capsuleVolumes = new HashMap();
    }
    
    /**
     * Returns null when no target has this name, before any cache is consulted. A type outside the
     * four kinds is computed on every call and never stored.
     */
    final IVolume getVolume(final VolumeType type, final GeometryData geomData, final String key) {
        final boolean isBox = type == VolumeType.BOX;
        final boolean isSphere = type == VolumeType.SPHERE;
        final boolean isCylinder = type == VolumeType.CYLINDER;
        final boolean isCapsule = type == VolumeType.CAPSULE;
        final VertexData neutralPose = geomData.getVertices();
        final VertexData morphTarget = (VertexData)this.targetVertexData.get(key);
        if (morphTarget == null) {
            return null;
        }
        IVolume volume;
        if (isBox) {
            volume = (Box)this.boxVolumes.get(key);
            if (volume != null) {
                return volume;
            }
        }
        else if (isSphere) {
            volume = (Sphere)this.sphereVolumes.get(key);
            if (volume != null) {
                return volume;
            }
        }
        else if (isCylinder) {
            volume = (Cylinder)this.cylinderVolumes.get(key);
            if (volume != null) {
                return volume;
            }
        }
        else if (isCapsule) {
            volume = (Capsule)this.capsuleVolumes.get(key);
            if (volume != null) {
                return volume;
            }
        }
        // the cached volume is the target's volume taken relative to the neutral pose's volume
        final IVolume neutralVolume = geomData.getBaseVolume(type);
        // Computed for the neutral pose with this target applied; the clone below is the object
        // that receives the difference and gets cached.
        final IVolume targetVolume = VisibilityVolumes.computeGeometryVolume(type, geomData, neutralPose, morphTarget);
        volume = targetVolume.clone();
        volume.subtract(targetVolume, neutralVolume);
        if (isBox) {
            this.boxVolumes.put(key, (Box)volume);
        }
        else if (isSphere) {
            this.sphereVolumes.put(key, (Sphere)volume);
        }
        else if (isCylinder) {
            this.cylinderVolumes.put(key, (Cylinder)volume);
        }
        else if (isCapsule) {
            this.capsuleVolumes.put(key, (Capsule)volume);
        }
        return volume;
    }
    
    /**
     * Sets dst to the neutral pose plus each listed target scaled by its weight. With a neutral x
     * of 1.0, one target x of 0.5 and weight 0.4, dst x becomes 1.0 + 0.5 × 0.4 = 1.2. Normals are
     * blended whenever both sides have them; tangents only when blendNormals is true.
     */
    final void blend(final GeometryData geomData, final VertexData neutralPose, final VertexData dst, final boolean blendNormals) {
        dst.positions.setElements(neutralPose.positions, 0, 0);
        if (neutralPose.normals != null && dst.normals != null) {
            dst.normals.setElements(neutralPose.normals, 0, 0);
        }
        if (blendNormals && neutralPose.tangents != null && dst.tangents != null) {
            dst.tangents.setElements(neutralPose.tangents, 0, 0);
        }
        final String[] targetNames = geomData.targetNames;
        final float[] targetWeights = geomData.targetWeights;
        // Without names or weights, dst is left as a copy of the neutral pose.
        if (targetNames == null || targetWeights == null) {
            return;
        }
        // targetWeights is read by the same index as targetNames, so it needs at least as many
        // entries.
        for (int numTargets = targetNames.length, i = 0; i < numTargets; ++i) {
            final String targetName = targetNames[i];
            final float targetWeight = targetWeights[i];
            final VertexData morphTarget = this.getTargetVertexData(targetName);
            // Names with no target and zero weights are skipped.
            if (morphTarget != null && targetWeight != 0.0f) {
                dst.positions.addScale(morphTarget.positions, targetWeight);
                if (morphTarget.normals != null && dst.normals != null) {
                    dst.normals.addScale(morphTarget.normals, targetWeight);
                }
                if (blendNormals && morphTarget.tangents != null && dst.tangents != null) {
                    dst.tangents.addScale(morphTarget.tangents, targetWeight);
                }
            }
        }
    }
    
    public final void addTarget(final String targetName, final VertexData morphTarget) {
        this.targetVertexData.put(targetName, morphTarget);
    }
    
    @Override
    protected final MorphTargets clone() {
        final MorphTargets morphTargets = new MorphTargets();
        for (final Map.Entry entry : (Set<Map.Entry>) this.targetVertexData.entrySet()) {
            final VertexData oldData = (VertexData)entry.getValue();
            final VertexData newData = oldData.clone();
            morphTargets.targetVertexData.put(entry.getKey(), newData);
        }
        return morphTargets;
    }
    
    /**
     * Puts the first four active targets of geomData into targets and their weights into weights.
     * Both arrays, and both active arrays on geomData, need at least four entries. A name with no
     * target yields a null slot, though its weight is still copied. With no active targets, every
     * targets slot is nulled and weights is left as it was.
     */
    public final void getHwTargets(final GeometryData geomData, final VertexData[] targets, final float[] weights) {
        if (geomData.activeTargetNames == null) {
            Arrays.fill((Object[])targets, (Object)null);
            return;
        }
        final String[] targetIds = geomData.activeTargetNames;
        final float[] targetWeights = geomData.activeTargetWeights;
        for (int i = 0; i < 4; ++i) {
            final VertexData morphTarget = this.getTargetVertexData(targetIds[i]);
            targets[i] = morphTarget;
            weights[i] = targetWeights[i];
        }
    }
    
    public final int getNumTargets() {
        return this.targetVertexData.size();
    }
    
    /**
     * Returns the HashMap's live key view, so removing a name from it removes that target.
     */
    public final Set getTargetNames() {
        return this.targetVertexData.keySet();
    }
    
    public final VertexData getTargetVertexData(final String key) {
        return (VertexData)this.targetVertexData.get(key);
    }
    
    public final Iterable<VertexData> getTargetVertexDatas() {
        return this.targetVertexData.values();
    }
    
    /**
     * Transforms every target and empties the volume caches, since they came from the old
     * vertices. Always returns false, whatever each multiply reports.
     */
    public final boolean multiply(final Mat4x4 matrix) {
        for (final Map.Entry entry : (Set<Map.Entry>) this.targetVertexData.entrySet()) {
            final VertexData value = (VertexData)entry.getValue();
            value.multiply(matrix);
        }
        this.boxVolumes.clear();
        this.sphereVolumes.clear();
        this.cylinderVolumes.clear();
        this.capsuleVolumes.clear();
        return false;
    }
    
    /**
     * Fills the caches for every target name and every kind set in volumeOptions, so later
     * getVolume calls for those kinds return stored volumes.
     */
    public final void precomputeBoundingVolumes(final int volumeOptions, final GeometryData geomData) {
        final boolean isBox = VolumeOptions.isOfType(volumeOptions, VolumeType.BOX);
        final boolean isSphere = VolumeOptions.isOfType(volumeOptions, VolumeType.SPHERE);
        final boolean isCylinder = VolumeOptions.isOfType(volumeOptions, VolumeType.CYLINDER);
        final boolean isCapsule = VolumeOptions.isOfType(volumeOptions, VolumeType.CAPSULE);
        for (final String targetName : (Set<String>) this.getTargetNames()) {
            if (isBox) {
                this.getVolume(VolumeType.BOX, geomData, targetName);
            }
            if (isSphere) {
                this.getVolume(VolumeType.SPHERE, geomData, targetName);
            }
            if (isCylinder) {
                this.getVolume(VolumeType.CYLINDER, geomData, targetName);
            }
            if (isCapsule) {
                this.getVolume(VolumeType.CAPSULE, geomData, targetName);
            }
        }
    }
}
