package app.render;

import com.ixledex.IxleDex;

final class HwMatrixGroup {
    public final int[] matrixIndices;
    public int offset;
    public int stride;
    public int index;
    public int component;
    public int vertexCount;
    public int floatCount;
    public int byteCount;

    public HwMatrixGroup(int[] matrixIndices) {
        this.matrixIndices = matrixIndices;

        // A group may reference at most IxleDex.MAX_NUM_HW_MATRICES matrices; exactly that
        // many is allowed.
        if (matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
            throw new IllegalArgumentException(
                    matrixIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
        }
    }
}
