package com.ixledex.gamekit.component;

import app.render.ConstraintAdder;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

/**
 * Adds a six-degrees-of-freedom spring constraint to the screen's physics world, once the loading
 * step that inits it has finished.
 */
public class Dof6ConstraintComponent extends Component {
	private final Dof6SpringConstraint constraint;
	
	public Dof6ConstraintComponent(Dof6SpringConstraint constraint) {
		this.constraint = constraint;
	}
	
	public static GameObject ownerOf(Dof6ConstraintComponent component) {
		return component.getGameObject();
	}
	
	@Override
	public void init(GameScreen screen) {
		screen.delay(new ConstraintAdder(this, constraint));
	}
}
