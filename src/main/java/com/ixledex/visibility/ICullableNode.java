package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A volume and children iteration producing interface.
 */
public interface ICullableNode extends ICullable {

	/**
	 * Gets the volume matrix
	 * @param dest
	 * @return
	 */
	Mat4x4 getMatrix(Mat4x4 dest);

	/**
	 * Gets children elements
	 * @return
	 */
	Iterable getCullableNodes();

	/**
	 * Whether the last culling pass found this node outside the view.
	 */
	boolean isCulled();
}
