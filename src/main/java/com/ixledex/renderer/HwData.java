/*
 * Holds per-object GPU resources (an index buffer, an attribute buffer, skinning buffers and a
 * lazily allocated VAO) plus two counters that mark vertex and animation updates. destroy frees
 * them through the given GL and resets the counters, while onContextLost only drops the
 * references.
 */
package com.ixledex.renderer;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import app.render.IndexBuffer;
import app.render.Mat4Buffer;
import app.render.SkinnedVertexBuffer;
import app.render.VertexBuffer;

/**
 * 
 * Shared hardware data
 * 
 */
public final class HwData implements IDestroyable {
	public IndexBuffer bufferData;
	public SkinnedVertexBuffer skinMatrices;
	public Mat4Buffer skinData;
	public VertexBuffer attribBuffer;

	private HwVao vao;
	/**
	 * -1 means no update yet; the first updateVtx or updateAnim call moves the counter to 0.
	 */
	public long lastVtxUpdate = -1;
	public long lastAnimUpdate = -1;

	public HwData() {

	}

	@Override
	public final void destroy(final IGL gl) {
		if ( vao != null ) {
			vao.destroy(gl);
			vao = null;
		}
		if ( attribBuffer != null ) {
			attribBuffer.destroy(gl);
			attribBuffer = null;
		}
		if ( this.bufferData != null ) {
			this.bufferData.destroy(gl);
			this.bufferData = null;
		}
		destroySkinMatricesAndData(gl);
		lastVtxUpdate = -1;
		lastAnimUpdate = -1;
	}

	public final void destroySkinMatricesAndData(final IGL gl) {
		if ( skinMatrices != null ) {
			skinMatrices.destroy(gl);
		}
		skinMatrices = null;
		if ( this.skinData != null ) {
			this.skinData.reset();
		}
		skinData = null;
	}

	public final HwVao getOrAllocVao(final IGL gl) {
		if ( vao == null ) {
			vao = HwVao.alloc(gl);
		}
		// Returns null when allocation produced no id, or when the cached VAO belongs to a
		// different GL instance.
		return vao != null && vao.gl == gl ? vao : null;
	}

	protected final void onContextLost() {
		vao = null;
		attribBuffer = null;
		bufferData = null;
		skinMatrices = null;
		skinData = null;
		lastVtxUpdate = -1;
		lastAnimUpdate = -1;
	}

	public final void updateAnim() {
		++lastAnimUpdate;
		// Past Long.MAX_VALUE the increment wraps to a negative value; clamping to 0 keeps -1
		// reserved for the unset state.
		if ( lastAnimUpdate < 0 ) {
			lastAnimUpdate = 0;
		}
	}

	public final void updateVtx() {
		++lastVtxUpdate;
		if ( lastVtxUpdate < 0 ) {
			lastVtxUpdate = 0;
		}
	}
}
