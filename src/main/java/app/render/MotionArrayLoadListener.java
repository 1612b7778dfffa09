package app.render;

import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoadListener;

/**
 * Listens to when a motion array is loaded, then sets the motion at the given index as the model's animation.
 */
public final class MotionArrayLoadListener implements OnLoadListener {
    private final int index;
    private final ModelComponent component;

    public MotionArrayLoadListener(int index, ModelComponent component) {
        this.index = index;
        this.component = component;
    }

    /**
     * index must lie inside the loaded array. A null motion schedules nothing; otherwise the
     * animation is set once the model instance loads.
     */
    @Override
    public final void onLoad(final Object param) {
        final AsyncMotion[] motions = (AsyncMotion[]) param;
        final Motion motion = (Motion) motions[index].get();
        if (motion != null) {
            component.modelInstance.onLoad(new MotionAnimationListener(motion));
        }
    }
}
