package com.ixledex.renderer;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A wrapper for OpenGL vertex array objects (VAOs).
 * 
 * A VAO stores information on vertex arrays that are in use.
 * 
 * Any operation used with VAO-Api has to be set in between of
 * 
 * 
 * <pre>
 * final HwVao vao = HwVao.alloc(gl);
 * vao.bind(gl);
 * 
 * // -- set client states and bind buffers
 * ...
 * 
 * // -- release binding
 * vao.unbind(gl);
 * </pre>
 * 
 * Any other operations using client states are not recommended and will result
 * to unexpected behavior.
 * 
 * This class also provides an emulation for platforms which do not provide any
 * VAO support (see {@link #empty(IGL)}). The emulation keeps track on all enabled
 * client states and bound buffers allowing to decide internally what Api call to
 * trigger.
 */
public final class HwVao {

	/**
	 * HwData compares this to the caller's gl and refuses to hand out a VAO created on another
	 * one.
	 */
	protected final IGL gl;
	private int vaoId;

	/**
	 * Only a real VAO (id > 0) starts cachable. This flag decides whether unchanged index-buffer
	 * binds are skipped and whether unbind tears down the tracked state.
	 */
	private boolean cachable;
	private int boundVertexBuffer;
	private int boundIndexBuffer;
	private final AttribState[] clientStates;
	private final Array vertexAttribs;

	private HwVao(final IGL gl, final int vao) {
		this.gl = gl;
		vaoId = vao;
		cachable = vao > 0;
		// Slots are indexed by clientState - 32884, so 32884..32888 map to 0..4.
		clientStates = new AttribState[5];
		vertexAttribs = new Array();
	}

	/**
	 * Tracks the APIs client state.
	 * 
	 */
	static final class AttribState {
		boolean enabled;
		private int size;
		private int type;
		private int stride;
		private boolean normalized;
		private boolean usesOffset;
		private Object pointer;
		private int bufferId;
		int divisor;
		int location;

		public AttribState() {
		}

		public final AttribState configure(final int location, final int size, final int type, final int stride, final boolean normalized, final Buffer pointer, final int divisor) {
			this.location = location;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.pointer = pointer;
			usesOffset = false;
			this.bufferId = 0;
			this.divisor = divisor;
			this.enabled = true;
			return this;
		}

		public final AttribState configure(final int location, final int size, final int type, final int stride, final boolean normalized, final long pointer, final int bufferId, final int divisor) {
			this.location = location;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.pointer = pointer;
			usesOffset = true;
			this.bufferId = bufferId;
			this.divisor = divisor;
			this.enabled = true;
			return this;
		}

		/**
		 * Only offset-based states can match, so states with a client-memory pointer are always
		 * specified again. The Long cast runs only after usesOffset is confirmed, so it never sees
		 * a Buffer.
		 */
		public final boolean matches(final int location, final int size, final int type, final int stride, final boolean normalized, final long pointer, final int bufferId, final int divisor) {
			boolean result = this.location == location && this.size == size && this.type == type && this.stride == stride && this.normalized == normalized && this.usesOffset == true
					&& this.bufferId == bufferId && this.divisor == divisor;
			if ( result ) {
				result = result && ((Long)this.pointer) == pointer;
			}

			return result;
		}
	}

	@SuppressWarnings("cast")
	private static void disableClientState(final IGL gl, final AttribState state) {
		gl.glDisableClientState(state.location);
	}

	public static HwVao alloc(final IGL gl) {
		final int vaoId = gl.glGenVertexArray();
		// Returns null when the driver gives no name, so callers must handle null. Use empty() for
		// the emulated, id-0 variant.
		return vaoId <= 0 ? null : new HwVao(gl, vaoId);
	}

	/**
	 * Binds this Vertex Array Object (VAO) if valid and marks all tracked states
	 * as unused until they are enabled again.
	 */
	public final void bind(final IGL gl) {
		// Every tracked state is marked unused. States enabled again before bindEnd are kept, and
		// bindEnd disables the rest.
		if ( isValid() ) {
			gl.glBindVertexArray(vaoId);
		}

		for (int i = 0, n = this.clientStates.length; i < n; i++) {
			final AttribState state = this.clientStates[i];
			if ( state != null ) {
				state.enabled = false;
			}
		}

		for (Object key : vertexAttribs) {
			final AttribState state = (AttribState)key;
			if ( state != null ) {
				state.enabled = false;
			}
		}
	};

	@SuppressWarnings("cast")
	private static void disableVertexAttrib(final IGL gl, final AttribState state) {
		gl.glDisableVertexAttribArray(state.location);
		if ( state.divisor != 0 ) {
			gl.glVertexAttribDivisor(state.location, 0);
		}
	}

	public static HwVao empty(final IGL gl) {
		return new HwVao(gl, 0);
	}

	/**
	 * In case of any cached or bypassed buffers, this method decides to bind the
	 * buffer itself.
	 * 
	 * @param target
	 *            Target for the bound buffer, can be GL_ARRAY_BUFFER or
	 *            GL_ELEMENT_ARRAY_BUFFER.
	 * @param buffer
	 *            Buffer to bind.
	 */
	public final void bindBuffer(final IGL gl, final int target, final int buffer) {
		switch( target ) {
		// The array buffer is only recorded here. It is actually bound later, when a pointer is
		// set in enableClientState or enableVertexAttribArray.
		case 34962: // GL_ARRAY_BUFFER
			boundVertexBuffer = buffer;
			break;
		case 34963: // GL_ELEMENT_ARRAY_BUFFER
			// The element buffer is bound immediately. When cachable, a bind to the same buffer is
			// skipped.
			if ( cachable == false || !(this.boundIndexBuffer == buffer) ) {
				this.boundIndexBuffer = buffer;
				gl.glBindBuffer(target, buffer);
			}
			break;
		default:
			// Any target other than the array or element buffer is rejected.
			throw new IllegalStateException();
		}
	}

	/**
	 * Disables and forgets every tracked state that was not enabled again since bind.
	 */
	public final void bindEnd(final IGL gl) {
		// -- bind vao state
		for (int j = 0, n = this.clientStates.length; j < n; ++j) {
			final AttribState state = this.clientStates[j];
			if ( state != null && !state.enabled ) {
				disableClientState(gl, state);
				this.clientStates[j] = null;
			}
		}

		for (int i = 0, m = vertexAttribs.size(); i < m; i++) {
			final AttribState state = (AttribState)this.vertexAttribs.get(i);
			if ( state != null && !state.enabled ) {
				disableVertexAttrib(gl, state);
				this.vertexAttribs.set(i, null);
			}
		}
		return;
	}

	/**
	 * Destroys this Vertex Array Object (VAO).
	 */
	protected final void destroy(final IGL gl) {
		// An emulated VAO has id 0 and nothing to delete. Zeroing the id makes a second destroy a
		// no-op and makes isValid false.
		if ( vaoId != 0 ) {
			gl.glDeleteVertexArray(vaoId);
			vaoId = 0;
		}
	}

	/**
	 * Enables a client state and binds the bound vertex buffer to it.
	 * 
	 * @param clientState
	 *            client state parameter.
	 * @param size
	 *            number of coordinates per vertex.
	 * @param type
	 *            data type of attribute.
	 * @param stride
	 *            stride in bytes in between of two attributes.
	 * @param offset
	 *            offset of buffer.
	 */
	@SuppressWarnings("cast")
	public final void enableClientState(final IGL gl, final int clientState, final int size, final int type, final int stride, final int offset) {
		// For example, GL_COLOR_ARRAY 32886 maps to index 2. Values outside 32884..32888 fail on
		// the array access before reaching the switch.
		final int index = clientState - 32884; // GL_VERTEX_ARRAY
		AttribState state = this.clientStates[index];
		// When the state matches, only the enabled flag is set and no GL calls are made.
		if ( state == null || !state.matches(clientState, size, type, stride, false, offset, this.boundVertexBuffer, 0) ) {
			state = new AttribState().configure(clientState, size, type, stride, false, offset, this.boundVertexBuffer, 0);
			this.clientStates[index] = state;

			// The pointer call uses the currently bound GL_ARRAY_BUFFER, so the tracked buffer is
			// bound first.
			gl.glBindBuffer(34962, boundVertexBuffer); // GL_ARRAY_BUFFER

			gl.glEnableClientState(clientState);
			switch( clientState ) {
			case 32884: // GL_VERTEX_ARRAY
				gl.glVertexPointer(size, type, stride, offset);
				break;
			case 32885: // GL_NORMAL_ARRAY
				gl.glNormalPointer(type, stride, offset);
				break;
			case 32886: // GL_COLOR_ARRAY
				gl.glColorPointer(size, type, stride, offset);
				break;
			case 32888: // GL_TEXTURE_COORD_ARRAY
				gl.glTexCoordPointer(size, type, stride, offset);
				break;
			default:
				throw new IllegalStateException();
			}
		} else {
			state.enabled = true;
		}
	}

	/**
	 * Enables a client state and binds a property buffer to it.
	 * 
	 * @param clientState
	 *            client state parameter.
	 * @param size
	 *            number of coordinates per vertex.
	 * @param type
	 *            data type of attribute.
	 * @param stride
	 *            stride in bytes in between of two attributes.
	 * @param buffer
	 *            buffer.
	 */
	public final void enableClientState(final IGL gl, final int clientState, final int size, final int type, final int stride, final Buffer buffer) {
		// This client-memory variant never checks the cache and always sets the pointer again. The
		// casts expect a ByteBuffer for colors and a FloatBuffer for everything else.
		final AttribState state = new AttribState().configure(clientState, size, type, stride, false, buffer, 0);
		this.clientStates[clientState - 32884] = state; // GL_VERTEX_ARRAY

		gl.glEnableClientState(clientState);
		switch( clientState ) {
		case 32884: // GL_VERTEX_ARRAY
			gl.glVertexPointer(size, type, stride, (FloatBuffer)buffer);
			break;
		case 32885: // GL_NORMAL_ARRAY
			gl.glNormalPointer(type, stride, (FloatBuffer)buffer);
			break;
		case 32886: // GL_COLOR_ARRAY
			gl.glColorPointer(size, type, stride, (ByteBuffer)buffer);
			break;
		case 32888: // GL_TEXTURE_COORD_ARRAY
			gl.glTexCoordPointer(size, type, stride, (FloatBuffer)buffer);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Enable attribute list and bind with specific parameters.
	 * 
	 * @param location
	 *            Specifies the index of the generic vertex attribute to be
	 *            modified.
	 * @param size
	 *            Number of values per vertex.
	 * @param type
	 *            Data type of each component in the array.
	 * @param normalized
	 *            Indicates whether the values stored in an array should be
	 *            normalized when accessed. Boolean.
	 * @param stride
	 *            Offset in bytes between the beginning of consecutive vertex
	 *            attributes. If stride is 0, the attributes are understood to
	 *            be tightly packed in the array.
	 * @param pointer
	 *            Offset from start of GL_ARRAY_BUFFER binding.
	 * @param divisor
	 *            divides the current vertex from the buffer for the next
	 *            division
	 */
	public final void enableVertexAttribArray(final IGL gl, final int location, final int size, final int type, final boolean normalized, final int stride, final long pointer, final int divisor) {
		// Negative locations are ignored without any GL call.
		if ( location >= 0 ) {
			// Grows the list so the location is a valid index. For example, location 5 with size 2
			// grows it to 6.
			this.vertexAttribs.setSize(MathFunc.max(location + 1, this.vertexAttribs.size()));
			AttribState state = (AttribState)this.vertexAttribs.get(location);

			if ( state == null || !state.matches(location, size, type, stride, normalized, pointer, this.boundVertexBuffer, divisor) ) {
				// The old divisor is cleared first, so a replacement with divisor 0 does not keep
				// the old instancing rate.
				if ( state != null && state.divisor != 0 ) {
					gl.glVertexAttribDivisor(state.location, 0);
				}

				state = new AttribState().configure(location, size, type, stride, normalized, pointer, this.boundVertexBuffer, divisor);
				this.vertexAttribs.set(state.location, state);

				gl.glBindBuffer(34962, this.boundVertexBuffer); // GL_ARRAY_BUFFER
				gl.glEnableVertexAttribArray(location);
				gl.glVertexAttribPointer(location, size, type, normalized, stride, pointer);

				if ( divisor != 0 ) {
					gl.glVertexAttribDivisor(location, divisor);
				}
			} else {
				state.enabled = true;
			}
		}
	}

	/**
	 * Enable attribute list and bind with specific parameters. The data type is
	 * derived from the buffer.
	 * 
	 * @param location
	 *            Specifies the index of the generic vertex attribute to be
	 *            modified.
	 * @param size
	 *            Number of values per vertex.
	 * @param normalized
	 *            Indicates whether the values stored in an array should be
	 *            normalized when accessed. Boolean.
	 * @param stride
	 *            Offset in bytes between the beginning of consecutive vertex
	 *            attributes. If stride is 0, the attributes are understood to
	 *            be tightly packed in the array.
	 * @param pointer
	 *            client-side buffer holding the attribute data.
	 * @param divisor
	 *            divides the current vertex from the buffer for the next
	 *            division
	 */
	public final void enableVertexAttribArray(final IGL gl, final int location, final int size, final boolean normalized, final int stride, final Buffer pointer, final int divisor) {
		if ( location >= 0 ) {
			this.vertexAttribs.setSize(MathFunc.max(location + 1, this.vertexAttribs.size()));
			// GL_FLOAT or GL_UNSIGNED_BYTE
			int type = pointer instanceof FloatBuffer ? 5126 : 5121;
			AttribState state = (AttribState)this.vertexAttribs.get(location);
			// Any previous state at this location is replaced without comparing it.
			if ( state != null && state.divisor != 0 ) {
				gl.glVertexAttribDivisor(state.location, 0);
			}
			state = new AttribState().configure(location, size, type, stride, normalized, pointer, divisor);
			this.vertexAttribs.set(state.location, state);

			gl.glEnableVertexAttribArray(location);
			if ( pointer instanceof FloatBuffer ) {
				gl.glVertexAttribPointer(location, size, type, normalized, stride, (FloatBuffer)pointer);
			} else {
				gl.glVertexAttribPointer(location, size, type, normalized, stride, (ByteBuffer)pointer);
			}
			if ( divisor != 0 ) {
				gl.glVertexAttribDivisor(location, divisor);
			}
		}
	}

	public final boolean isValid() {
		return vaoId > 0;
	}

	/**
	 * After this call, unbind tears down all state and index-buffer binds are never skipped, even
	 * for a real VAO.
	 */
	public final void nonCachabled() {
		this.cachable = false;
	}

	/**
	 * Unbinds this Vertex Array Object (VAO). If not cachable, this action will
	 * reset the current buffer binding to zero and disable the installed client
	 * states.
	 */
	public final void unbind(final IGL gl) {
		// When not cachable, all tracked state is disabled and both buffers are unbound, so the
		// next user starts from zero bindings.
		if ( !cachable ) {
			// -- disable all tracked states
			for (int j = 0, n = this.clientStates.length; j < n; ++j) {
				final AttribState state = this.clientStates[j];
				if ( state != null ) {
					disableClientState(gl, state);
					this.clientStates[j] = null;
				}
			}

			for (int i = 0, m = vertexAttribs.size(); i < m; i++) {
				final AttribState state = (AttribState)this.vertexAttribs.get(i);
				if ( state != null ) {
					disableVertexAttrib(gl, state);
					this.vertexAttribs.set(i, null);
				}
			}

			if ( boundVertexBuffer != 0 ) {
				boundVertexBuffer = 0;
				gl.glBindBuffer(34962, 0); // GL_ARRAY_BUFFER
			}
			if ( boundIndexBuffer != 0 ) {
				boundIndexBuffer = 0;
				gl.glBindBuffer(34963, 0); // GL_ELEMENT_ARRAY_BUFFER
			}
		}

		// Only a real VAO has an object binding to release.
		if ( isValid() ) {
			gl.glBindVertexArray(0);
		}

		return;
	}
}
