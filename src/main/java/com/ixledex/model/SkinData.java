package com.ixledex.model;

import app.render.VisibilityVolumes;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.EnumMap;

/**
 * Skinning of a vertex array: the joint influences of each vertex, the optional bone, bind-pose
 * and pivot lists, and the bind-pose volume of the vertices each joint moves, cached per volume
 * type.
 */
public final class SkinData implements Cloneable
{
	public final SkinVertices skinVertices;

	public String[] bones;

	public Mat4x4[] bindPoses;

	public Mat4x4[] inverseBindPoses;

	public Vec3[] pivots;

	private final EnumMap<VolumeType, IVolume[]> boneVolumes = new EnumMap<VolumeType, IVolume[]>(VolumeType.class);

	public SkinData(int numVertices)
	{
		this(new SkinVertices(numVertices));
	}

	private SkinData(SkinVertices skinVertices)
	{
		this.skinVertices = skinVertices;
	}

	/**
	 * Reads the skin block that VertexData.writeVertexData writes: a version byte, a byte 0, the
	 * vertex count, four joint ids and four weights per vertex, then the counted bone, bind-pose,
	 * inverse bind-pose and pivot lists.
	 */
	static final SkinData read(ByteInputStream in) throws IOException
	{
		in.readByte();
		in.readByte();
		int numVertices = in.readInt();
		if (numVertices < 0 || numVertices > Integer.MAX_VALUE / 4)
			throw new IOException("Invalid vertex count: " + numVertices);
		SkinData skin = new SkinData(numVertices);
		in.readBytes(skin.skinVertices.boneIndices, 0, skin.skinVertices.boneIndices.length);
		in.readBytes(skin.skinVertices.boneWeights, 0, skin.skinVertices.boneWeights.length);
		int n = readCount(in);
		if (n > 0)
		{
			skin.bones = new String[n];
			for (int i = 0; i < n; i++)
				skin.bones[i] = Model.readString(in, null, false);
		}
		n = readCount(in);
		if (n > 0)
		{
			skin.bindPoses = new Mat4x4[n];
			for (int i = 0; i < n; i++)
				skin.bindPoses[i] = Model.readMatrix(in);
		}
		n = readCount(in);
		if (n > 0)
		{
			skin.inverseBindPoses = new Mat4x4[n];
			for (int i = 0; i < n; i++)
				skin.inverseBindPoses[i] = Model.readMatrix(in);
		}
		n = readCount(in);
		if (n > 0)
		{
			skin.pivots = new Vec3[n];
			for (int i = 0; i < n; i++)
				skin.pivots[i] = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		}
		return skin;
	}

	private static int readCount(ByteInputStream in) throws IOException
	{
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}

	/**
	 * The influences are copied; the bone, bind-pose and pivot lists are shared.
	 */
	@Override
	public final SkinData clone()
	{
		SkinData clone = new SkinData(this.skinVertices.clone());
		clone.bones = this.bones;
		clone.bindPoses = this.bindPoses;
		clone.inverseBindPoses = this.inverseBindPoses;
		clone.pivots = this.pivots;
		return clone;
	}

	/**
	 * One bind-pose volume per joint of the skeleton, around the vertices of geom that the joint
	 * moves, or null for a joint that moves none.
	 */
	public final IVolume[] getBoneBvs(Skeleton skeleton, GeometryData geom, VolumeType volumeType)
	{
		synchronized (this.boneVolumes)
		{
			IVolume[] volumes = this.boneVolumes.get(volumeType);
			int numJoints = skeleton.getBindPose().getNumJoints();
			if (volumes == null || volumes.length != numJoints)
			{
				volumes = new IVolume[numJoints];
				for (int joint = 0; joint < numJoints; joint++)
					volumes[joint] = VisibilityVolumes.computeSkinVolume(volumeType, geom.getVertices().getBindPosePos(),
							this.skinVertices, joint);
				this.boneVolumes.put(volumeType, volumes);
			}
			return volumes;
		}
	}

	/**
	 * Computes the joint volumes of each volume type that volumeOptions selects.
	 */
	public final void precomputeBoundingVolumes(int volumeOptions, Skeleton skeleton, GeometryData geom)
	{
		for (VolumeType type : VolumeType.values())
			if (type != VolumeType.DEFAULT && VolumeOptions.isOfType(volumeOptions, type))
				getBoneBvs(skeleton, geom, type);
	}
}
