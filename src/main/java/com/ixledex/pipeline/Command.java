package com.ixledex.pipeline;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;

import app.render.RenderContext;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

/**
 * A single render command of a {@link Pipeline}, holding its {@link Type} and parameters.
 */
public final class Command {

  /**
   * Parameter keys of a command.
   */
  public enum Param {
    Framebuffer, Targets, Geometry, PostProcessShader, Attachment, Sampler, View, Plugin;
  }

  /**
   * Render command type.
   */
  public enum Type {

    /**
     * Bind a {@link Framebuffer} by id, or the default one for null. Parameters:
     * {@link Param#Framebuffer}
     */
    Framebuffer,

    /**
     * Clear the selected {@link Attachment}s (depth and color 0) of the currently bound
     * {@link Framebuffer}.<br>
     * Parameters: {@link Param#Targets}
     */
    Clear,

    /**
     * Bind a {@link RenderTarget} of the {@link Framebuffer} given by id to a sampler. Parameters:
     * {@link Param#Framebuffer}, {@link Param#Attachment}, {@link Param#Sampler}
     */
    BindTarget,

    /**
     * Unbind sampler. Parameters: {@link Param#Sampler}. If no sampler is specified, all samplers
     * get unbound.
     */
    UnbindTarget,

    /**
     * Set up the projection and modelview matrices through a viewable by id. Parameters:
     * {@link Param#View}
     */
    View,

    /**
     * Draw a screen quad with identity matrices, optionally with a post process shader.
     * Parameters: {@link Param#PostProcessShader}
     */
    DrawScreenQuad,

    /**
     * Draw a geometry by id. Parameters: {@link Param#Geometry}
     */
    Draw,

    /**
     * Draw a geometry by id through the GL api, after stopping the renderer.<br>
     * Parameters: {@link Param#Geometry}
     */
    DrawExt,

    /**
     * Call a {@link ICommandPlugin}. Parameters: {@link Param#Plugin}
     */
    Plugin;
  }

  /**
   * Maps each {@link Type} ordinal to its case in {@link #execute(RenderContext)}, built lazily.
   */
  private static int[] typeOrdinalCache;

  /**
   * Shared command for the default {@link Framebuffer} (id null).
   */
  private static final Command defaultFramebuffer = framebuffer(null);

  /**
   * Creates a {@link Type#BindTarget} command.
   */
  public static Command bindTarget(final String framebufferId, final Attachment bindImage,
      final String samplerId) {
    final Command command = new Command(Type.BindTarget);
    command.params.put(Param.Framebuffer, framebufferId);
    command.params.put(Param.Attachment, bindImage);
    command.params.put(Param.Sampler, samplerId);

    return command;
  }

  /**
   * Creates a {@link Type#Clear} command.
   */
  public static Command clear(final Attachment... clearTargets) {
    final Command command = new Command(Type.Clear);
    command.params.put(Param.Targets, clearTargets);

    return command;
  }

  /**
   * Creates a {@link Type#Draw} command.
   */
  public static Command draw(final String geometryId) {
    final Command command = new Command(Type.Draw);
    command.params.put(Param.Geometry, geometryId);

    return command;
  }

  /**
   * Creates a {@link Type#DrawExt} command.
   */
  public static Command drawExt(final String geometryId) {
    final Command command = new Command(Type.DrawExt);
    command.params.put(Param.Geometry, geometryId);

    return command;
  }

  /**
   * Creates a {@link Type#DrawScreenQuad} command.
   * 
   * @param postProcessShaderId optional
   */
  public static Command drawScreenQuad(final String postProcessShaderId) {
    final Command command = new Command(Type.DrawScreenQuad);
    if (postProcessShaderId != null) {
      command.params.put(Param.PostProcessShader, postProcessShaderId);
    }

    return command;
  }

  /**
   * Creates a {@link Type#Framebuffer} command.<br>
   * Important: Passing null will set the default framebuffer.
   */
  public static Command framebuffer(final String framebufferId) {
    final Command command;
    // While the class initializer runs, defaultFramebuffer is still null, so that first call
    // builds a fresh command. After that, every framebuffer(null) returns the one shared instance.
    if (framebufferId == null && defaultFramebuffer != null) {
      command = defaultFramebuffer;

    } else {
      command = new Command(Type.Framebuffer);
      command.params.put(Param.Framebuffer, framebufferId);
    }

    return command;
  }

  /**
   * Creates a command of the given type with all given parameters.
   */
  public static Command internal(final Type type, final HashMap params) {
    // Keys must be Param values, because EnumMap rejects other key types. Values must match the
    // casts in execute, for example a String for Framebuffer and an Attachment[] for Targets.
    final Command command = new Command(type);
    command.params.putAll(params);
    return command;
  }

  /**
   * Creates a {@link Type#Plugin} command.
   */
  public static Command plugin(final ICommandPlugin plugin) {
    final Command command = new Command(Type.Plugin);
    command.params.put(Param.Plugin, plugin);

    return command;
  }

  /**
   * Creates a {@link Type#UnbindTarget} command.
   * 
   * @param samplerId optional
   */
  public static Command unbindTarget(final String samplerId) {
    final Command command = new Command(Type.UnbindTarget);
    if (samplerId != null) {
      command.params.put(Param.Sampler, samplerId);
    }

    return command;
  }

  /**
   * Creates a {@link Type#View} command.
   */
  public static Command view(final String viewableId) {
    final Command command = new Command(Type.View);
    command.params.put(Param.View, viewableId);

    return command;
  }

  /**
   * Resets the context and throws an {@link IllegalStateException} with the given message.
   */
  private static void fail(final RenderContext context, final String message) {
    // The context is reset before throwing, so a failed command does not leave a framebuffer or
    // samplers half applied.
    context.reset();
    throw new IllegalStateException(message);
  }

  /**
   * Maps each Type to its case number in execute, from 1 to 9. A Type left out here stays 0, which
   * matches no case, so its command does nothing. The cache is not synchronized, but concurrent
   * first calls build identical arrays.
   */
  private static int[] typeOrdinals() {
    int[] cached = typeOrdinalCache;
    if (cached == null) {
      int i;
      cached = new int[Type.values().length];
      try {
        i = 3;
        cached[Type.BindTarget.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 2;
        cached[Type.Clear.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 7;
        cached[Type.Draw.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 8;
        cached[Type.DrawExt.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 6;
        cached[Type.DrawScreenQuad.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 1;
        cached[Type.Framebuffer.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 9;
        cached[Type.Plugin.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 4;
        cached[Type.UnbindTarget.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      try {
        i = 5;
        cached[Type.View.ordinal()] = i;
      } catch (final NoSuchFieldError e) {
      }
      typeOrdinalCache = cached;
    }
    return cached;
  }

  private final EnumMap params;

  private final Type type;

  private Command(final Type type) {
    super();

    this.type = type;

    this.params = new EnumMap(Param.class);
  }

  /**
   * Executes this command.
   */
  public final void execute(final RenderContext context) {
    // On an inactive context, every command is skipped without touching GL state.
    if (!context.active) {
      return;
    }
    final Pipeline pipeline = context.pipeline;
    final IGLApi api = context.glApi;
    final SceneView scene = context.sceneView;
    final IPipelineRenderable renderable = context.renderable;
    final IGL gl = api.getGL();

    switch (typeOrdinals()[this.type.ordinal()]) {
      case 1: {
        final String framebufferId = (String) this.params.get(Param.Framebuffer);
        // A null id selects the default framebuffer without any pipeline lookup.
        if (framebufferId == null) {
          context.setFramebuffer(null);
        } else {
          final Framebuffer framebuffer = pipeline.getFramebuffer(framebufferId);
          // An unknown framebuffer, or one that is not valid for this GL, aborts through fail.
          if (framebuffer == null || !framebuffer.isValid(gl)) {
            fail(context, new StringBuilder("Framebuffer '").append(framebufferId)
                .append("' missing or not initialized").toString());
          } else {
            context.setFramebuffer(framebuffer);
          }
        }
        return;
      }
      case 2: {
        int mask = 0;
        // Only Depth and Color0 add bits, and other attachments are ignored. For example, {Depth,
        // Color0} gives 0x4100.
        for (final Attachment attachment : (Attachment[]) this.params.get(Param.Targets)) {
          if (attachment == Attachment.Depth) {
            mask |= 0x100; // GL_DEPTH_BUFFER_BIT
          } else if (attachment == Attachment.Color0) {
            mask |= 0x4000; // GL_COLOR_BUFFER_BIT
          }

        }
        // When no listed target contributes a bit, glClear is skipped entirely.
        if (mask != 0) {
          gl.glClear(mask);
        }
        return;
      }
      case 3: {
        final String framebufferId = (String) this.params.get(Param.Framebuffer);
        final Attachment bindImage = (Attachment) this.params.get(Param.Attachment);
        final String samplerId = (String) this.params.get(Param.Sampler);
        final Framebuffer framebuffer = pipeline.getFramebuffer(framebufferId);
        // An unknown framebuffer id is skipped silently here, unlike the Framebuffer command,
        // which fails.
        if (framebuffer != null) {
          final RenderTarget renderTarget = framebuffer.getRenderTarget(bindImage);
          if (renderTarget.isTexture()) {
            context.samplers.bindSampler(samplerId, renderTarget.getTexture());
          } else {
            fail(context, "Render target must be a texture");
          }
        }
        return;
      }
      case 4: {
        final String samplerId = (String) this.params.get(Param.Sampler);
        final SamplerState samplers = context.samplers;
        // A command without a sampler id unbinds every sampler of the context.
        if (samplerId != null) {
          samplers.unbindSampler(samplerId);
        } else {
          samplers.unbindSamplers();
        }
        return;
      }
      case 5: {
        final String viewableId = (String) this.params.get(Param.View);
        renderable.getView(gl.getGLc(), scene, viewableId);
        return;
      }
      case 6: {
        final GLc gl20 = gl.getGLc();
        final String postProcessShaderId = (String) this.params.get(Param.PostProcessShader);
        final Shader shader =
            postProcessShaderId != null ? pipeline.getShader(postProcessShaderId) : null;

        final MatrixStack projection = gl20.getProjection();
        final MatrixStack modelview = gl20.getModelview();

        // Both stacks are pushed with identity so the quad covers the screen. The pops below
        // restore the caller's matrices.
        projection.push().setIdentity();
        modelview.push().setIdentity();

        final Renderer renderer = context.getRenderer2();
        final SamplerState rendererSamplers = renderer.getSamplerState();
        final SamplerState contextSamplers = context.samplers;
        // The context's samplers are lent to the renderer only for this draw and unbound
        // afterwards.
        rendererSamplers.bindSamplers(contextSamplers);
        // Depth is neither tested nor written, so the quad ignores and keeps the depth buffer. The
        // default state is restored after rendering.
        renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);

        if (shader != null) {
          renderer.render(context.batch, null, shader, 1);
        } else {
          renderer.render(context.batch, null, true, false, null, 1);
        }

        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        rendererSamplers.unbindSamplers(contextSamplers);

        projection.pop();
        modelview.pop();
        return;
      }
      case 7: {
        final String geometryId = (String) this.params.get(Param.Geometry);

        final Renderer renderer = context.getRenderer2();
        final SamplerState rendererSamplers = renderer.getSamplerState();
        final SamplerState contextSamplers = context.samplers;
        // Same sampler lending as the screen quad, around the geometry draw.
        rendererSamplers.bindSamplers(contextSamplers);
        renderable.renderGeometry(renderer, scene, geometryId);
        rendererSamplers.unbindSamplers(contextSamplers);
        return;
      }
      case 8: {
        final String geometryId = (String) this.params.get(Param.Geometry);
        // The renderer is stopped first because this geometry draws through the raw GL api instead
        // of the renderer.
        context.stopRenderer();
        renderable.renderGeometryExt(api, scene, geometryId);
        return;
      }
      case 9: {
        // plugin(...) stores the plugin itself, other commands may store its id
        final Object pluginParam = this.params.get(Param.Plugin);
        final ICommandPlugin commandPlugin = pluginParam instanceof ICommandPlugin
            ? (ICommandPlugin) pluginParam
            : pipeline.getCommandPlugin((String) pluginParam);
        // An id that does not resolve to a plugin aborts through fail.
        if (commandPlugin == null) {
          fail(context, "Plugin missing: " + pluginParam);
        } else {
          commandPlugin.execute(pipeline.getPluginApi());
        }
        return;
      }
    }
  }

  /**
   * Directly return wrapped entrySet of {@link EnumMap}.
   */
  public final Set getParams() {
    // Changing an entry's value changes this command. For framebuffer(null), that means changing
    // the shared default command.
    return this.params.entrySet();
  }

  /**
   * Returns the assigned type.
   */
  public final Type getType() {
    return this.type;
  }
}
