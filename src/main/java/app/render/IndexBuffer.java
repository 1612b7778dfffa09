/*
 * Holds index data in a native-order byte buffer and uploads it to an OpenGL element array buffer.
 * allocate picks 16- or 32-bit indices from the largest index the caller expects and sizes or
 * reuses the backing buffer; ensureBufferId must then obtain a GL buffer name before upload copies
 * count indices to the GPU. After upload the typed views are dropped but the bytes stay, and
 * destroy frees the GL buffer and all memory.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class IndexBuffer implements IDestroyable {
    ByteBuffer bytes;
    ByteBuffer byteView;
    ShortBuffer shortView;
    ShortBuffer shortViewAlt;
    IntBuffer intView;
    IntBuffer intViewAlt;

    /**
     * Number of indices, set by allocate; upload multiplies it by the element size.
     */
    int count = 0;
    ByteBuffer data = null;
    int bufferId = 0;
    int indexType = 0; // GL_UNSIGNED_INT / GL_UNSIGNED_SHORT

    public IndexBuffer() {}

    public final void allocate(int elemCount, int maxIndexHint) {
        count = elemCount;
        // Indices up to 65534 fit in unsigned shorts; a hint of 65535 or more switches to 4-byte
        // ints. For example 1000 indices with a hint of 70000 need 4000 bytes, with a hint of 500
        // only 2000.
        if (maxIndexHint > 65534) {
            indexType = 5125; // GL_UNSIGNED_INT
            int size = elemCount << 2;

            // A large-enough existing buffer is reused with its limit set to the needed size. The cast
            // to Buffer calls Buffer.limit rather than the ByteBuffer override added in Java 9.
            if ((data == null) || (data.capacity() < size)) {
                data = MemoryAllocator.newByteBuffer(size);
                bytes = Renderer.nativeOrder(data);
                intView = Renderer.nativeOrder(data).asIntBuffer();
                // Two separate int views over the same memory, each with its own position and
                // limit.
                intViewAlt = Renderer.nativeOrder(data).asIntBuffer();
            } else {
                ((Buffer) data).limit(size);
                ((Buffer) bytes).limit(size);
                intView = Renderer.nativeOrder(data).asIntBuffer();
                intViewAlt = Renderer.nativeOrder(data).asIntBuffer();
            }

            // The views of the other index width are cleared so only views matching indexType
            // remain.
            shortView = null;
            shortViewAlt = null;
        } else {
            indexType = 5123; // GL_UNSIGNED_SHORT
            int size = elemCount << 1;
            if ((data == null) || (data.capacity() < size)) {
                data = MemoryAllocator.newByteBuffer(size);
                bytes = Renderer.nativeOrder(data);
                shortView = Renderer.nativeOrder(data).asShortBuffer();
                shortViewAlt = Renderer.nativeOrder(data).asShortBuffer();
            } else {
                ((Buffer) data).limit(size);
                ((Buffer) bytes).limit(size);
                shortView = Renderer.nativeOrder(data).asShortBuffer();
                shortViewAlt = Renderer.nativeOrder(data).asShortBuffer();
            }

            intView = null;
            intViewAlt = null;
        }
    }

    public final boolean ensureBufferId(IGL gl) {
        if (bufferId == 0) {
            // A name is requested only while none is held; if the driver returns 0, the next call
            // tries again.
            bufferId = gl.glGenBuffer();
        }

        // upload does nothing unless this returns true.
        return bufferId != 0;
    }

    public final void upload(IGL gl) {
        if (bufferId != 0) {
            // Byte size follows indexType; for example 300 short indices upload 600 bytes, 300 int
            // indices 1200.
            int elementSize = indexType == 5123 ? 2 : 4;
            int size = count * elementSize; // bytes

            gl.glBindBuffer(34963, bufferId); // GL_ELEMENT_ARRAY_BUFFER
            gl.glBufferData(34963, size, bytes, 35044);
            gl.glBindBuffer(34963, 0);

            // The typed views are released after the copy, while bytes and data are kept.
            shortView = null;
            shortViewAlt = null;
            intView = null;
            intViewAlt = null;
        }
    }

    @Override
    public final void destroy(IGL gl) {
        if (bufferId != 0) {
            gl.glDeleteBuffer(bufferId);
        }

        // Reset even when no GL buffer existed; with data null the next allocate always creates a
        // new buffer.
        bufferId = 0;
        data = null;
        bytes = null;
        shortView = null;
        shortViewAlt = null;
        intView = null;
        intViewAlt = null;
        indexType = 0;
    }
}
