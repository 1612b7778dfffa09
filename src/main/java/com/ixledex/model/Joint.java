package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;

import java.io.IOException;

/**
 * One joint of a joint motion: its name, the index of its parent in the motion (-1 for a root) and
 * its transform keys.
 */
public final class Joint implements Cloneable
{
	public String name;

	public int parentIndex = -1;

	public KeyFrame keys = new KeyFrame();

	public Joint(String name)
	{
		this.name = name;
	}

	/**
	 * Reads the layout of JointMotion.write: a version byte, the name as an index into strings, the
	 * parent index and the keys.
	 */
	static final Joint read(ByteInputStream in, String[] strings) throws IOException
	{
		int version = in.readByte();
		Joint joint = new Joint(Model.readString(in, strings, version > 0));
		joint.parentIndex = in.readInt();
		joint.keys = KeyFrame.read(in);
		return joint;
	}

	/**
	 * The keys are copied, so the clone can be animated on its own.
	 */
	@Override
	public final Joint clone()
	{
		Joint clone = new Joint(this.name);
		clone.parentIndex = this.parentIndex;
		clone.keys = this.keys.clone();
		return clone;
	}

	public final String getName()
	{
		return this.name;
	}

	public final int getParent()
	{
		return this.parentIndex;
	}

	public final void setParent(int parentIndex)
	{
		this.parentIndex = parentIndex;
	}

	@Override
	public final String toString()
	{
		return this.name;
	}
}
