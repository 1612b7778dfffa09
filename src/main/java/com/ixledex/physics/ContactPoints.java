package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * The contacts of one simulation step: a point and the impulse that separated the bodies there.
 * The getters fill and return the same two vectors on every call.
 */
public final class ContactPoints {
    private final float[] contacts;
    private final Vec3 point = new Vec3();
    private final Vec3 impulse = new Vec3();

    ContactPoints(float[] contacts) {
        // Six floats a contact: point xyz, then impulse xyz.
        this.contacts = contacts;
    }

    public final int getNumContacts() {
        return contacts.length / 6;
    }

    public final Vec3 getContactPoint(int index) {
        PhysicWorld.assertIndex(index, getNumContacts());
        return point.set(contacts[index * 6], contacts[index * 6 + 1], contacts[index * 6 + 2]);
    }

    public final Vec3 getContactImpulse(int index) {
        PhysicWorld.assertIndex(index, getNumContacts());
        return impulse.set(contacts[index * 6 + 3], contacts[index * 6 + 4], contacts[index * 6 + 5]);
    }
}
