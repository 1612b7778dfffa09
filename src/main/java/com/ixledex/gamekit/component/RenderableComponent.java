package com.ixledex.gamekit.component;

import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;

/**
 * Puts something drawable in the screen's render queue. It is culled as its renderable placed by
 * the game object's world matrix.
 */
public abstract class RenderableComponent extends Component implements ICullable {
	private final Mat4x4 worldTemp = new Mat4x4();
	
	public abstract ICullableNode getRenderable();
	
	@Override
	public IVolume getVolume(int volumeOptions) {
		return OrientedVolume.of(getRenderable().getVolume(volumeOptions), getGameObject().getWorldMatrix(worldTemp));
	}
	
	@Override
	public boolean isVisible() {
		return getRenderable().isVisible();
	}
	
	@Override
	public void setCulled(boolean culled) {
		getRenderable().setCulled(culled);
	}
}
