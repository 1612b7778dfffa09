package com.ixledex.physics;

import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;

/**
 * The mesh of a soft body: positions, normals and the triangles between them.
 */
public final class SoftBody {
    private Vec3Array positions;
    private Vec3Array normals;
    private Faces faces;

    public static void a(SoftBody softBody, Vec3Array positions) {
        softBody.positions = positions;
    }

    public static void b(SoftBody softBody, Vec3Array normals) {
        softBody.normals = normals;
    }

    public static void a(SoftBody softBody, Faces faces) {
        softBody.faces = faces;
    }
}
