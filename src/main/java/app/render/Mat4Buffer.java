/*
 * Owns a resizable float buffer for 4×4 matrices of 16 floats each and hands out a window over a
 * run of them.
 */
package app.render;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class Mat4Buffer {
    private ByteBuffer data;
    private FloatBuffer floats;
    public long address = 0L;

    public final FloatBuffer floatViewAt(int offset, int elementCount) {
        // one element = one matrix, 16 floats
        int floats = elementCount << 4;

        ((Buffer) this.floats).limit(offset + floats);
        ((Buffer) this.floats).position(offset);
        // offset is counted in floats, not matrices; offset 32 with 2 matrices covers floats 32 to
        // 63.
        return this.floats;
    }

    public final void reset() {
        floats = null;
        data = null;
        address = 0L;
    }

    public final void allocate(int elementCount) {
        int bytes = (elementCount << 4) << 2; // 16 floats of 4 bytes per matrix

        if ((data == null) || (data.capacity() < bytes)) {
            // Reallocates only when too small; 3 matrices need 192 bytes, and a larger existing
            // buffer just gets its limit lowered.
            data = MemoryAllocator.newByteBuffer(bytes);
            floats = Renderer.nativeOrder(data).asFloatBuffer();
        } else if (data.capacity() > bytes) {
            ((Buffer) data).limit(bytes);
        }
    }
}
