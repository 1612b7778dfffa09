/*
 * Holds vertex data in a native-order byte buffer, with a float view and a lazily made byte view
 * over it, plus the GL buffer name, usage and attribute locations used to draw it. allocate or
 * setBacking provides the memory, the view methods set position and limit on the shared views
 * before returning them, and destroy deletes the GL buffer and drops the memory.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class VertexBuffer implements IDestroyable {
    public long address = 0L;
    public long animAddress = 0L;
    public short vertexStride;

    public long capacity = 0L;

    @Deprecated
    ByteBuffer rawBytes = null;

    private FloatBuffer floatView = null;

    private ByteBuffer byteView;

    public int bufferId = 0;

    public int usage = 35044; // GL_STREAM_DRAW / GL_STATIC_DRAW / GL_DYNAMIC_DRAW

    public int positionLocation;
    public int normalLocation;
    public int colorLocation;
    public int texCoordLocation;
    public int tangentLocation;
    public int boneLocation;

    public int floatCount = 0;
    public int dataOffset = 0;

    public int byteCapacity = 0; // data capacity in bytes
    public boolean dirty;

    public VertexBuffer() {
        resetLocations();
    }

    final FloatBuffer floatViewFrom(int wayOffset) {
        ((Buffer) this.floatView).limit(this.floatView.capacity());
        ((Buffer) this.floatView).position(wayOffset);
        // Spans from wayOffset to the end of the float view; the view is shared, so a later call
        // moves the same position.
        return this.floatView;
    }

    final FloatBuffer floatViewRange(int wayOffset, int way) {
        ((Buffer) this.floatView).limit(floatCount * way + wayOffset);
        ((Buffer) this.floatView).position(wayOffset);
        // The window is floatCount times way floats; floatCount 100, way 3 and offset 10 span
        // floats 10 to 309.
        return this.floatView;
    }

    public final void allocate() {
        if (byteCapacity > 0) {
            // A large enough existing buffer and its float view are kept; growing replaces both
            // and drops the byte view.
            if ((rawBytes == null) || (rawBytes.capacity() < byteCapacity)) {
                rawBytes = MemoryAllocator.newByteBuffer(byteCapacity);
                floatView = Renderer.nativeOrder(rawBytes).asFloatBuffer();
                byteView = null;
            }
        } else {
            rawBytes = null;
            byteView = null;
        }
    }

    final void setBacking(ByteBuffer newData) {
        // Clearing byteView makes byteViewFrom rebuild it over the new memory.
        byteView = null;
        if (newData != null) {
            rawBytes = newData;
            floatView = Renderer.nativeOrder(rawBytes).asFloatBuffer();
        } else {
            rawBytes = null;
            floatView = null;
        }
    }

    public final ByteBuffer byteViewFrom(int offset) {
        // Created from rawBytes on first use and kept until the backing store changes.
        if (byteView == null) {
            byteView = Renderer.nativeOrder(rawBytes);
        }

        // offset and floatCount are in floats and converted to bytes; offset 8 with floatCount 12
        // gives position 32 and limit 80.
        int limit = (offset << 2) + (floatCount << 2);
        ((Buffer) byteView).limit(limit);
        ((Buffer) byteView).position(offset << 2);
        return byteView;
    }

    public final void resetLocations() {
        // Each attribute location is set to -1 and dirty is cleared.
        positionLocation = -1;
        normalLocation = -1;
        colorLocation = -1;
        texCoordLocation = -1;
        tangentLocation = -1;
        boneLocation = -1;
        dirty = false;
    }

    @Override
    public final void destroy(IGL gl) {
        if (bufferId != 0) {
            gl.glDeleteBuffer(bufferId);
        }

        // usage returns to its initial value and setBacking drops the memory and both views;
        // attribute locations are left as they are.
        bufferId = 0;
        usage = 35044; // GL_STATIC_DRAW
        setBacking(null);
    }
}
