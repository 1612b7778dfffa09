package com.ixledex.physics;

/**
 * A wrapper of a native physics object that frees it on destroy.
 */
public interface INative {
    void destroy();
}
