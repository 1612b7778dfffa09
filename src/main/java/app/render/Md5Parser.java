/*
 * Parses md5anim text into Md5AnimationData and turns that data into a Motion; the nested holders
 * for md5mesh data are filled elsewhere. readAnimation accepts keyword blocks in any order, but
 * numJoints must come before hierarchy and baseframe, and numFrames and numAnimatedComponents
 * before the frame blocks, because those blocks size and index with these counts. buildMotion
 * starts each joint from its base-frame position and orientation, overrides the components
 * selected by its flag bits from the frame's value array, and keys the result at f / frameRate.
 * When a skeleton is given, joints are placed by name in the bind pose's order.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/**
 * Doom 3 MD5 helpers for Md5Reader: the data holders of an md5mesh, the md5anim parser and the motion
 * built from an md5anim (parent-relative joint keys at the file's frame rate).
 */
public final class Md5Parser
{
    public final ModelReaderSettings settings;

    public Md5Parser(ModelReaderSettings settings)
    {
        this.settings = settings;
    }

    /** The joints and meshes of an md5mesh. */
    public static final class Md5Data
    {
        public Joint[] joints;
        public Md5Mesh[] meshes;
    }

    public static final class Md5Mesh
    {
        public String materialName;
        public Md5Vertex[] vertices;
        public int[] triangles;
        public Md5Weight[] weights;
        public SkinData skinData;
    }

    public static final class Md5Vertex
    {
        public Vec2 texCoord;
        public int firstWeight;
        public int weightCount;
    }

    public static final class Md5Weight
    {
        public int jointIndex;
        public float bias;
        public Vec3 position;
    }

    /** An md5anim: hierarchy, base frame and the animated components of each frame. */
    public static final class Md5AnimationData
    {
        /**
         * The file name without its extension.
         */
        String name;
        /**
         * Used when the file has no frameRate line.
         */
        float frameRate = 24f;
        String[] jointNames;
        /**
         * Flag bits 0-2 select animated position x, y, z and bits 3-5 orientation x, y, z.
         * startIndices gives where a joint's animated values begin in each frame array.
         */
        int[] parents, flags, startIndices;
        float[][] basePositions, baseOrientations;
        /**
         * Indexed by frame number, each entry holding numAnimatedComponents values. An entry stays
         * null if its frame block is absent.
         */
        float[][] frames;
    }

    /** Reads "MD5Version 10" (comment lines before it are skipped). */
    public static void readVersion(FileTokenizer tokenizer) throws IOException
    {
        String token = tokenizer.nextString();
        // Comments are only skipped here when "//" is a separate token.
        while ("//".equals(token))
        {
            tokenizer.ignoreLine();
            token = tokenizer.nextString();
        }
        if (!"MD5Version".equals(token))
            throw new IOException("Not an MD5 file: " + token);
        final int version = tokenizer.nextInt();
        if (version != 10)
            throw new IOException("Unsupported MD5 version: " + version);
    }

    private static float[] readTriple(FileTokenizer tokenizer) throws IOException
    {
        tokenizer.ignoreToken(); // (
        final float[] v = {tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat()};
        tokenizer.ignoreToken(); // )
        return v;
    }

    /**
     * Reads an md5anim stream; null when the model already has an animation of the stream's name.
     */
    public static Md5AnimationData readAnimation(ModelReaderSettings settings, Model model, Stream stream) throws IOException
    {
        final Md5AnimationData data = new Md5AnimationData();
        final String fileName = stream.getName();
        final int dot = fileName.lastIndexOf('.');
        // "walk.md5anim" gives "walk"; a name whose only dot is its first character is kept whole.
        data.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Returns before the stream is opened, so an animation that is already loaded is never
        // parsed again.
        if (model.getAnimation(data.name) != null)
            return null;

        final FileTokenizer tokenizer = new FileTokenizer(stream);
        tokenizer.open();
        settings.fireStreamAccess_(stream);
        try
        {
            readVersion(tokenizer);
            int numFrames = 0, numJoints = 0, numComponents = 0;
            while (tokenizer.hasMoreTokens())
            {
                final String token = tokenizer.nextString();
                if ("//".equals(token))
                    tokenizer.ignoreLine();
                else if ("commandline".equals(token))
                    tokenizer.nextStringWithSpace(null);
                else if ("numFrames".equals(token))
                {
                    numFrames = tokenizer.nextInt();
                    // A frame block read before numFrames fails the index check below, because
                    // numFrames is still 0.
                    data.frames = new float[numFrames][];
                }
                else if ("numJoints".equals(token))
                {
                    numJoints = tokenizer.nextInt();
                    data.jointNames = new String[numJoints];
                    data.parents = new int[numJoints];
                    data.flags = new int[numJoints];
                    data.startIndices = new int[numJoints];
                    data.basePositions = new float[numJoints][];
                    data.baseOrientations = new float[numJoints][];
                }
                else if ("frameRate".equals(token))
                    data.frameRate = tokenizer.nextFloat();
                else if ("numAnimatedComponents".equals(token))
                    numComponents = tokenizer.nextInt();
                else if ("hierarchy".equals(token))
                {
                    tokenizer.ignoreToken(); // {
                    for (int j = 0; j < numJoints; j++)
                    {
                        data.jointNames[j] = tokenizer.nextStringWithSpace(null).trim();
                        data.parents[j] = tokenizer.nextInt();
                        data.flags[j] = tokenizer.nextInt();
                        data.startIndices[j] = tokenizer.nextInt();
                        // Drops the rest of the joint's line so the next joint starts on a fresh
                        // line.
                        tokenizer.ignoreLine(); // a "// parent" comment may end the joint's line
                    }
                    tokenizer.ignoreToken(); // }
                }
                else if ("bounds".equals(token))
                {
                    // Bound boxes are not used; tokens are skipped up to the closing brace.
                    while (!"}".equals(tokenizer.nextString()))
                    {
                    }
                }
                else if ("baseframe".equals(token))
                {
                    tokenizer.ignoreToken(); // {
                    for (int j = 0; j < numJoints; j++)
                    {
                        data.basePositions[j] = readTriple(tokenizer);
                        data.baseOrientations[j] = readTriple(tokenizer);
                    }
                    tokenizer.ignoreToken(); // }
                }
                else if ("frame".equals(token))
                {
                    final int index = tokenizer.nextInt();
                    if (index < 0 || index >= numFrames)
                        throw new IOException("Invalid frame index: " + index);
                    tokenizer.ignoreToken(); // {
                    // When numAnimatedComponents is missing, every frame array is empty.
                    final float[] values = new float[numComponents];
                    for (int c = 0; c < numComponents; c++)
                        values[c] = tokenizer.nextFloat();
                    tokenizer.ignoreToken(); // }
                    data.frames[index] = values;
                }
            }
        }
        finally
        {
            tokenizer.close();
        }
        // numJoints, numFrames and a baseframe block are all required.
        if (data.jointNames == null || data.frames == null || data.basePositions[0] == null)
            throw new IOException("Incomplete MD5 animation: " + fileName);
        return data;
    }

    /** Unit quaternion from x, y and z, with w never positive (as the md5mesh joints). */
    private static Quat orientation(float x, float y, float z)
    {
        // The fourth component is rebuilt from unit length: x = 0.6 and y = z = 0 give w = 0.64,
        // stored as -0.8. A negative remainder from rounding gives 0.
        final float w = 1.0F - x * x - y * y - z * z;
        return new Quat().set(x, y, z, w > 0.0F ? -(float)Math.sqrt(w) : 0.0F);
    }

    /**
     * The motion of an md5anim: a joint per hierarchy entry (in the skeleton's joint order when one is
     * given), keyed at each frame's time.
     */
    public static Motion buildMotion(Md5AnimationData data, Skeleton skeleton)
    {
        final int count = data.jointNames.length;
        final JointMotion bindPose = skeleton != null ? skeleton.getBindPose() : null;
        // With a skeleton, the array has one slot per bind-pose joint; otherwise one slot per
        // hierarchy entry.
        final Joint[] joints = new Joint[bindPose != null ? bindPose.getNumJoints() : count];
        for (int j = 0; j < count; j++)
        {
            int slot = j;
            if (bindPose != null)
            {
                // Animation joints whose names are not in the skeleton are dropped.
                slot = bindPose.indexOf(data.jointNames[j]);
                if (slot < 0)
                    continue;
            }
            final Joint joint = new Joint(data.jointNames[j]);
            joint.setParent(bindPose != null ? bindPose.joints[slot].getParent() : data.parents[j]);
            final int flags = data.flags[j];
            for (int f = 0; f < data.frames.length; f++)
            {
                // The base arrays are cloned so one frame's overrides do not leak into later
                // frames.
                final float[] p = data.basePositions[j].clone();
                final float[] q = data.baseOrientations[j].clone();
                final float[] values = data.frames[f];
                // c advances once per set flag bit. Flags 0x38 with start 6 take orientation x, y
                // and z from values[6], [7] and [8], and keep the base position.
                int c = data.startIndices[j];
                // A frame whose block was absent leaves the joint at its base pose.
                for (int bit = 0; bit < 6 && values != null; bit++)
                {
                    if ((flags & (1 << bit)) != 0)
                    {
                        if (bit < 3)
                            p[bit] = values[c++];
                        else
                            q[bit - 3] = values[c++];
                    }
                }
                final Transform transform = new Transform();
                transform.setPosition(new Vec3(p[0], p[1], p[2]));
                transform.setRotation(orientation(q[0], q[1], q[2]));
                // Frame 12 at 24 fps is keyed at 0.5 s.
                joint.keys.insert(f / data.frameRate, transform);
            }
            joints[slot] = joint;
        }
        // Empty slots only occur when a skeleton was given, so bindPose is non-null in this
        // branch.
        for (int j = 0; j < joints.length; j++)
        {
            if (joints[j] == null)
            {
                // a skeleton joint the animation does not move keeps its bind key
                joints[j] = bindPose.joints[j].clone();
            }
        }
        final Animation animation = new Animation();
        animation.name = data.name;
        // 25 frames at 24 fps end at 1.0 s.
        animation.end = (data.frames.length - 1) / data.frameRate;
        return new Motion(animation, new JointMotion(data.name, joints));
    }
}
