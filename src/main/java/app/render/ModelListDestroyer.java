/*
 * Destroys every Model in a list through one GL context, passing the two flags given at
 * construction to each model's recursive destroy.
 */
package app.render;

import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.util.Array;

public final class ModelListDestroyer implements IDestroyable
{
  public ModelListDestroyer(Array models, boolean metas, boolean buffers) {
     this.models = models;
     this.releaseTextures = metas;
     this.releaseBuffers = buffers;
  }

  @Override
  public void destroy(IGL gl) {
     // The size is read once, so models added during the loop are not visited. Any element that is
     // not a Model fails the cast.
     int size = this.models.size();

     for (int i = 0; i < size; i++) {
        ((Model)this.models.get(i)).destroyRecursive(gl, this.releaseTextures, this.releaseBuffers);
     }

  }

  private final Array models;
  private final boolean releaseTextures;
  private final boolean releaseBuffers;
}
