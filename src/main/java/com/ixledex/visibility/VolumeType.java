package com.ixledex.visibility;

/**
 * Kind of bounding volume. volumeOptions is the type bit of the {@link VolumeOptions} layout.
 */
public enum VolumeType
{
	DEFAULT(1),
	BOX(16),
	SPHERE(32),
	CYLINDER(64),
	CAPSULE(128);
	
	public final int volumeOptions;
	
	private VolumeType(final int volumeOptions)
	{
		this.volumeOptions = volumeOptions;
	}
}
