package com.ixledex.model.reader;

import com.ixledex.light.Light;
import com.ixledex.math.Transform;
import com.ixledex.spline.Spline;

/**
 * Receives the assets a model file holds besides its meshes (cameras, lights, splines). Set it in
 * {@link ModelReaderSettings#extraAsset}; readers hand each asset on as they read it.
 */
public interface IExtraAsset {
	void onReadCamera (String name, Transform transform) throws Exception;

	void onReadLight (String name, Light light) throws Exception;

	void onReadSpline (String name, Spline spline) throws Exception;
}
