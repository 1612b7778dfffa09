package com.ixledex.visibility;

/**
 * An object with a bounding volume.
 */
public interface IBoundable
{
	/**
	 * @param volumeOptions type and flags, see {@link VolumeOptions}.
	 * @return the volume, or <code>null</code> if there is none.
	 */
	IVolume getVolume(int volumeOptions);
}
