/*
 * Once a model instance has loaded, this looks up the animation named by its motion in the loaded
 * model and makes it the current animation of the model's animation context.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

final class MotionAnimationListener implements OnLoadListener {
    private final Motion motion;

    MotionAnimationListener(Motion motion) {
        this.motion = motion;
    }

    @Override
    public final void onLoad(final Object param) {
        final ModelInstance modelInstance = (ModelInstance) param;
        final Model model = modelInstance.getInternalModelIfLoaded();
        final Animation animation = model.getAnimation(motion.animation.name);
        model.getAnimationContext().setAnimation(animation);
    }
}
