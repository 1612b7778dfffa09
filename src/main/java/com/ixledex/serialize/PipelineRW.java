/*
 * Writes a Pipeline as nested tags (framebuffer with its renderTarget children, postProcessShader,
 * stage with its command children) and rebuilds a Pipeline from the same tags through parse
 * callbacks. Reading is event-driven: parseTag runs on each opening tag and parseTagEnd on each
 * close. The fields pipeline, framebuffer, stage, currentType and paramValues hold the current
 * parent, so a child tag attaches to the most recent parent tag, and pipeline must come before
 * everything else. renderTarget and param tags push onto the shared serializer context, and their
 * end tags pop it. After parsing, get() returns the result.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.opengl.GLEnums;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PostProcessShader;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.api.Serializer;

import app.render.ModelLibraryTagHandler;
import app.render.SerializableConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Read and write a {@link com.ixledex.pipeline.Pipeline}.
 *
 */
public class PipelineRW implements ITagParser {

  /**
   * The writer is closed in finally, so the stream is released even if writing fails; a fresh
   * PipelineRW writes the body inside the already-open pipeline tag.
   */
  public static final void writePipeline(OutputStream stream, boolean xml, Pipeline pipeline) throws IOException {
    final ITagWriter writer = ModelLibraryTagHandler.createWriter(stream, xml);
    try {
      writer.writeTag(PipelineTag.pipeline);
      new PipelineRW().write(writer, pipeline);
      writer.endTag();
    } finally {
      writer.close();
    }
  }
  // currentX is set when the X is encountered in the XML stream
  private Command.Type currentType;
  /**
   * Name and parsed value of the param tag being read; parseTagEnd stores them into paramValues
   * when that tag closes.
   */
  private Command.Param currentParam;
  private Object paramValue;

  /**
   * Params of the command being read, keyed by Command.Param; cleared when each command tag opens
   * and handed to Command.internal when it closes.
   */
  private final HashMap paramValues = new HashMap();
  private final Serializer serializer = new Serializer();
  /**
   * Stack shared by all tags of one parse; every push in parseTag must be matched by a pop in
   * parseTagEnd.
   */
  private final Serializer.Context serializerContext = serializer.createContext();
  /**
   * Set only by the pipeline tag; the framebuffer, postProcessShader and stage cases dereference
   * it.
   */
  private Pipeline pipeline;
  private PipelineIO pipelineIO;
  /**
   * Latest framebuffer and stage read; renderTarget tags attach to the framebuffer, command tags
   * to the stage.
   */
  private Framebuffer framebuffer;
  private Stage stage;

  public PipelineRW() {
    // The converter is registered before any parse or write uses this serializer.
    serializer.registerSerializable(new SerializableConverter());
  }

  /**
   * Gives the class the serializer parses a param value as: Attachment is one enum value, Targets
   * an array of them, and the rest are strings. Any other Param throws RuntimeException, which
   * stops both parsing and writing.
   */
  private static Class paramClass(Command.Param param) {
    Class<?> clz;
    switch (param) {
      case Attachment:
        clz = GLEnums.Attachment.class;
        break;
      case Framebuffer:
      case Geometry:
      case Sampler:
      case PostProcessShader:
      case View:
      case Plugin:
        clz = String.class;
        break;
      case Targets:
        clz = GLEnums.Attachment[].class;
        break;
      default:
        throw new RuntimeException();
    }
    return clz;
  }

  public enum PipelineAttrib {
    storage,
    format,
    internalFormat,
    data,
    samples;
  }

  enum PipelineTag {

    pipeline,
    framebuffer,
    renderTarget,
    postProcessShader,
    stage,
    command,
    param,
    field;

    /**
     * valueOf throws on an unknown name, so this returns null instead; for example "foo" gives
     * null.
     */
    public static PipelineTag findTag(String name) {
      PipelineTag ret = null;
      try {
        ret = PipelineTag.valueOf(name);
      } catch (Throwable t) {
      }
      return ret;
    }
  }

  public PipelineIO get() {
    return pipelineIO;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class[] getAttributeClasses() {
    return new Class[]{PipelineAttrib.class, Serializer.Attrib.class, Command.Param.class};
  }

  @Override
  public PipelineTag getTag(String name) {
    return PipelineTag.findTag(name);
  }

  @Override
  public void parseEnd() {
  }

  public void parseTag(PipelineTag tag, TagAttributes attributes) {
    switch (tag) {
      case pipeline: {
        final String name = attributes.getAttribValue(Serializer.Attrib.name);
        // The PipelineIO wraps the new pipeline and is what get() returns.
        pipeline = new Pipeline(name);
        pipelineIO = new PipelineIO(pipeline);
        break;
      }
      case framebuffer: {
        final String id = attributes.getAttribValue(Serializer.Attrib.id);
        framebuffer = new Framebuffer();
        pipeline.addFramebuffer(id, framebuffer);
        break;
      }
      case renderTarget: {
        // The id holds the attachment's enum name, as write() emits it with name(); valueOf throws
        // on anything else.
        final GLEnums.Attachment attach = GLEnums.Attachment.valueOf(attributes.getAttribValue(Serializer.Attrib.id));
        RenderTarget target;
        try {
          // Checked exceptions are wrapped in RuntimeException, since parseTag declares none;
          // runtime ones are rethrown unchanged.
          target = (RenderTarget) serializer.parseField(serializerContext, null, null, RenderTarget.class.getName(), null, attributes);
          framebuffer.addRenderTarget(target, attach);
        } catch (Throwable t) {
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          } else {
            throw new RuntimeException(t);
          }
        }
        // The target stays on top of the context until the renderTarget end tag pops it, so nested
        // tags parsed through the context see it.
        serializerContext.pushObject(target);
        break;
      }
      case postProcessShader: {
        final String id = attributes.getAttribValue(Serializer.Attrib.id);
        final String shaderCode = attributes.getAttribValue(Serializer.Attrib.value);
        pipeline.addPostProcessShader(id, shaderCode);
        break;
      }
      case stage: {
        final String name = attributes.getAttribValue(Serializer.Attrib.id);
        stage = new Stage(name);
        pipeline.addStage(stage);
        break;
      }
      case command: {
        final String name = attributes.getAttribValue(Serializer.Attrib.type);
        currentType = Command.Type.valueOf(name);
        // State left from the previous command is reset here.
        paramValues.clear();
        currentParam = null;
        // Every attribute is copied, but only keys naming a Command.Param are kept; for others,
        // such as type, valueOf throws and par stays null.
        final HashMap<String, String> params = new HashMap<String, String>();
        attributes.getAttributes(params);
        for (Map.Entry<String, String> param : params.entrySet()) {
          Command.Param par = null;
          try {
            par = Command.Param.valueOf(param.getKey());
          } catch (Exception e) {
          }
          if (par != null) {
            try {
              final Object val = serializer.parseField(serializerContext, paramClass(par), null, param.getValue(), attributes);
              // This push and pop leave the context depth unchanged.
              serializerContext.pushObject(null);
              serializerContext.pop();
              paramValues.put(par, val);
            } catch (Throwable t) {
              if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
              } else {
                throw new RuntimeException(t);
              }
            }
          }
        }
        break;
      }
      case param: {
        final String paramName = attributes.getAttribValue(Serializer.Attrib.name);
        // An unknown name throws here; the type attribute gives the serializer an explicit type
        // beside paramClass.
        currentParam = Command.Param.valueOf(paramName);
        final String paramVal = attributes.getAttribValue(Serializer.Attrib.value);
        final String paramType = attributes.getAttribValue(Serializer.Attrib.type);
        try {
          paramValue = serializer.parseField(serializerContext, paramClass(currentParam), paramType, paramVal, attributes);
        } catch (Throwable t) {
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          } else {
            throw new RuntimeException(t);
          }
        }
        // Popped when the param tag closes, through the fall-through below.
        serializerContext.pushObject(paramValue);
        break;
      }
      case field: {
        serializer.parseField(serializerContext, attributes);
        break;
      }
    }
  }

  @Override
  public void parseTag(Enum tag, TagAttributes attributes) {
    parseTag((PipelineTag) tag, attributes);
  }

  public void parseTagContains(PipelineTag tag, TagContains contains) {
  }

  @Override
  public void parseTagContains(Enum tag, TagContains contains) {
    parseTagContains((PipelineTag) tag, contains);
  }

  public void parseTagEnd(PipelineTag tag, TagAttributes attributes) {
    switch (tag) {
      case command: {
        // Builds the command from everything collected since it opened; a stage tag must have come
        // first.
        final Command command = Command.internal(currentType, paramValues);
        stage.addCommand(command);
        break;
      }
      case param:
        // No break: the value is stored, then control falls through to the pop that balances the
        // push made when the param opened.
        paramValues.put(currentParam, paramValue);
      case field:
      case renderTarget:
        serializerContext.pop();
        break;
    }
  }

  @Override
  public void parseTagEnd(Enum tag, TagAttributes attributes) {
    parseTagEnd((PipelineTag) tag, attributes);
  }

  /**
   * Writes the name attribute onto the tag the caller opened, then framebuffers, shaders and
   * stages. Each render target is nested in its framebuffer and each command in its stage, which
   * is the order the reader relies on.
   */
  protected final void write(ITagWriter writer, Pipeline pipeline) throws IOException {
    final PipelineRW instance = new PipelineRW();
    writer.writeTagAttribute(Serializer.Attrib.name, pipeline.getId());
    // framebuffers
    for (Map.Entry<String, Framebuffer> entry : (Iterable<Map.Entry<String, Framebuffer>>) pipeline.getFramebuffers()) {
      final String id = entry.getKey();
      final Framebuffer framebuffer = entry.getValue();
      writer.writeTag(PipelineTag.framebuffer);
      writer.writeTagAttribute(Serializer.Attrib.id, id);
      framebuffer.getWidth();
      framebuffer.getHeight();

      // render targets
      for (GLEnums.Attachment attachment : framebuffer.getAttachments()) {
        final RenderTarget rt = framebuffer.getRenderTarget(attachment);
        writer.writeTag(PipelineTag.renderTarget);
        // Read back with Attachment.valueOf.
        writer.writeTagAttribute(Serializer.Attrib.id, attachment.name());

        // The serializer writes the target's contents into the open renderTarget tag.
        instance.serializer.write(serializerContext, writer, rt, false);
        writer.endTag();
      }
      writer.endTag();
    }

    // shaders
    for (PostProcessShader shader : (Iterable<PostProcessShader>) pipeline.getPostProcessShaders()) {
      writer.writeTag(PipelineTag.postProcessShader);
      writer.writeTagAttribute(Serializer.Attrib.id, shader.getId());
      // Code and id are written as attributes of one tag, where the reader takes both.
      writer.writeTagAttribute(Serializer.Attrib.value, shader.getCode());
      writer.endTag();
    }

    // stages
    for (Stage stage : (Iterable<Stage>) pipeline.getStages()) {
      writer.writeTag(PipelineTag.stage);
      writer.writeTagAttribute(Serializer.Attrib.id, stage.getId());
      // commands
      for (Command command : (Iterable<Command>) stage.getCommands()) {
        writer.writeTag(PipelineTag.command);
        // Read back with Command.Type.valueOf.
        writer.writeTagAttribute(Serializer.Attrib.type, command.getType().name());
        for (Map.Entry<Command.Param, Object> param : (Iterable<Map.Entry<Command.Param, Object>>) command.getParams()) {
          final Command.Param pName = param.getKey();
          final Object pValue = param.getValue();
          final Class<?> pType = paramClass(pName);
          // Each param is written under its Param key; paramClass throws for a param outside its
          // list.
          instance.serializer.write(serializerContext, writer, pName, pValue, false);
        }
        for (Map.Entry<Command.Param, Object> param : (Iterable<Map.Entry<Command.Param, Object>>) command.getParams()) {
          final Command.Param pName = param.getKey();
          final Object pValue = param.getValue();
          final Class<?> pType = paramClass(pName);
        }
        writer.endTag();
      }
      writer.endTag();
    }
  }
}
