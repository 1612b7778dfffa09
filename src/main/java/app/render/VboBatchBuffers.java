/*
 * Streams batch data into one vertex buffer object and one index buffer object and draws from
 * them. upload appends each batch after the previous one, 4-byte aligned. When the rest of a
 * buffer is too small, the buffer is reallocated and writing starts again at offset 0; it grows
 * only when a single batch is larger than the whole buffer. draw uses the offsets and section
 * flags of the latest upload, so it must follow the upload of the same batch.
 */
package app.render;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;

import java.nio.ByteBuffer;

public final class VboBatchBuffers implements IDestroyable {

	/**
	 * Standard OpenGL enum values for the buffer targets, usage hint, data types and
	 * fixed-function client arrays used below.
	 */
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_STREAM_DRAW = 35040;
	private static final int GL_FLOAT = 5126;
	private static final int GL_UNSIGNED_BYTE = 5121;
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_UNSIGNED_INT = 5125;
	private static final int GL_VERTEX_ARRAY = 32884;
	private static final int GL_NORMAL_ARRAY = 32885;
	private static final int GL_COLOR_ARRAY = 32886;
	private static final int GL_TEXTURE_COORD_ARRAY = 32888;

	/**
	 * Rounds to the next multiple of 1024 strictly above size: 3000 gives 3072, and an exact 2048
	 * also gives 3072.
	 */
	private static final int roundUpSize(final int size) {
		final int numKB = size / 1024;
		return (numKB + 1) << 10;
	}

	/**
	 * Holds the vertex buffer object id; 0 means none has been generated yet.
	 */
	private int growSize;
	/**
	 * vertexOffset and indexOffset mark where the latest batch starts; vertexEnd and indexEnd mark
	 * where the next one may start.
	 */
	private int vertexOffset;
	private int vertexEnd;
	private int indexBufferId;
	private int indexOffset;
	private int indexEnd;
	private boolean hasTexCoords;
	private boolean hasNormals;
	private boolean hasColors;
	private int texCoordOffset = 0;
	private int normalOffset = 0;
	private int colorOffset = 0;
	/**
	 * Initial byte sizes used when each buffer is first created.
	 */
	private int vertexBufferSize = 2048;
	private int indexBufferSize = 2048;

	/**
	 * The offsets reset because a reallocated buffer is written from byte 0.
	 */
	private final void allocVertexBuffer(final IGL gl, final int size) {
		this.vertexBufferSize = size;
		this.vertexOffset = 0;
		this.vertexEnd = 0;
		allocBuffer(gl, this.growSize, GL_ARRAY_BUFFER, size);
	}

	/**
	 * Passing null data allocates size bytes with no contents; a size of 0 leaves the buffer
	 * untouched.
	 */
	private static final void allocBuffer(final IGL gl, final int bufferId, final int target, final int size) {
		if (size > 0) {
			gl.glBindBuffer(target, bufferId);
			gl.glBufferData(target, size, null, GL_STREAM_DRAW);
			gl.glBindBuffer(target, 0);
		}
	}

	public static final boolean isVboSupported(final IGL gl) {
		return gl.isSupported(GLApiExt.vbo);
	}

	/**
	 * Rounds up to a multiple of 4: 10 gives 12, and 8 stays 8.
	 */
	private static final int alignTo4(final int size) {
		final int i = size / 4;
		final int r = size % 4;
		return (i + (r == 0 ? 0 : 1)) << 2;
	}

	private final void allocIndexBuffer(final IGL gl, final int size) {
		this.indexBufferSize = size;
		this.indexOffset = 0;
		this.indexEnd = 0;
		allocBuffer(gl, this.indexBufferId, GL_ELEMENT_ARRAY_BUFFER, size);
	}

	public final void draw(final IGL gl, final int instances, final HwVao vao, final Batch batch, final boolean shaderPipeline, final int aVertex, final int aTextureCoord, final int aNormal, final int aColor) {
		vao.bind(gl);
		vao.bindBuffer(gl, GL_ARRAY_BUFFER, this.growSize);
		vao.bindBuffer(gl, GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);

		if (shaderPipeline) {
			// Stride 0 with per-section byte offsets matches the layout upload writes, with each
			// section stored whole after the previous one; colors are four normalized unsigned
			// bytes.
			vao.enableVertexAttribArray(gl, aVertex, 3, GL_FLOAT, false, 0, this.vertexOffset, 0);

			if (this.hasTexCoords) {
				vao.enableVertexAttribArray(gl, aTextureCoord, batch.texCoordComponents, GL_FLOAT, false, 0, this.vertexOffset + this.texCoordOffset, 0);
			}
			if (this.hasNormals) {
				vao.enableVertexAttribArray(gl, aNormal, 3, GL_FLOAT, false, 0, this.vertexOffset + this.normalOffset, 0);
			}
			if (this.hasColors) {
				vao.enableVertexAttribArray(gl, aColor, 4, GL_UNSIGNED_BYTE, true, 0, this.vertexOffset + this.colorOffset, 0);
			}
		} else {
			// Without the shader pipeline, fixed-function client arrays point at the same offsets.
			vao.enableClientState(gl, GL_VERTEX_ARRAY, 3, GL_FLOAT, 0, this.vertexOffset);

			if (this.hasTexCoords) {
				vao.enableClientState(gl, GL_TEXTURE_COORD_ARRAY, batch.texCoordComponents, GL_FLOAT, 0, this.vertexOffset + this.texCoordOffset);
			}
			if (this.hasNormals) {
				vao.enableClientState(gl, GL_NORMAL_ARRAY, 3, GL_FLOAT, 0, this.vertexOffset + this.normalOffset);
			}
			if (this.hasColors) {
				vao.enableClientState(gl, GL_COLOR_ARRAY, 4, GL_UNSIGNED_BYTE, 0, this.vertexOffset + this.colorOffset);
			}
		}
		vao.bindEnd(gl);

		batch.bindTo(gl, vao);
		final int indexType;
		if (batch.shortIndices) {
			indexType = GL_UNSIGNED_SHORT;
		} else {
			indexType = GL_UNSIGNED_INT;
		}
		// indexOffset is the byte offset of this batch's indices in the element buffer, and the
		// index width follows batch.shortIndices.
		if (instances > 1) {
			gl.glDrawElementsInstanced(batch.primitiveMode, batch.getNumIndices(), indexType, this.indexOffset, instances);
		} else {
			gl.glDrawElements(batch.primitiveMode, batch.getNumIndices(), indexType, this.indexOffset);
		}
		vao.unbind(gl);
	}

	public final boolean matchesFormat(final boolean withTexCoords, final boolean withNormals, final boolean withColors) {
		return this.hasTexCoords == withTexCoords && this.hasNormals == withNormals && this.hasColors == withColors;
	}

	/**
	 * Throws IllegalStateException when VBOs are unsupported. Buffers are generated on first use,
	 * and if either id stays 0 nothing is uploaded.
	 */
	public final void upload(final IGL gl, final Batch batch, final boolean withTexCoords, final boolean withNormals, final boolean withColors) {
		if (!isVboSupported(gl))
			throw new IllegalStateException();

		if (this.growSize == 0) {
			this.growSize = gl.glGenBuffer();
			allocVertexBuffer(gl, this.vertexBufferSize);
		}
		if (this.indexBufferId == 0) {
			this.indexBufferId = gl.glGenBuffer();
			allocIndexBuffer(gl, this.indexBufferSize);
		}
		if (this.growSize == 0 || this.indexBufferId == 0)
			return;

		this.vertexOffset = this.vertexEnd;
		this.indexOffset = this.indexEnd;
		this.hasTexCoords = withTexCoords;
		this.hasNormals = withNormals;
		this.hasColors = withColors;
		this.texCoordOffset = 0;
		this.normalOffset = 0;
		this.colorOffset = 0;

		final int vertexDataSize;
		final boolean hasLayout = batch.hasLayout(withTexCoords, withNormals, withColors);
		// A batch already in the requested layout is copied as is, using its own offsets.
		// Otherwise the sections are packed after the base data; without normals, for example,
		// texCoordOffset is the base size, colorOffset adds the tex coord size, and the total adds
		// the color size.
		if (hasLayout) {
			vertexDataSize = batch.layoutSize(withTexCoords, withNormals, withColors);
			this.texCoordOffset = batch.texCoordOffset;
			this.normalOffset = batch.normalOffset;
			this.colorOffset = batch.colorOffset;
		} else {
			int lastOffset = batch.baseSize();

			if (withTexCoords) {
				this.texCoordOffset = lastOffset;
				lastOffset += batch.texCoordSize();
			}
			if (withNormals) {
				this.normalOffset = lastOffset;
				lastOffset += batch.normalSize();
			}
			if (withColors) {
				this.colorOffset = lastOffset;
				lastOffset += batch.colorSize();
			}
			vertexDataSize = lastOffset;
		}
		final int indexDataSize = batch.indexData.remaining();

		// There are three cases: the data fits after the previous batch; it is larger than the
		// whole buffer, which is regrown to roundUpSize; or it fits only an empty buffer, which is
		// reallocated at the same size. Either reallocation moves the offset to 0 and discards
		// earlier contents.
		if (this.vertexBufferSize - this.vertexOffset >= vertexDataSize) {
			// ok
		} else if (this.vertexBufferSize < vertexDataSize) {
			allocVertexBuffer(gl, roundUpSize(vertexDataSize));
		} else {
			allocVertexBuffer(gl, this.vertexBufferSize);
		}

		// The index data follows the same three cases.
		if (this.indexBufferSize - this.indexOffset >= indexDataSize) {
			// ok
		} else if (this.indexBufferSize < indexDataSize) {
			allocIndexBuffer(gl, roundUpSize(indexDataSize));
		} else {
			allocIndexBuffer(gl, this.indexBufferSize);
		}

		gl.glBindBuffer(GL_ARRAY_BUFFER, this.growSize);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);

		if (hasLayout) {
			gl.glBufferSubData(GL_ARRAY_BUFFER, this.vertexOffset, batch.vertexData);
		} else {
			// The packed copy goes through a pooled temporary buffer, and push and pop bracket its
			// use.
			BufferPool.push();
			final ByteBuffer tmp = BufferPool.useByteBuffer(vertexDataSize);

			if (batch.hasLayout(withTexCoords, withNormals, withColors)) {
				tmp.put(batch.vertexData);
			} else {
				// Position and limit are narrowed to each section in turn and restored afterwards,
				// so the batch's buffer state is left as it was.
				final int oldPosition = batch.vertexData.position();
				final int oldLimit = batch.vertexData.limit();

				batch.vertexData.limit(0 + batch.baseSize());
				batch.vertexData.position(0);
				tmp.put(batch.vertexData);

				if (batch.hasTexCoords() && withTexCoords) {
					batch.vertexData.limit(batch.texCoordOffset + batch.texCoordSize());
					batch.vertexData.position(batch.texCoordOffset);
					tmp.put(batch.vertexData);
				}
				if (batch.hasNormals() && withNormals) {
					batch.vertexData.limit(batch.normalOffset + batch.normalSize());
					batch.vertexData.position(batch.normalOffset);
					tmp.put(batch.vertexData);
				}
				if (batch.hasColors() && withColors) {
					batch.vertexData.limit(batch.colorOffset + batch.colorSize());
					batch.vertexData.position(batch.colorOffset);
					tmp.put(batch.vertexData);
				}
				batch.vertexData.limit(oldLimit);
				batch.vertexData.position(oldPosition);
			}
			tmp.rewind();
			gl.glBufferSubData(GL_ARRAY_BUFFER, this.vertexOffset, tmp);
			BufferPool.pop();
		}
		gl.glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, this.indexOffset, batch.indexData);

		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

		// The next upload starts at the 4-byte aligned end of this one.
		this.vertexEnd = alignTo4(this.vertexOffset + vertexDataSize);
		this.indexEnd = alignTo4(this.indexOffset + indexDataSize);
	}

	@Override
	public final void destroy(final IGL gl) {
		// The ids are reset to 0 so a later upload generates new buffers.
		if (this.growSize != 0) {
			gl.glDeleteBuffer(this.growSize);
			this.growSize = 0;
		}
		if (this.indexBufferId != 0) {
			gl.glDeleteBuffer(this.indexBufferId);
			this.indexBufferId = 0;
		}
	}
}
