package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * A shape split into convex parts. Each part is kept centered on its own midpoint, which is its
 * offset in the shape.
 */
public final class ConvexDecomposition {
    private final Vec3Array[] hulls;
    private final Vec3[] offsets;

    /**
     * @param parts the points of each convex part; they are copied
     */
    public ConvexDecomposition(Vec3Array[] parts) {
        hulls = new Vec3Array[parts.length];
        offsets = new Vec3[parts.length];

        Vec3 point = new Vec3();
        for (int i = 0; i < parts.length; ++i) {
            Vec3 mid = new Vec3();
            for (int j = 0; j < parts[i].length; ++j)
                mid.add(parts[i].get(j, point));
            if (parts[i].length > 0)
                mid.multiply(1.0f / parts[i].length);

            hulls[i] = new Vec3Array(parts[i].length);
            for (int j = 0; j < parts[i].length; ++j)
                hulls[i].set(j, parts[i].get(j, point).subtract(mid));
            offsets[i] = mid;
        }
    }

    public final int getNumConvexHulls() {
        return hulls.length;
    }

    public final Vec3Array getConvexHull(int index) {
        return hulls[index];
    }

    public final Vec3 getOffset(int index) {
        return offsets[index];
    }
}
