package com.ixledex.physics;

/**
 * Called around each fixed simulation step of {@link PhysicWorld#update(long)}.
 */
public interface IStepListener {
    void onPreStep(long delta);

    void onPostStep();
}
