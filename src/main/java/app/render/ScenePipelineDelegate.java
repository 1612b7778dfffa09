/*
 * Draws a game screen's render queue for a pipeline. It exposes the renderables and lights that
 * RenderScene collected. In renderScene it either draws each queued entry under its world matrix,
 * using the entry's lights or a picking colour, or, when physics debug rendering is on, draws
 * collision shapes and contacts instead. The delegate reads the queue and does not add or remove
 * entries.
 */
package app.render;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

/**
 * Handles actual rendering of a GameScreen's scene.
 */
public final class ScenePipelineDelegate implements PipelineComponent.PipelineDelegate {

    private GameScreen gameScreen;

    public ScenePipelineDelegate(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    @Override
    public final Array getSceneBoundable() {
        // A new array is built on each call, holding each entry's renderable in entry order; world
        // matrices and lights are left out.
        final RenderScene scene = GameScreen.renderQueueOf(gameScreen);
        final Array renderables = new Array();
        for (int i = 0; i < scene.entries.size(); i++) {
            renderables.add(((RenderScene.RenderEntry) scene.entries.get(i)).renderable);
        }
        return renderables;
    }

    @Override
    public final Lights getSceneLights() {
        return GameScreen.renderQueueOf(gameScreen).lights;
    }

    @Override
    public final void renderScene(Renderer renderer, String surfaceId) {
        if (!GameScreen.isDebugRenderPhysicOf(gameScreen)) {
            final RenderScene scene = GameScreen.renderQueueOf(gameScreen);

            // In picking mode the separate picking options copy the screen options' shader use,
            // render mode and bounding volume settings for this pass. The surface id is set only
            // in normal mode.
            final boolean usePicking = scene.renderOptions.isPicking();
            final Picker picker = scene.renderOptions.getPickingPicker();
            final RenderOptions ro;
            if (usePicking) {
                scene.pickingOptions.setUseShader(scene.renderOptions.isUseShader());
                scene.pickingOptions.setRenderMode(scene.renderOptions.getRenderMode());
                scene.pickingOptions.setBoundingVolumeOptions(scene.renderOptions.getBoundingVolumeOptions());
                ro = scene.pickingOptions;
            } else {
                ro = scene.renderOptions;
                ro.setSurface(surfaceId);
            }

            final GLc glc = renderer.getCurrentContext().getGL().getGLc();
            final MatrixStack modelview = glc.getModelview();

            for (int i = 0; i < scene.entries.size(); i++) {
                final RenderScene.RenderEntry e = (RenderScene.RenderEntry) scene.entries.get(i);
                final boolean hasWorldMatrix = e.worldMatrix != null;
                // Entries without a world matrix draw under the current modelview unchanged. The
                // push/pop pair keeps one entry's transform from carrying over to the next.
                if (hasWorldMatrix) {
                    modelview.push();
                    modelview.multiply(e.worldMatrix);
                }

                if (usePicking) { // Setup the picking color for the current renderable.
                    // Without a picker, no colour is set, and entries draw with whatever colour is
                    // already current.
                    if (picker != null)
                        glc.setColor(picker.getColorId(e.renderable));
                } else {
                    ro.setLights(e.lights);
                }

                // Only renderables whose exact class is ModelInstance are drawn. Subclasses and
                // other cullables are skipped, although their matrices are still pushed and
                // popped.
                if (e.renderable.getClass() == ModelInstance.class) {
                    final ModelInstance modelInst = ((ModelInstance) e.renderable);
                    renderer.render(modelInst.getModel(), ro);
                }

                if (hasWorldMatrix) {
                    modelview.pop();
                }
            }

            // Reset picking color we changed above:
            if (usePicking && picker != null)
                glc.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            //-----------------------------------------
            // Physics debug rendering
            //-----------------------------------------
            final GameScreen.CollisionDebugVisitor dv = GameScreen.debugVisitorOf(gameScreen);

            // The debug visitor holds the renderer only during the traversal. Its render state is
            // applied before visiting, and afterwards the default state is restored and the
            // reference is cleared.
            dv.renderer = renderer;
            dv.renderer.setRenderState(dv.renderState);
            Trees.visitIgnoreRoot(GameScreen.sceneGraphOf(gameScreen), GameScreen.debugVisitorOf(gameScreen));
            dv.renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
            dv.renderer = null;

            // Contact debug lines are drawn only when the screen has a physics world.
            if (GameScreen.physicOf(gameScreen) != null) {
                PhysicRenderer.drawCollisionContactsDebug(renderer, GameScreen.physicOf(gameScreen));
            }
        }
    }
}
