/*
 * Applies a loaded motion to the model captured at construction. If the parent's animation
 * component has a progress listener, it then reports load progress over the component's whole
 * motions array. AnimationLoadListener creates one of these per motion.
 */
package app.render;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

final class MotionLoadListener implements OnLoadListener {
    private final Model model;
    private AnimationLoadListener parent;

    MotionLoadListener(AnimationLoadListener parent, Model model) {
        this.parent = parent;
        this.model = model;
    }

    @Override
    public final void onLoad(final Object param) {
        final Motion motion = (Motion) param;
        motion.load(model);
        if (AnimationComponent.progressListenerOf(parent.component) != null) {
            // Only fire event if someone is listening.
            AnimationComponent.progressListenerOf(parent.component).fireProgressLoad(parent.component.motions);
        }
    }
}
