package com.ixledex.gamekit.component;

import com.ixledex.light.ILight;

/**
 * A component that is a light of the scene.
 */
public interface ILightComponent extends IComponent, ILight {
}
