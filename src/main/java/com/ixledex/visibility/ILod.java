package com.ixledex.visibility;

/**
 * An object with levels of detail chosen by its distance to the view.
 */
public interface ILod extends IBoundable
{
	/**
	 * @return the distance covered by one level.
	 */
	float getLodDistance();
	
	int getLodLevel();
	
	int getNumLodLevels();
	
	void setLodLevel(int level);
}
