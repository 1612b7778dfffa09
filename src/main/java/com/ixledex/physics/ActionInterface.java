/*
 * Wraps a native action object for a physics world, created with this instance as its user data;
 * destroy frees it once and sets the handle to 0, so later calls, including the one from finalize,
 * do nothing.
 */
package com.ixledex.physics;

final class ActionInterface implements INative {
    final PhysicWorld world;
    final IAction action;

    long nativeID;

    public ActionInterface(PhysicWorld world, IAction action) {
        super();

        this.world = world;
        this.action = action;
        this.nativeID = nAlloc(this);
    }

    private static native long nAlloc(ActionInterface userData);

    private static native void nDelete(long actionInterfaceID);

    @Override
    public final void destroy() {
        if (nativeID != 0) {
            nDelete(nativeID);
            nativeID = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();

        destroy();
    }
}
