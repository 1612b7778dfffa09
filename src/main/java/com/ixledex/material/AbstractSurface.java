package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderState;

/** Abstract base class for the implementation of the {@link ISurface} interface. */
public abstract class AbstractSurface implements ISurface {
	/** The map list of this surface. */
	protected final MapList maps = new MapList();
	/**
	 * Values here are copied into the selected shader's state on every getSurfaceShader call, so
	 * edits take effect on the next lookup.
	 */
	private final ShaderState shaderState = new ShaderState();
	private MaterialShader shader;
	
	
	public abstract AbstractSurface clone();
	
	@Override
	public final MapList getMapList() { return this.maps; }
	
	@Override
	public final MaterialShader getShader() { return this.shader; }
	
	public ShaderState getShaderState() { return this.shaderState; }
	
	@Override
	public final Shader getSurfaceShader(final GeometryData data, final int numActiveLights) {
		final MaterialShader materialShader = this.shader;
		// Null when no material shader is set or it yields none for this geometry and light count;
		// callers must handle null.
		final Shader shader =  materialShader == null? null: materialShader.getShader(data, numActiveLights);
		
		if (shader != null) {
			/* Put shader state changes from surface into shader */
			shader.getState().syncValues(this.shaderState);
		}
		
		return shader;
	}
	
	protected void set(final AbstractSurface other) {
		this.maps.set(other.maps);
		this.setShader(other.getShader());
	}
	
	@Override
	public final void setShader(final MaterialShader shader) {
		final MaterialShader old = this.shader;
		// The identity check keeps reference counts unchanged when the same shader is set again.
		if (old != shader) {
			/* Set */
			this.shader = shader;
			
			/* Use new shader */
			if (shader != null)
				shader.use();
			
			/* Release old shader */
			if (old != null)
				old.release();
		}
	}
	
	@Override
	public final void unreferenceAssets() {
		this.maps.unreferenceAssets();
		this.setShader(null);
	}
}
