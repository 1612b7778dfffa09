package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

/**
 * Moves a camera: it reads input, is updated each frame and gives its look-at matrix.
 */
public interface ICameraController
{
	Mat4x4 getLookAt(Mat4x4 result);
	
	void processInput(SceneView view, IInput input);
	
	void rotate(Vec3 rotation);
	
	void setLookAt(Mat4x4 lookAt);
	
	void translate(Vec3 translation);
	
	void update(long delta);
}
