/*
 * Registry that answers a pipeline's view and draw requests by id. Callers first register
 * Viewable, GeometryRenderable and GeometryExtRenderable callbacks under string ids in three
 * separate maps. The pipeline's View, Draw and DrawExt commands then call getView, renderGeometry
 * and renderGeometryExt, which look up the id and invoke the callback, or log a message when the
 * id is unknown. destroy releases only those registered renderables that also implement
 * IDestroyable.
 */
package com.ixledex.pipeline;

import com.ixledex.io.log.Log;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

import java.util.HashMap;

/**
 * A renderable that delegates to renderables and viewables registered by id.
 */
public class DelegatePipelineRenderable implements IPipelineRenderable {

  /**
   * Callback for ext geometry; it receives the whole GL api, not a Renderer, and DrawExt calls it
   * after stopping the renderer.
   */
  public interface GeometryExtRenderable {
    void render(IGLApi glApi, SceneView scene);
  }

  public interface GeometryRenderable {
    void render(Renderer renderer, SceneView scene);
  }

  public interface Viewable {
    void view(SceneView scene, Mat4x4 projection, Mat4x4 view);
  }

  /**
   * Each of the three maps is keyed by string id and holds only one kind of callback, so the same
   * id can be used in all three maps at once.
   */
  private final HashMap geometryExtRenderables;

  private final HashMap geometryRenderables;

  private final HashMap viewables;

  public DelegatePipelineRenderable() {
    super();
    viewables = new HashMap();
    geometryRenderables = new HashMap();
    geometryExtRenderables = new HashMap();
  }

  /**
   * Registers a {@link GeometryExtRenderable} under the given id.
   */
  public void addRenderable(final String id, final GeometryExtRenderable renderable) {
    // Registering again under an id already in use replaces the earlier renderable.
    geometryExtRenderables.put(id, renderable);
  }

  /**
   * Registers a {@link GeometryRenderable} under the given id.
   */
  public void addRenderable(final String id, final GeometryRenderable renderable) {
    // Which overload runs depends on the static type of the argument, so the interface type
    // decides the map.
    geometryRenderables.put(id, renderable);
  }

  /**
   * Registers a {@link Viewable} under the given id.
   */
  public void addViewable(final String id, final Viewable viewable) {
    viewables.put(id, viewable);
  }

  @Override
  public void destroy(final IGL gl) {
    // Only registered renderables that implement IDestroyable are destroyed; viewables are not
    // visited here.
    for (final Object object : this.geometryRenderables.values()) {
      if (object instanceof IDestroyable) {
        ((IDestroyable) object).destroy(gl);
      }
    }
    for (final Object object : this.geometryExtRenderables.values()) {
      if (object instanceof IDestroyable) {
        ((IDestroyable) object).destroy(gl);
      }
    }
  }

  public GeometryExtRenderable getGeometryExtRenderable(final String id) {
    return (GeometryExtRenderable) geometryExtRenderables.get(id);
  }

  public GeometryRenderable getGeometryRenderable(final String id) {
    return (GeometryRenderable) geometryRenderables.get(id);
  }

  @Override
  public void getView(final GLc gl, final SceneView scene, final String id) {
    // An unknown id is logged and the matrix stacks are left as they were, so rendering goes on
    // with the previous view.
    final Viewable viewable = (Viewable) viewables.get(id);
    if (viewable == null) {
      Log.println(new StringBuilder("Viewable not found: ").append(id).toString());
    } else {
      final MatrixStack projection = gl.getProjection();
      final MatrixStack modelview = gl.getModelview();

      // The viewable receives the matrices currently at the top of the projection and modelview
      // stacks.
      viewable.view(scene, projection.peek(), modelview.peek());
    }
  }

  public Viewable getViewable(final String id) {
    return (Viewable) viewables.get(id);
  }

  @Override
  public void renderGeometry(final Renderer renderer, final SceneView scene, final String id) {
    // A missing geometry only logs a message and draws nothing; no exception reaches the calling
    // command.
    final GeometryRenderable geometryRenderable = (GeometryRenderable) geometryRenderables.get(id);
    if (geometryRenderable == null) {
      Log.println(new StringBuilder("Geometry not found: ").append(id).toString());
    } else {
      geometryRenderable.render(renderer, scene);
    }
  }

  @Override
  public void renderGeometryExt(final IGLApi engine, final SceneView scene, final String id) {
    final GeometryExtRenderable geometryExtRenderable;

    geometryExtRenderable = (GeometryExtRenderable) geometryExtRenderables.get(id);
    if (geometryExtRenderable == null) {
      Log.println(new StringBuilder("Geometry ext not found: ").append(id).toString());
    } else {
      geometryExtRenderable.render(engine, scene);
    }
  }
}
