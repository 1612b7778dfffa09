/*
 * When run, this adds its spring constraint to the physics world of the screen that owns the
 * component. The lookup happens at run time, so the component must already have an owner with a
 * screen.
 */
package app.render;

import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

public final class ConstraintAdder implements Runnable {
    private Dof6ConstraintComponent component;
    private final Dof6SpringConstraint constraint;

    public ConstraintAdder(Dof6ConstraintComponent component, Dof6SpringConstraint constraint) {
        this.component = component;
        this.constraint = constraint;
    }

    @Override
    public final void run() {
        Dof6ConstraintComponent.ownerOf(component).getGameScreen().getPhysic().addConstraint(constraint);
    }
}
