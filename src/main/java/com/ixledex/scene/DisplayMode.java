package com.ixledex.scene;

/**
 * A display mode requested from an application. The Android target always fills its surface and
 * ignores it.
 */
public final class DisplayMode
{
}
