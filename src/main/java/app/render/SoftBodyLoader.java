/*
 * When a model instance finishes loading, it turns every face of the level 0 meshes into one
 * merged geometry for a soft body. Each mesh's own transform is baked into the vertex positions
 * and then removed from the mesh. Each geometry records which merged vertex each of its own
 * vertices maps to. The merged positions, normals and faces are then handed to the soft body.
 */
package app.render;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.physics.GeometryBuilder;
import com.ixledex.physics.SoftBody;
import com.ixledex.util.Array;

public final class SoftBodyLoader implements OnLoadListener {
    private SoftBody softBody;
    private final Transform transform;

    public SoftBodyLoader(SoftBody softBody, Transform transform) {
        this.softBody = softBody;
        this.transform = transform;
    }

    @Override
    public final void onLoad(Object asset) {
        ModelInstance m = (ModelInstance) asset;
        Model model = m.getInternalModelIfLoaded();
        GeometryBuilder builder = new GeometryBuilder();
        Vec3 tmp1 = new Vec3();
        int[] triangle = new int[3];
        boolean hasNormals = false;
        Array meshes = model.getMeshes(0);
        int numMeshes = meshes.size();

        for (int i = 0; i < numMeshes; i++) {
            Mesh m2 = (Mesh) meshes.get(i);
            Transform t = m2.getTransform();
            // The transform is cleared because it is now applied directly to the positions below;
            // leaving it set would apply it twice.
            m2.setTransform((Transform) null);

            Array geometries = m2.getGeometries();
            int j = 0;

            for (int numGeometries = geometries.size(); j < numGeometries; ++j) {
                GeometryData d = (GeometryData) geometries.get(j);
                VertexData vertex = d.getVertices();
                Faces faces = d.getFaceData().faces;
                Vec3Array v = vertex.positions;
                // One entry per local vertex; a vertex used by no face keeps 0.
                int[] index = new int[v.length];
                int numFaces = faces.getNumFaces();

                for (int k = 0; k < numFaces; ++k) {
                    faces.get(k, triangle);

                    for (int l = 0; l < 3; ++l) {
                        v.get(triangle[l], tmp1);
                        if (t != null) {
                            t.multiply(tmp1, tmp1);
                        }

                        builder.setVertex(l, tmp1.x, tmp1.y, tmp1.z);
                    }

                    // Returns the merged indices for the three corners, in the same order as the
                    // local triangle.
                    int[] gtriangle = builder.storeTriangle();

                    for (int l = 0; l < 3; ++l) {
                        int tindex = triangle[l];
                        // A vertex shared by several faces is overwritten by each one, so the last
                        // face that uses it wins; for example, a corner used by faces 2 and 5
                        // keeps face 5's merged index.
                        index[tindex] = gtriangle[l];
                    }
                }

                vertex.physic = true;
                d.physicData = index;
                hasNormals |= vertex.normals != null;
            }
        }

        GeometryData data = builder.build();
        VertexData vertex = data.getVertices();
        // The normals array is only allocated at the merged vertex count here, so the soft body
        // gets a normals array when any source geometry had normals, and null otherwise.
        if (hasNormals) {
            vertex.normals = new Vec3Array(vertex.getNumVertices());
        }

        if (transform != null) {
            // Applied after the merged geometry is built, so the soft body positions do not
            // include this transform.
            model.transform(transform);
        }

        SoftBody.a(softBody, vertex.positions);
        SoftBody.b(softBody, vertex.normals);
        SoftBody.a(softBody, data.getFaceData().faces);
    }
}
