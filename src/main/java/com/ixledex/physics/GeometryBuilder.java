package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;

/**
 * Builds a geometry triangle by triangle: set the three corners, then store the triangle. Equal
 * corners share one vertex.
 */
public final class GeometryBuilder {
    private final HashVec3 vertices = new HashVec3(64);
    private final Vec3[] corners = { new Vec3(), new Vec3(), new Vec3() };
    private int[] indices = new int[48];
    private int numIndices;

    public final void setVertex(int corner, float x, float y, float z) {
        corners[corner].set(x, y, z);
    }

    /**
     * Stores the triangle of the three corners set last.
     *
     * @return the vertex index of each corner
     */
    public final int[] storeTriangle() {
        if (numIndices + 3 > indices.length) {
            int[] larger = new int[indices.length * 2];
            System.arraycopy(indices, 0, larger, 0, numIndices);
            indices = larger;
        }

        int[] triangle = new int[3];
        for (int i = 0; i < 3; ++i) {
            triangle[i] = vertices.add(corners[i]);
            indices[numIndices++] = triangle[i];
        }
        return triangle;
    }

    public final GeometryData build() {
        Faces faces = new Faces(numIndices / 3);
        int[] triangle = new int[3];
        for (int i = 0; i < numIndices / 3; ++i) {
            System.arraycopy(indices, i * 3, triangle, 0, 3);
            faces.set(i, triangle);
        }

        VertexData vertexData = new VertexData();
        vertexData.positions = vertices.get();

        return new GeometryData(new FaceData(faces, vertexData), 0);
    }
}
