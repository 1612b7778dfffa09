package com.ixledex.physics;

/**
 * User code that the world runs at the start of each simulation step.
 */
public interface IAction {
    /**
     * @param deltaTime length of the step in seconds
     */
    void updateAction(float deltaTime);
}
