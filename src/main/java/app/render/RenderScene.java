package app.render;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.container.ILightContainer;
import com.ixledex.light.ILight;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.util.Array;
import com.ixledex.util.IVisitor;
import com.ixledex.util.StackGarbager;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Visibility;
import com.ixledex.visibility.VolumeOptions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Renderable entries of a scene.
 */
public final class RenderScene {

    /**
     * Holds renderable and its lights.
     */
    public static final class RenderEntry implements IBoundable {
        /**
         * World matrix.
         */
        public Mat4x4 worldMatrix;
        /**
         * The matrix used for calculating render geometry.
         */
        Mat4x4 renderMatrix;
        /**
         * The renderable being drawn.
         */
        public ICullable renderable;
        /**
         * Light influences actual entity being rendered.
         */
        public final Lights lights = new Lights();
        /**
         * Some temp. matrices.
         */
        final Mat4x4 worldTemp = new Mat4x4();
        /**
         * Pooled entries reuse these matrices, so worldMatrix and renderMatrix may point into them
         * and stay valid only until the entry is recycled.
         */
        final Mat4x4 matrixTemp = new Mat4x4();

        private RenderEntry() {
        }

        /**
         * renderMatrix must already be set by the visitor; it is used to orient the volume when
         * the caller did not ask for an oriented one.
         */
        @Override
        public final IVolume getVolume(int options) {
            // Add the oriented flag if not set for sure because the geometry may also be rotated in the renderEntry
            // when attached to other objects.
            IVolume volume = renderable.getVolume(VolumeOptions.withOrientedFlag(options));
            if (!VolumeOptions.hasOrientedFlag(options))
                volume = OrientedVolume.of(volume, renderMatrix);
            return volume;
        }
    }

    /**
     * Sorts directional lights first, then by the values held in distances, largest first.
     */
    public static final class LightSorter implements Comparator {
        /**
         * Holds distances by ILight.
         */
        public HashMap distances = new HashMap();

        private LightSorter() {
        }

        /**
         * Every compared light needs a Float in distances, including two directional lights, since
         * ties fall through to the distance compare; a missing entry throws NullPointerException.
         */
        @Override
        public final int compare(final Object t1, final Object t2) {
            final ILight light1 = (ILight) t1;
            final ILight light2 = (ILight) t2;

            int result = Boolean.compare(light2.getLightType() == LightType.Directional,
                    light1.getLightType() == LightType.Directional);
            if (result == 0) {
                result = ((Float) distances.get(light2)).compareTo((Float) distances.get(light1));
            }
            return result;
        }
    }
    /**
     * Used to recycle RenderEntries.
     */
    final StackGarbager garbager = new StackGarbager(null);
    /**
     * Active lights from every visited object, added in visit order; clear() empties it.
     */
    public final Lights lights = new Lights();
    /**
     * Default sorter, sorts lights first directional then by the values held in distances, largest first.
     */
    public final LightSorter lightSorter = new LightSorter();
    /**
     * Visible render entries, initial capacity 128.
     */
    public final Array entries = new Array(128);
    /**
     * Collects render entries.
     */
    public final SceneVisitor visitor = new SceneVisitor();
    public final Visibility visibility = new Visibility();
    public boolean enabled;
    public RenderOptions renderOptions;
    /**
     * Render options used while picking.
     */
    final RenderOptions pickingOptions;
    public View view;

    public RenderScene() {
        visibility.setFrustumCullingMaxDepth(0);
        // A light without a volume (one that reaches everywhere) is inside the frustum.
        visibility.setUndefinedVolumeInsideFrustum(true);
        enabled = true;

        renderOptions = new RenderOptions();

        // When GL picking feature is enabled.
        pickingOptions = new RenderOptions();
        // Only the picking flag is fixed here; the other picking settings are copied from
        // renderOptions on each picking draw.
        pickingOptions.setPicking(true);
    }

    /**
     * Removes all render entries and lights from this scene.
     */
    public final void clear() {
        // Entries are taken out of the list before going back to the pool, so no pooled entry
        // stays in the list.
        while (!entries.isEmpty()) {
            final RenderEntry entry = (RenderEntry) entries.removeLast();
            removeEntry(entry);
        }
        lights.removeAll();
    }

    /**
     * The caller must already have removed the entry from entries. Its matrices are not cleared;
     * the next alloc overwrites them.
     */
    final void removeEntry(final RenderEntry entry) {
        entry.renderable = null;
        entry.lights.removeAll();
        garbager.free(entry);
    }

    public final class SceneVisitor implements IVisitor {

        private SceneVisitor() {
        }

        private RenderScene owner = RenderScene.this;
        private final Array tempComponents = new Array(); // For collecting components.

        /**
         * A hidden node returns false. A node that is not ready returns true but adds neither an
         * entry nor lights.
         */
        @Override
        public final boolean visit(final Object input) {
            final GameObject object = (GameObject) input;

            final boolean visible = object.isNodeVisible();
            if (!visible) return false;

            if (!object.isReady()) return true;

            final RenderableComponent renderableComponent = object.renderable;
            if (renderableComponent != null) {
                final ICullableNode renderable = renderableComponent.getRenderable();
                if (renderable.isVisible()) {
                    // The pool may be empty, in which case a fresh entry is built.
                    RenderScene.RenderEntry e = (RenderScene.RenderEntry) owner.garbager.alloc();
                    if (e == null) {
                        e = new RenderScene.RenderEntry();
                    }

                    final Mat4x4 worldMatrix = object.getWorldMatrix(e.worldTemp);
                    final Mat4x4 renderMatrix = renderable.getMatrix(e.matrixTemp);

                    e.renderable = renderable;
                    e.worldMatrix = worldMatrix;
                    e.renderMatrix = renderMatrix;

                    // Without a world matrix, renderMatrix stays the renderable's own matrix.
                    // Otherwise the product is written into matrixTemp.
                    if (e.worldMatrix != null)
                        e.renderMatrix = e.matrixTemp.multiply(e.worldMatrix, e.matrixTemp);

                    // Culling tests the component, not the entry; a culled entry goes straight
                    // back to the pool.
                    CullTest test = owner.visibility.cull(renderableComponent);
                    if (test == CullTest.Visible) {
                        owner.entries.add(e);
                    } else {
                        owner.removeEntry(e);
                    }
                }
            }

            // tempComponents is shared by every call and must be cleared after each use, so visit
            // must not be re-entered.
            object.getComponents(ILightComponent.class, tempComponents);
            addLights(tempComponents);
            tempComponents.clear();

            object.getComponentsFromInterface(ILightContainer.class, tempComponents);
            for (int i = 0; i < tempComponents.size(); i++) {
                final ILightContainer comp = (ILightContainer) tempComponents.get(i);
                addLights(comp.getLights());
            }
            tempComponents.clear();


            return visible;
        }

        private void addLights(final Iterable lightComponents) {
            final Iterator it = lightComponents.iterator();
            while (it.hasNext()) {
                final ILight l = (ILight) it.next();
                if (!l.isVisible())
                    continue; // Being visible doesn't necessarily mean the light is active.
                // owner.view must be set before visiting, since each light is brought into that
                // view before it is culled.
                l.updateToView(owner.view);
                owner.visibility.cull(l);
                if (l.isLightActive()) {
                    owner.lights.addLight(l);
                }
            }
        }
    }
}
