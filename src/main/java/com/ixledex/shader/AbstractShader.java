package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.math.Int;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.ShaderUniform.BuiltIn;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for GL shader programs. Holds the program handle (0 when not loaded), a reference count,
 * the last info log as load error, and a ShaderState of uniforms with cached indices for
 * built-ins.
 */
public abstract class AbstractShader implements Comparable {

  // OpenGL enum values
  private static final int GL_INT = 5124;
  /**
   * Values of the GL constants of the same name; glGetActiveUniform reports uniform types in these
   * codes.
   */
  private static final int GL_FLOAT = 5126;
  private static final int GL_FLOAT_VEC2 = 35664;
  private static final int GL_FLOAT_VEC3 = 35665;
  private static final int GL_FLOAT_VEC4 = 35666;
  private static final int GL_FLOAT_MAT3 = 35675;
  private static final int GL_FLOAT_MAT4 = 35676;
  private static final int GL_SAMPLER_2D = 35678;
  private static final int GL_SAMPLER_3D = 35679;
  private static final int GL_SAMPLER_CUBE = 35680;
  private static final int GL_COMPILE_STATUS = 35713;
  private static final int GL_LINK_STATUS = 35714;
  private static final int GL_VALIDATE_STATUS = 35715;
  private static final int GL_ACTIVE_UNIFORMS = 35718;
  private static final int GL_ACTIVE_UNIFORM_MAX_LENGTH = 35719;

  private int program = 0;

  private final String name;

  private final AtomicInteger refCount;

  private String loadError;

  /**
   * Indexed by BuiltIn ordinal. Each entry is an index into state, not a GL location, or -1 when
   * the shader lacks that built-in.
   */
  private final int[] uniformLocations;

  private final ShaderState state;

  public AbstractShader (String name_) {
    name = name_;
    refCount = new AtomicInteger();
    program = 0;
    loadError = null;
    state = new ShaderState();
    uniformLocations = new int[BuiltIn.values().length];
    Arrays.fill(uniformLocations, -1);
  }

  /**
   * Attempts to bind this {@link AbstractShader}
   * @param igl
   */
  public final void bind (IGL igl) {
    igl.glUseProgram(program);
  }

  /**
   * Compares 2 {@link AbstractShader}s by there operational name
   * @param shader {@link AbstractShader} the shader to compare
   */
  public final int compareTo (AbstractShader shader) {
    return name.compareTo(shader.name);
  }

  @Override
  public int compareTo (Object o) {
    return compareTo((AbstractShader) o);
  }

  /**
   * Attempts to create and link a shader program from the compiled shader code
   * @param igl global openGL
   * @param shaders int array containing the shader handle of the compiled code 
   *                on the GPU
   */
  protected final void createAndLinkProgram (IGL igl, int[] shaders) {
    // The shader handles are deleted on every path, so callers never own them after this call.
    int program = igl.glCreateProgram();
    if (program == 0) {
      // Delete existiting allocated shader code
      for (int shader: shaders) {
        igl.glDeleteShader(shader);
      }
      return;
    }

    // Attach and delete allocated shader code
    for (int shader: shaders) {
      igl.glAttachShader(program, shader);
      // Deleting after attaching only flags the shader; GL frees it with the program, so linking
      // still works.
      igl.glDeleteShader(shader);
    }

    igl.glLinkProgram(program);

    // Fetch link status
    IntBuffer status = BufferPool.useIntBuffer(4);
    igl.glGetProgram(program, GL_LINK_STATUS, status);

    // Check link success
    if (status.get(0) == 0) {

      Log.println("Fail to link program");
      logProgramInfo(igl, program);
      igl.glDeleteProgram(program);
      program = 0;
    }

    // Update this shader's program attribute
    this.program = program;
  }

  /**
   * Attempts to create and load a shader on the GPU
   * @param igl global openGL layer
   * @param type              type of shader to create
   * @param code              shader source code
   * @return the shader handle on the GPU
   */
  protected final int createAndLoadShader (IGL igl, int type, String code) {
    int id = 0;

    // Fetch status
    IntBuffer status = BufferPool.useIntBuffer(4);

    // Create a shader returns the handle to the shader if ok
    id = igl.glCreateShader(type);
    if (id == 0) {
      return 0;
    }

    // Load the shader
    igl.glShaderSource(id, code);

    // Compile the shader
    igl.glCompileShader(id);

    // Fetch shader status
    igl.glGetShader(id, GL_COMPILE_STATUS, status);

    // Check compile success
    if (status.get(0) == 0) {
      Log.println("Shader code compilation failed:");

      logShaderInfo(igl, id);

      igl.glDeleteShader(id);
      return 0;
    } 
    else {
      // The info log is read even on success. A non-empty log other than "No errors." is kept and
      // reported as a warning.
      logShaderInfo(igl, id);
      if (loadError != null) {
        Log.println("Shader code compiles with warnings");
      }
    }

    return id;
  }

  /**
   * Returns the load error
   */
  public final String getLoadError() {
    // Reading clears the error, so a second call returns null until a new log is stored.
    String result = loadError;
    loadError = null;
    return result;
  }

  /**
   * Returns the name identifier of this shader
   */
  public final String getName() {
    return name;
  }

  /**
   * Returns the program handle that is of this shader referred in the GPU
   */
  public final int getProgram() {
    return program;
  }

  /**
   * Returns the reference count number of the shader
   */
  public final int getRefCount() {
    return refCount.get();
  }

  /**
   * Return the state of this shader holding the uniforms of this shader
   */
  public ShaderState getState() {
    return state;
  }

  /**
   * Returns the uniform of this shader that belongs to a built in uniform
   * @param shdr built in uniform enum
   * @return the uniform, or null if this shader doesn't have it
   */
  public final ShaderUniform getUniform(BuiltIn shdr) {
    // The cached value is an index into state, not a GL location.
    int shaderState = uniformLocations[shdr.ordinal()];
    if (shaderState != -1) {
      return state.getUniform(shaderState);
    }
    return null;
  }

  /**
   * Retrieves the location used by the graphic API for referencing
   * a built in uniform in the GPU
   *
   * @param  shdr built in uniform {@link BuiltIn} enum
   *
   * @return the uniform location in the GPU, or -1 if this shader doesn't have it
   */
  public final int getUniformLocation(BuiltIn shdr) {
    int uniformLocation = uniformLocations[shdr.ordinal()];
    if ( uniformLocation != -1 ) {
      return state.getUniform(uniformLocation).location;
    }
    return -1;
  }

  /**
   * Initializes the {@link ShaderState} this includes resolving the uniform
   * shader code locations
   *
   * @param  igl global openGL
   *
   * @return true if any newly created uniform got a valid location, false otherwise
   */
  protected final boolean initStateAndSamplers (IGL igl) {
    int prog = getProgram();
    // Clear uniform values before resolving locations   
    for (int i = 0; i < state.getNumUniforms(); i++) {
      // Invalidate every existing uniform before locations are resolved again for this program.
      state.getUniform(i).invalidate();
    }
    // Reset built in uniform locations
    for (BuiltIn u: BuiltIn.values()) {
      uniformLocations[u.ordinal()] = -1;
    }

    boolean found = false;

    // Determine the maximum length of the active uniform names
    IntBuffer temp = BufferPool.useIntBuffer(4);
    // The reported maximum includes the terminating null; the name buffer gets one more byte.
    igl.glGetProgram(prog, GL_ACTIVE_UNIFORM_MAX_LENGTH, temp);
    int len = temp.get(0);

    // Sampler uniforms that still need a texture unit
    Array freeTexUnits = new Array();

    // Texture units already taken
    Set usedTexUnits = new HashSet();

    // Prepare out variables
    ByteBuffer nameBuffer = null;
    IntBuffer setbuf = null;
    IntBuffer length = null;
    // With no active uniforms the walk is skipped, but existing uniforms are still resolved and
    // built-ins cached below.
    if ( len > 0 ) {
      nameBuffer = BufferPool.useByteBuffer(len + 1);
      setbuf = BufferPool.useIntBuffer ( 1 );
      length = BufferPool.useIntBuffer ( 1 );

      igl.glGetProgram(prog, GL_ACTIVE_UNIFORMS, temp);
      int unishader = temp.get(0);

      // Walk the active uniforms
      for (int i = 0; i < unishader; i++) {
        // temp receives the written name length, length the array size and setbuf the type code.
        igl.glGetActiveUniform(prog, i, len + 1, temp, length, setbuf, nameBuffer);
        String uniformName = MemoryAllocator.toString(nameBuffer, 0, temp.get(0));
        int type = setbuf.get(0);
        ShaderType uniformType = null;
        switch(type) {
          case GL_FLOAT:
            uniformType = ShaderType.Float;
            break;
          case GL_FLOAT_VEC2:
            uniformType = ShaderType.vec2;
            break;
          case GL_FLOAT_VEC3:
            uniformType = ShaderType.vec3;
            break;
          case GL_FLOAT_VEC4:
            uniformType = ShaderType.vec4;
            break;
          case GL_INT:
            uniformType = ShaderType.Int;
            break;
          case GL_FLOAT_MAT3:
            uniformType = ShaderType.mat3;
            break;
          case GL_FLOAT_MAT4:
            uniformType = ShaderType.mat4;
            break;
          case GL_SAMPLER_2D:
            uniformType = ShaderType.sampler2D;
            break;
          case GL_SAMPLER_CUBE:
            uniformType = ShaderType.samplerCube;
            break;
          case GL_SAMPLER_3D:
            uniformType = ShaderType.sampler3D;
            break;
          default:
            // Other types, for example bool or int vectors, are skipped and get no ShaderUniform.
            uniformType = null;
        }
        int arrayLength = length.get(0);

        // Only handle supported uniform types
        if (uniformType != null) {
          // Arrays are reported as "name[0]"; "lights[0]" is stored as "lights".
          if (uniformName.endsWith("[0]")) {
            uniformName = uniformName.substring(0, uniformName.length() - 3);
          }

          if (arrayLength <= 1) {
            // A size of 1 or less is stored as -1, meaning a plain uniform rather than an array.
            arrayLength = -1; // flat
          }

          // check if new ShaderUniform needs to be created
          boolean newUniform = true;

          // Check if the ShaderUniform is previously defined
          ShaderUniform uniform = state.getUniform(uniformName);
          // A uniform kept from an earlier load with the same name, type and length keeps its
          // value and is not reinitialised.
          if (uniform != null) {
            // Check if the ShaderUniform is of same type          
            if (uniform.getType() == uniformType &&
            uniform.getArrayLength() == arrayLength) {
              newUniform = false;
            }
          }
          // Create new shader uniform which is not predefined or 
          // is not the same types any more 
          if (newUniform) {
            uniform = new ShaderUniform(uniformName, uniformType, arrayLength);
            state.addUniform(uniform);
          }

          // A kept sampler holds its earlier unit; reserve it so new samplers get other units.
          if (!newUniform && uniformType.isTextureUnit() && uniform.getValue() instanceof Int) {
            usedTexUnits.add(((Int)uniform.getValue()).get());
          }

          if (newUniform) {
            uniform.resolveLocation(igl, prog);
            // found turns true only when a newly created uniform gets a valid location.
            found |= (uniform.location >= 0);

            boolean defaultValue = false;
            // Check if the uniform has default value
            try {
              // valueOf throws IllegalArgumentException for names that are not built-ins; that
              // only means there is no default.
              BuiltIn val = BuiltIn.valueOf(uniformName);
              IValueCopy valCopy = val.defaultValue;
              if (valCopy != null) {
                uniform.setValue(valCopy);
                defaultValue = true;
              }
            } 
            catch (IllegalArgumentException ex) {
            }

            // Check if the uniform is a textureUnit
            if (uniformType.isTextureUnit()) {
              if (!defaultValue) {
                freeTexUnits.add(uniform);
              } 
              else {
                // A sampler with a built-in default holds its unit as Int; reserving it keeps
                // auto-assigned units from colliding.
                Int texUnit = (Int)uniform.getValue();
                int textureID = texUnit.get();
                // Add this texture unit
                usedTexUnits.add(textureID);
              }
            }
          }
        }
      }
    }

    // Assign free texture units to the remaining samplers
    int texUnit = 0;
    // Remaining samplers take the lowest unused units in reporting order. With defaults on units 0
    // and 2, two free samplers get 1 and 3.
    if (found) {
      Iterator itr = freeTexUnits.iterator();
      while (itr.hasNext()) {
        ShaderUniform uniform = (ShaderUniform)itr.next();
        while (usedTexUnits.contains(texUnit)) {
          texUnit++;
        }
        usedTexUnits.add(texUnit);
        uniform.setValue(new Int(texUnit));
        if (uniform.location >= 0) {
          // glUniform affects the currently bound program, so callers bind this program before
          // init.
          igl.glUniform(uniform.location, texUnit);
        }
      }
    }

    // Resolve uniform locations
    for (int i = 0; i < state.getNumUniforms(); i++) {
      // Resolve every uniform again, including those kept from an earlier load, against the
      // current program.
      state.getUniform(i).resolveLocation(igl, prog);
    }

    // Cache build in uniform locations for fast access
    Array lightVariables = new Array();

    for (BuiltIn u: BuiltIn.values()) {
      ShaderUniform uniform = state.getUniform(u.name());
      if (u.type == ShaderType.LightMaterial ) {
        String prefix = u.name() + "_";
        // A light struct has no uniform under its own name; it is detected through the location of
        // "<name>_position".
        if (uniform == null && igl.glGetUniformLocation(prog, prefix + "position") >= 0) {
          uniform = new ShaderUniform(u.name(), ShaderType.LightMaterial);
          state.addUniform(uniform);
        }

        if (uniform != null) {
          lightVariables.add( prefix );
        }
      }
      if (uniform != null) {
        // The state index is cached, not the GL location.
        uniformLocations[u.ordinal()] = state.indexOf(uniform);
      }
    }

    // Remove the uniforms of the light members
    for (String prefix: (Iterable<String>) lightVariables) {
      for (int i = state.getNumUniforms() - 1; i >= 0; i--) {
        ShaderUniform uniform = state.getUniform(i);
        String name = uniform.getName();
        if (name.startsWith(prefix)) {
          removeUniform(uniform);
        }
      }
    }
    return found;
  }

  /**
   * Establish whether the shader is loaded or not
   *
   * @return true if shader loaded, otherwise false
   */
  public final boolean isLoaded() {
    return program != 0;
  }

  /**
   * Attempts to reset this {@link AbstractShader} when the OpenGL context is lost
   */
  public final void onContextLost() {
    // Handles from a lost context no longer exist, so the handle is only dropped and no GL call is
    // made.
    program = 0;
  }

  /**
   * Attempts to reduce the counting of references to this shader
   * @return the number of ramaining referral objects to this shader obj
   */
  public final int release() {
    // Going below zero is logged but not prevented.
    int ref = refCount.decrementAndGet();
    if (ref < 0) {
      Log.println(name + " with negative refCount: " + ref);
    }
    return ref;
  }

  /**
   * Attempts to remove a {@link ShaderUniform} from the {@link ShaderState}
   * @return true if uniform successfully removed, otherwise false
   */
  private final boolean removeUniform(ShaderUniform newSamplerInlined) {
    int removedIndex = 0;
    for (int i = 0; i < state.getNumUniforms(); i++) {
      ShaderUniform uniform = state.getUniform(i);
      if (uniform == newSamplerInlined) {
        state.removeUniform(uniform);
        // Entries after the removed slot shift down one place, so cached indices above it are
        // decremented; one pointing at it becomes -1.
        for (int j = 0 ; j < uniformLocations.length; j++) {
          if (uniformLocations[j] == i) {
            uniformLocations[j] = -1;
          } 
          else if (uniformLocations[j] > i) {
            uniformLocations[j]--;
          }
        }
        return true;
      }
    }

    return removedIndex != 0;
  }

  private final void logProgramInfo (IGL igl, int program) {
    setLoadError( igl.glGetProgramInfoLog(program) );
  }

  private final void logShaderInfo (IGL igl, int shader) {
    setLoadError( igl.glGetShaderInfoLog(shader) );
  }

  /**
   * Stores an info log as load error and prints it;
   * an empty log or "No errors." counts as no error
   */
  private final void setLoadError (String error) {
    loadError = error;
    // An empty log or exactly "No errors.\n" counts as no error.
    if (loadError != null && (loadError.length() == 0 || loadError.equals("No errors.\n"))) {
      loadError = null;
    }
    if (loadError != null) {
      Log.println(loadError);
    }
  }

  /**
   * Attempts to send all {@link ShaderUniform} to the GPU
   * Pre-requisite: The current shader must be bound with {@link AbstractShader#bind(IGL)} 
   *                before calling this method 
   * @param igl global openGL layer
   */
  public final void sendUniforms(IGL igl) {
    //send the uniforms down to the gl
    for (int i = 0; i < state.getNumUniforms(); i++) {
      ShaderUniform uniform = state.getUniform(i);
      // The location is resolved on every call. Only dirty uniforms with a value are sent, and the
      // flag is cleared first.
      uniform.resolveLocation(igl, program);
      if (uniform.dirty && uniform.value != null) {
        uniform.dirty = false;
        uniform.send(igl);
      }
    }
  }

  /**
   * Overrider of {@link Object}s toString method, it returns this shader name identifier
   */
  @Override
  public final String toString() {
    return name;
  }

  /**
   * Attempts to un-bind this {@link AbstractShader}
   * @param igl
   */
  public final void unbind(IGL igl) {
    igl.glUseProgram(0);
  }

  /**
   * Attempts to unload this shader obj from the gpu
   * @param igl global openGL
   */
  public final void unload(IGL igl) {
    // Without shader support nothing is deleted and program keeps its value.
    if (igl.isSupported(GLApiExt.shader)) {
      igl.glUseProgram(0);
      if (program != 0) {
        igl.glDeleteProgram(program);
        program = 0;
      }
    }
  }

  /**
   * Increments the reference count of this shader
   * @return the new reference count
   */
  public final int use() {
    return refCount.incrementAndGet();
  }

  /**
   * Attempts to validate this shader
   * @param igl global openGL o validate the shader obj
   */
  protected final void validateProgram (IGL igl) {
    // On validation failure the program is deleted and program becomes 0.
    igl.glValidateProgram(program);

    IntBuffer status = BufferPool.useIntBuffer(4);
    igl.glGetProgram(program, GL_VALIDATE_STATUS, status);

    if (status.get(0) == 0) {
      Log.println("Fail to validate program");

      logProgramInfo(igl, program);

      igl.glDeleteProgram(program);
      program = 0;
    }
  }
}
