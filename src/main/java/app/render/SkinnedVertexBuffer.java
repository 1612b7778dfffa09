/*
 * Combines a set of matrix groups into one vertex buffer description with its own index buffer.
 * The constructor totals vertex, float and byte counts over the groups; byteViewAt hands out
 * windows into the current byte buffer, and destroy frees both GL buffers.
 */
package app.render;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SkinnedVertexBuffer implements IDestroyable {
    public final HwMatrixGroup[] groups;
    public final IndexBuffer indices;

    public final int floatCount;
    public final int byteCount;

    public int bufferId;
    ByteBuffer bytesA;
    ByteBuffer bytesB;
    ByteBuffer bytes;

    public SkinnedVertexBuffer(HwMatrixGroup[] groups) {
        this.groups = groups;
        indices = new IndexBuffer();

        int byteCount = 0;
        int floatCount = 0;
        int vertexCount = 0;

        for (HwMatrixGroup group : groups) {
            vertexCount += group.vertexCount;
            floatCount += group.floatCount;
            byteCount += group.byteCount;
        }

        // The index count starts as the total vertex count, e.g. groups of 30 and 12 vertices give
        // 42; a later allocate on indices overwrites it.
        this.indices.count = vertexCount;
        this.floatCount = floatCount;
        this.byteCount = byteCount;
    }

    public final ByteBuffer byteViewAt(int offset, int vertexCapacity) {
        // Four bytes per unit of capacity: offset 16 with capacity 10 gives position 16 and limit
        // 56; bytes must be set before this call.
        int byteCount = vertexCapacity << 2;

        ((Buffer) bytes).limit(byteCount + offset);
        ((Buffer) bytes).position(offset);
        return bytes;
    }

    @Override
    public final void destroy(IGL gl) {
        indices.destroy(gl);

        if (bufferId != 0) {
            gl.glDeleteBuffer(bufferId);
        }

        bufferId = 0;
        bytesA = null;
        bytesB = null;
        bytes = null;
    }
}
