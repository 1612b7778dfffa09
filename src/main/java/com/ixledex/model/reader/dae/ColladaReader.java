/*
 * Reads a COLLADA document by streaming its XML through a ColladaReader2 tag handler, then has
 * that handler build mesh nodes, an optional skeleton and materials into the model. Node building
 * reports back through one-element arrays and a map: the animated time range, whether a skeleton
 * must be built, and per-mesh matrices to bake into vertices. After that an animation is selected,
 * materials and bone order are applied, and the settings' post-processing runs.
 */
package com.ixledex.model.reader.dae;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.ColladaReader2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Read COLLADA mesh models. */
public final class ColladaReader implements IModelReader {

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "dae".equalsIgnoreCase(settings.getFormatExtension());
    }


    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        read(model, settings, false);
    }


    /**
     * The flag is passed to ColladaReader2 and decides whether group-node hierarchy is loaded; the
     * two-argument overload passes false.
     */
    public final void read(Model model, ModelReaderSettings settings, boolean loadGroupNodeHierarchy) throws IOException {
        HashMap boneMapping = null;
        Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        ColladaReader2 reader = new ColladaReader2(settings, model.assets, loadGroupNodeHierarchy);

        InputStream input = stream.open();
        settings.fireStreamAccess_(stream);
        try {
            XmlTagParser.parse(reader, input);
        } finally {
            stream.close();
        }


        // One-element arrays serve as out-parameters for buildNodes: containers0 receives the end
        // time of the animated range, containers1 whether a skeleton must be built, and
        // containers2 maps meshes to matrices that are baked into their vertices below.
        float[] containers0 = new float[1];
        boolean[] containers1 = new boolean[1];
        HashMap<Mesh, Mat4x4> containers2 = new HashMap<Mesh, Mat4x4>();
        reader.buildNodes(model.getMeshes(), null, reader.sceneNodes, containers0, containers1, containers2);
        if (containers1[0]) {
            boneMapping = reader.buildSkeleton(model);
        }

        // Without a skeleton, add a placeholder animation covering the animated time range.
        if (model.skeleton == null && containers0[0] > 0) {
            Animation anim = new Animation();
            anim.name = "anim";
            anim.start = 0;
            anim.end = containers0[0];
            model.addAnimation(anim);
        }

        int n = model.getNumAnimations();
        if (n > 0) {
            AnimationContext ac = model.getAnimationContext();
            // Picks the second animation when there are at least two, otherwise the first: n = 1
            // gives index 0, n = 3 gives index 1.
            ac.setAnimation(model.getAnimation(MathFunc.min(n - 1, 1)));
        }

        // Assign Materials
        if (!model.getMeshes().isEmpty()) {
            if (reader.materials != null) {
                model.setMaterials(reader.materials);
                ColladaReader2.fixTransparency(model);
            }

            // Re-map the bone mapping to the sorted bones in the model.
            if (boneMapping != null) {
                // boneMapping is non-null only when buildSkeleton ran above.
                model.skeleton.applySort(model, boneMapping);
            }

            if (!containers2.isEmpty()) {
                // Shared vertices are gathered over every mesh before any baking, so each
                // bakeTransform call receives the complete set.
                HashSet shared = new HashSet<>();
                for (Mesh mesh : model.getMeshes()) {
                    ColladaReader2.collectSharedVertices(mesh, shared, new HashSet());
                }
                for (Map.Entry<Mesh, Mat4x4> entry : containers2.entrySet()) {
                    ColladaReader2.bakeTransform(entry.getKey(), entry.getValue(), shared);
                }
            }
        }
        settings.postProcess(model);
    }
}
