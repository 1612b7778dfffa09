package com.ixledex.gamekit.component;

import app.render.ShadowGeometryRenderable;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.light.ILightModel;
import com.ixledex.pipeline.Pipeline;

/**
 * A pipeline component whose stages may also draw the geometry "shadow": the scene without its
 * materials, as a shadow pass needs.
 */
public class ShadowPipelineComponent extends PipelineComponent {
	public ShadowPipelineComponent(Pipeline pipeline, ILightModel lightModel, String surface) {
		super(pipeline, lightModel, surface);
	}
	
	@Override
	protected void register(GameScreen screen) {
		super.register(screen);
		renderable.addRenderable("shadow", new ShadowGeometryRenderable(this));
	}
}
