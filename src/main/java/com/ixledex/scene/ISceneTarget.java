/*
 * Gives a scene its application, display capabilities, component, GL API and render loop, whose
 * timer Scene updates on every render call.
 */
package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RenderLoop;

public interface ISceneTarget
{
	IApplication	getApplication();
	DisplayCapabilities getCapabilities();
	IComponent			getComponent();
	IGLApi				getGLApi();
	GLApiName getGLApiName();
	RenderLoop			getRenderLoop();
	
	IScene getScene();
	
	void init(IScene scene, DisplayCapabilities caps, IGLApi api);
}
