package com.ixledex.physics;

/**
 * Receives the contacts of the last simulation step.
 */
public interface IContactPointCallback {
    void contact(ContactPoints contactPoints);
}
