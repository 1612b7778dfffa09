/*
 * Bundles an animation with an optional joint motion and any morph motions. It reads and writes
 * them as one binary record whose names go through a shared string table, and installs them into a
 * Model with load.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;

public final class Motion
{
    public final Animation animation;
    public final JointMotion jointMotion;
    public final MorphMotion[] morphMotions;
    
    public Motion(final Animation animation, final JointMotion jointMotion) {
        this(animation, jointMotion, null);
    }
    
    public Motion(final Animation animation, final JointMotion jointMotion, final MorphMotion[] morphMotions) {
        // A null morph list becomes an empty array, so load and write can iterate without a null
        // check.
        this.morphMotions = ((morphMotions != null) ? morphMotions : new MorphMotion[0]);
        this.animation = animation;
        this.jointMotion = jointMotion;
    }
    
    /**
     * Version 2 and above start with a string table. Version 1 and above carry a joint-motion
     * presence flag, then a morph motion count and the morph motions. Version 0 always has a joint
     * motion and no morph motions; a negative version yields neither.
     */
    public static final Motion read(final ByteInputStream stream) throws IOException {
        int stringTableSize = 0;
        int i = 0;
        final int version = stream.readByte();
        String[] stringTable;
        if (version >= 2) {
            stringTableSize = stream.readInt();
            stringTable = new String[stringTableSize];
            for (i = 0; i < stringTableSize; ++i) {
                // Table entries are read without a table to look them up in.
                stringTable[i] = Model.readString(stream, null, false);
            }
        }
        else {
            stringTable = new String[0];
        }
        final Animation animation = Animation.read(stream, stringTable);
        JointMotion jointMotion = null;
        MorphMotion[] morphMotions = new MorphMotion[0];
        if (version > 0) {
            if (Model.readBoolean(stream)) {
                jointMotion = JointMotion.read(stream, stringTable);
            }
            // The size variable is reused here for the morph motion count.
            stringTableSize = stream.readInt();
            morphMotions = new MorphMotion[stringTableSize];
            for (i = 0; i < stringTableSize; ++i) {
                morphMotions[i] = MorphMotion.read(stream, stringTable);
            }
        }
        else if (version == 0) {
            jointMotion = JointMotion.read(stream, stringTable);
        }
        return new Motion(animation, jointMotion, morphMotions);
    }
    
    /**
     * Does nothing if the model already holds an animation with this name, so loading twice adds
     * nothing. The joint motion is merged only when the model has a skeleton; otherwise the
     * animation is added alone.
     */
    public final void load(final Model model) {
        if (model.getAnimation(this.animation.name) != null) {
            return;
        }
        // In this branch the whole motion is handed to merge, and addAnimation is not called here.
        if (model.skeleton != null && this.jointMotion != null) {
            model.skeleton.merge(model, this);
        } else {
            model.addAnimation(this.animation);
        }
        for (final MorphMotion morphMotion : this.morphMotions) {
            model.addMorphMotion(morphMotion);
        }
    }
    
    /**
     * Writes version 2, which read handles with both the string table and the joint-motion flag.
     */
    public final void write(final ByteOutputStream stream) throws IOException {
        stream.writeByte((byte)2);
        // A set gathers every name the writers below look up, so each string appears once in the
        // table. The set's iteration order decides the table order, and the same Array goes to
        // every writer, so indexes agree within one stream.
        final HashSet stringSet = new HashSet();
        stringSet.add(this.animation.name);
        stringSet.add(this.animation.skeletonMotion);
        for (final String animMorphMotion : (HashSet<String>) this.animation.morphMotions) {
            stringSet.add(animMorphMotion);
        }
        if (this.jointMotion != null) {
            stringSet.add(this.jointMotion.name);
            final Joint[] joints = this.jointMotion.joints;
            for (final Joint joint : joints) {
                stringSet.add(joint.name);
            }
        }
        final MorphMotion[] morphMotions = this.morphMotions;
        for (final MorphMotion motion : morphMotions) {
            stringSet.add(motion.getName());
            stringSet.addAll(motion.targetKeys.keySet());
        }
        // Any null name is dropped before the table is built.
        stringSet.remove(null);
        final String[] stringTable = new String[stringSet.size()];
        stringSet.toArray(stringTable);
        final Array stringTableArray = Array.of(stringTable);
        final int stringTableSize = stringTableArray.size();
        stream.writeInt(stringTableSize);
        for (int k = 0; k < stringTableSize; ++k) {
            Model.writeString(stream, (String)stringTableArray.get(k));
        }
        // The order after the table matches read: the animation, the joint-motion flag and data,
        // then the morph motion count and motions.
        this.animation.write(stream, stringTableArray);
        final boolean hasJointMotion = this.jointMotion != null;
        Model.writeBoolean(stream, hasJointMotion);
        if (hasJointMotion) {
            this.jointMotion.write(stream, stringTableArray);
        }
        final int numMorphMotions = this.morphMotions.length;
        stream.writeInt(numMorphMotions);
        for (int l = 0; l < numMorphMotions; ++l) {
            final MorphMotion morphMotion = this.morphMotions[l];
            morphMotion.write(stream, stringTableArray);
        }
    }
}
