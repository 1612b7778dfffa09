package com.ixledex.gamekit.component;

import com.ixledex.camera.View;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.Light;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.visibility.IVolume;

/**
 * A light of the scene, as its game object's component: the screen gathers it each frame while the
 * object is visible and ready.
 */
public class LightComponent extends Component implements ILightComponent {
	/**
	 * The light's position or direction and colours, in world space.
	 */
	public final Light light = new Light();
	
	@Override
	public LightType getLightType() {
		return light.getLightType();
	}
	
	@Override
	public boolean getProperty(ILightPropertyReceiver receiver, LightProperty property) {
		return light.getProperty(receiver, property);
	}
	
	@Override
	public IVolume getVolume(int volumeOptions) {
		return light.getVolume(volumeOptions);
	}
	
	@Override
	public boolean isCulled() {
		return light.isCulled();
	}
	
	@Override
	public boolean isLightActive() {
		return light.isLightActive();
	}
	
	@Override
	public boolean isVisible() {
		return light.isVisible();
	}
	
	@Override
	public void setCulled(boolean culled) {
		light.setCulled(culled);
	}
	
	@Override
	public void updateToView(View view) {
		light.updateToView(view);
	}
}
