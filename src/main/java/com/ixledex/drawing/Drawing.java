package com.ixledex.drawing;

import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;

import java.util.EnumMap;

/**
 * A 2D line drawing (for example read from a DXF file): groups of shapes under one transform.
 */
public final class Drawing
{
	/** Data the renderer keeps for this drawing. */
	public Object hwData;
	private final Array<ShapeGroup> groups = new Array<ShapeGroup>();
	private final Transform transform = new Transform();
	private final EnumMap<VolumeType, IVolume> orientedVolumes = new EnumMap<VolumeType, IVolume>(VolumeType.class);

	public final void addGroup(final ShapeGroup group)
	{
		groups.add(group);
	}

	public final Array<ShapeGroup> getGroups()
	{
		return groups;
	}

	public final Transform getTransform()
	{
		return transform;
	}

	/**
	 * Nothing hides or culls a drawing.
	 */
	public final boolean isVisibleAndNotCulled()
	{
		return true;
	}

	public final void setOrientedVolume(final VolumeType type, final IVolume volume)
	{
		orientedVolumes.put(type, volume);
	}
}
