/*
 * Wraps a texture load as an asset keyed by the texture's name. When processed, the nested task
 * reads the texture through the manager and returns it, or null if the read reports failure.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

public final class AsyncTexture extends AsyncAsset {
	
	public AsyncTexture(AssetManager manager, Texture texture, TextureParam param) {
		super(texture.name, new TextureLoadTask(manager, texture, param));
	}

	@Override
	public final void notifyLoad(Object result) { }
	
	@Override
	public final String toString() {
		return "async-texture:" + getID();
	}

	static final class TextureLoadTask extends Task {
		private final AssetManager manager;
		private final Texture texture;
		private final TextureParam param;

		TextureLoadTask(AssetManager manager, Texture texture, TextureParam param) {
			this.manager = manager;
			this.texture = texture;
			this.param = param;
			// Every texture load task gets the same fixed priority of -1.
			setPriority(-1);
		}

		private Texture loadTexture() {
			// The parser context is set only for the read and reset to null in finally, even when
			// read throws.
			ParserUtils.setContext(manager.context);
			try {
				// On success the same Texture object that was passed in is returned, not a new
				// one.
				return manager.textures.read(manager.getTextureFinder(), texture, param) ? texture : null;
			} finally {
				ParserUtils.setContext(null);
			}
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			TextureLoadTask other = (TextureLoadTask)obj;
			// Two tasks for textures with the same name are equal regardless of manager or param.
			return texture.name.equals(other.texture.name);
		}

		@Override
		public final int hashCode() {
			return texture.name.hashCode();
		}

		@Override
		public final Object process() {
			return loadTexture();
		}
	}
}
