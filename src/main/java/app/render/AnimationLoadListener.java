/*
 * When a model instance finishes loading, this listener applies the component's animation graph,
 * if there is one, to the loaded model's animation context. If the component lists motions, it
 * then starts loading each one. Each motion gets a MotionLoadListener that holds this listener and
 * the model, so the motion is applied to that model and progress is reported once the motion
 * arrives.
 */
package app.render;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoadListener;

public final class AnimationLoadListener implements OnLoadListener {
    final AnimationComponent component;

    public AnimationLoadListener(AnimationComponent component) {
        this.component = component;
    }

    /**
     * Called when an animation model was loaded.
     */
    @Override
    public final void onLoad(final Object param) {
        final ModelInstance modelInstance = (ModelInstance) param;
        final Model model = modelInstance.getInternalModelIfLoaded();


        if (component.animGraph != null) {
            model.getAnimationContext().setAnimGraph(component.animGraph);
        }

        //--------------------------------
        // Handle motion fetching
        //--------------------------------
        if (component.motions != null) {
            if (model.skeleton != null) {
                // The skeleton is duplicated before any motion is requested, so motions applied
                // later write into a copy owned by this model rather than into the object the
                // model referenced before.
                model.skeleton = model.skeleton.duplicate();
            }
            // Launch the loads; each motion is applied to the model once it has loaded.
            for (AsyncMotion asyncMotion : component.motions) {
                asyncMotion.get();
                asyncMotion.onLoad(new MotionLoadListener(AnimationLoadListener.this, model));
            }
        }
    }
}
