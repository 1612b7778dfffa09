package com.ixledex.model.reader;

/**
 * How readers make normals for indexed geometry.
 */
public enum LightingMode {
	/** no normals */
	None,
	/** the reader's own choice: normals from the file where it has them */
	Default,
	/** flat normals, one per face */
	PerFace,
	/** smooth normals, one per position */
	PerVertex,
	/** smooth normals shared within a smoothing group */
	SmoothGroup,
	/** smooth normals shared by faces whose angle stays under the smoothing angle */
	SmoothAngle,
	/** both rules at once */
	SmoothGroupAndAngle
}
