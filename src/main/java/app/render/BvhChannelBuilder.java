/*
 * Builds a skeleton and its motion from a BVH file. readHierarchy walks the nested joint blocks
 * into a flat joint list, where each joint keeps its parent's index and the column of its first
 * channel. readMotion then reads one row of channelCount floats per frame. buildModel turns the
 * list into a bind pose of offsets and, when there are frames, a motion with one key per joint and
 * frame. readMotion must follow the whole hierarchy, because its rows are sized by the channel
 * count known at that point.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Collects a BVH hierarchy (joint offsets and channels) and its motion frames, then builds the skeleton:
 * the bind pose holds the offsets, and the motion one key per frame.
 */
public final class BvhChannelBuilder
{
    /** A hierarchy node: its offset and the channels it reads in each frame. */
    public static final class BvhJoint
    {
        final String name;
        /**
         * Index of the parent in the joint list, or -1 for a root.
         */
        final int parent;
        final Vec3 offset = new Vec3();
        String[] channels = new String[0];
        /**
         * Column of this joint's first value in each frame row; its channels fill the next
         * channels.length columns.
         */
        int firstChannel;

        BvhJoint(String name, int parent)
        {
            this.name = name;
            this.parent = parent;
        }
    }

    private final ArrayList<BvhJoint> joints = new ArrayList<BvhJoint>();
    /**
     * Running total of channels over all joints read so far; once the hierarchy is read, it is the
     * width of each frame row.
     */
    private int channelCount;
    private float frameTime;
    private float[][] frames = new float[0][];

    /**
     * Reads a joint block, from its "{" to its "}", with its child joints; an end site has only an
     * offset and becomes a leaf joint.
     */
    public void readHierarchy(FileTokenizer tokenizer, BvhJoint parent, String name, boolean endSite) throws IOException
    {
        // The joint is added before its children are read, so indexOf finds the parent and a
        // parent's index is always below its children's. An end site is named after its parent:
        // "Hips" gives "Hips_end".
        final BvhJoint joint = new BvhJoint(endSite ? parent.name + "_end" : name, parent == null ? -1 : joints.indexOf(parent));
        joints.add(joint);
        if (!"{".equals(tokenizer.nextString()))
            throw new IOException("Missing { after joint " + name);
        while (true)
        {
            final String token = tokenizer.nextString();
            if ("}".equals(token))
                return;
            else if ("OFFSET".equals(token))
            {
                joint.offset.x = tokenizer.nextFloat();
                joint.offset.y = tokenizer.nextFloat();
                joint.offset.z = tokenizer.nextFloat();
            }
            else if ("CHANNELS".equals(token))
            {
                joint.channels = new String[tokenizer.nextInt()];
                // Channels are numbered in file order: a root with 6 channels takes columns 0 to
                // 5, and a child with 3 then takes columns 6 to 8.
                joint.firstChannel = channelCount;
                for (int i = 0; i < joint.channels.length; i++)
                    joint.channels[i] = tokenizer.nextString();
                channelCount += joint.channels.length;
            }
            else if ("JOINT".equals(token))
                readHierarchy(tokenizer, joint, tokenizer.nextString(), false);
            else if ("End".equals(token))
            {
                tokenizer.nextString(); // "Site"
                // The name passed here is null; the end-site flag makes the constructor take the
                // parent's name instead.
                readHierarchy(tokenizer, joint, null, true);
            }
            else
                throw new IOException("Unexpected token in hierarchy: " + token);
        }
    }

    /** Reads "Frames: n", "Frame Time: t" and n lines of channel values. */
    public void readMotion(FileTokenizer tokenizer) throws IOException
    {
        tokenizer.nextString(); // "Frames:"
        final int count = tokenizer.nextInt();
        tokenizer.nextString(); // "Frame"
        tokenizer.nextString(); // "Time:"
        frameTime = tokenizer.nextFloat();
        // Each row is as wide as all the hierarchy's channels, so the hierarchy must already be
        // fully read.
        frames = new float[count][channelCount];
        for (int f = 0; f < count; f++)
            for (int c = 0; c < channelCount; c++)
                frames[f][c] = tokenizer.nextFloat();
    }

    /** The joint transform of one frame: position channels replace the offset; rotations apply in channel order. */
    private Transform frameTransform(BvhJoint joint, float[] values)
    {
        // A joint without position channels keeps its hierarchy offset as its translation.
        final Vec3 position = new Vec3().set(joint.offset);
        final Quat rotation = new Quat();
        final Quat axisRotation = new Quat();
        for (int i = 0; i < joint.channels.length; i++)
        {
            final String channel = joint.channels[i];
            final float value = values[joint.firstChannel + i];
            // The axis is the first letter of the channel name, as in Xposition or Zrotation; any
            // letter other than X or Y counts as Z.
            final char axis = Character.toUpperCase(channel.charAt(0));
            if (channel.endsWith("position"))
            {
                if (axis == 'X')
                    position.x = value;
                else if (axis == 'Y')
                    position.y = value;
                else
                    position.z = value;
            }
            else
            {
                // BVH stores angles in degrees, and the quaternion takes radians.
                axisRotation.setAxisAngle(axis == 'X' ? Vec3.axisX : axis == 'Y' ? Vec3.axisY : Vec3.axisZ, (float)Math.toRadians(value));
                // Rotations compose in channel order, starting from the identity: channels
                // Zrotation Xrotation Yrotation give the Z, X and Y rotations in that order. The
                // current rotation is copied before it serves as an operand of its own update.
                rotation.multiply(new Quat().set(rotation), axisRotation);
            }
        }
        final Transform transform = new Transform();
        transform.setPosition(position);
        transform.setRotation(rotation);
        return transform;
    }

    /** Sets the model's skeleton (bind pose: the offsets) and, with frames, the motion and its animation. */
    public void buildModel(Model model, ModelReaderSettings settings)
    {
        final int count = joints.size();
        final Joint[] bind = new Joint[count];
        final Joint[] motion = new Joint[count];
        for (int j = 0; j < count; j++)
        {
            final BvhJoint joint = joints.get(j);
            final Transform offset = new Transform();
            offset.setPosition(joint.offset);
            bind[j] = new Joint(joint.name);
            bind[j].setParent(joint.parent);
            // The bind pose has a single key, at time 0, that holds only the offset.
            bind[j].keys.insert(0.0F, offset);
            motion[j] = new Joint(joint.name);
            motion[j].setParent(joint.parent);
            for (int f = 0; f < frames.length; f++)
                motion[j].keys.insert(f * frameTime, frameTransform(joint, frames[f]));
        }
        model.skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, bind));
        model.skeleton.makeBindPoseMatrices();
        model.addAnimationBindPose();
        // Without frames, the motion joints stay unused and only the bind pose is set.
        if (frames.length > 0)
        {
            final Animation animation = new Animation();
            animation.name = ModelReaderSettings.DEFAULT_ANIM_NAME;
            // The animation ends at the last key, not one frame later: three frames at 0.04 end at
            // 0.08.
            animation.end = (frames.length - 1) * frameTime;
            model.addAnimation(animation, new JointMotion(ModelReaderSettings.DEFAULT_ANIM_NAME, motion));
            model.getAnimationContext().setAnimation(animation);
        }
    }
}
