package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.helper.MatrixStack;

import app.render.LightState;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Contains a state mirror of an OpenGL context.
 * The matrix stacks, the current color, the material and the lights are cached
 * and only applied to the context by {@link #flush(IGL, Lights)}.
 * {@link #syncFromContext(IGL)} reads the matrices back from the context.
 *
 * <p>
 * Additionally objects can be stored in the cache by type. A GLc created
 * with another GLc shares the typed objects of that one.
 */
public final class GLc implements GL {
  public static boolean android = false;
  
  private boolean colorDirty, ambientDirty, diffuseDirty, specularDirty, emissionDirty, shininessDirty, matricesDirty;

  private final FloatBuffer vec4Buffer, mat3Buffer, mat4Buffer;

  private final MatrixStack projectionStack, modelviewStack;
  
  private final byte[] colorBytes;

  // state variables
  private final float[] lightModelAmbient, materialAmbient, materialDiffuse, materialSpecular, materialEmission;
  private float materialShininess;

  private final LightState[] lightStates;

  private final Object[] globalObjects, objects;

  // true if the typed objects are shared with another GLc
  private final boolean shared;
  
  /**
   * The returned buffer is shared; the next wrapFloats or pooled wrap overwrites it.
   */
  private final FloatBuffer wrapFloats(float[] floats) {
    BufferPool.wrap(vec4Buffer, floats);
    return vec4Buffer;
  }

  private final void setAllDirty(boolean state) {
    colorDirty = state;
    ambientDirty = state;
    diffuseDirty = state;
    specularDirty = state;
    emissionDirty = state;
    shininessDirty = state;
  }
  
  public GLc(GLc share) {
    super();
    
    shared = (share != null);
    
    // create buffers
    vec4Buffer = MemoryAllocator.newFloatBuffer(4);
    mat3Buffer = MemoryAllocator.newFloatBuffer(9);
    mat4Buffer = MemoryAllocator.newFloatBuffer(16);

    // create matrix stacks
    projectionStack = new MatrixStack();
    modelviewStack = new MatrixStack();

    Mat4x4 identity = Mat4x4.identity();
    projectionStack.push(identity);
    modelviewStack.push(identity);

    // init different states
    colorBytes = new byte[4];
    setColor(1f, 1f, 1f, 1f);

    // The -1 components can never equal the ambient read from the lights, so the first flush
    // always uploads the light model.
    lightModelAmbient = new float[] { -1f, -1f, -1f, 1f }; // -1 forces the first light model update
    materialAmbient = new float[] { 0.2f, 0.2f, 0.2f, 1f };
    materialDiffuse = new float[] { 0.8f, 0.8f, 0.8f, 1f };
    materialSpecular = new float[] { 0f, 0f, 0f, 1f };
    materialEmission = new float[] { 0f, 0f, 0f, 1f };
    materialShininess = 0f;

    lightStates = new LightState[8];
    for (int i = 0; i < lightStates.length; ++i)
      lightStates[i] = new LightState();

    // Only type 0 fits here.
    globalObjects = new Object[1]; // only one possible object
    // With a share, both GLc instances use the same array, so a type set through one is visible
    // through the other.
    if (share != null) this.objects = share.objects;
    else this.objects = new Object[16];

    cachedProjection = new Mat4x4();
    cachedModelview = new Mat4x4();
    
    // Everything starts dirty, so the first flush sends the full color and material state.
    setAllDirty(true);
  }

  /**
   * Will apply the current modelview and projection, the light settings
   * and the dirty color and material states.
   * 
   * @param lights
   *          Can be <code>null</code>, then all lights will be disabled.
   */
  public final void flush(IGL ogl, Lights lights) {
    if (ogl.isSupported(GLApiExt.fixedPipeline)) {
      Mat4x4 projection = projectionStack.peek();
      // The cached matrix mirrors what was last loaded into the context, so the upload is skipped
      // when it is unchanged.
      if (matricesDirty || !cachedProjection.equals(projection)) {
        cachedProjection.set(projection);
        ogl.glcLoadProjection(wrapMat4(projection));
      }
      
      Mat4x4 modelview = modelviewStack.peek();
      if (matricesDirty || !cachedModelview.equals(modelview)) {
        cachedModelview.set(modelview);
        ogl.glcLoadModelview(wrapMat4(modelview));
      }
      matricesDirty = false;
    }
    
    if (ogl.isSupported(GLApiExt.fixedPipeline)) {
      int lightNum = 0; 
      
      if (lights != null) {
        
        float[] ambientModel = lights.getAmbientGlobal();
        // only updated if the ambient has changed
        if (lightModelAmbient[0] != ambientModel[0] || lightModelAmbient[1] != ambientModel[1] || lightModelAmbient[2] != ambientModel[2]) {
          System.arraycopy(ambientModel, 0, lightModelAmbient, 0, ambientModel.length);
          ogl.glcLightModel(GL.GL_LIGHT_MODEL_AMBIENT, wrapFloats(lightModelAmbient));
        }
        for (int i = 0; i < lights.getNumLights(); ++i) {
          // Only 8 slots exist (GL_LIGHT0 to GL_LIGHT7). lightNum counts only lights that were
          // actually set, so inactive lights and lights whose properties were rejected take no
          // slot.
          if (lightNum >= lightStates.length) break; // further lights will be ignored
          LightState lightState = lightStates[lightNum];
          ILight light = lights.getLight(i);
          // setLightProperties is only called for active lights, because of the short-circuit.
          if (light.isLightActive() && lightState.primaryLight.setLightProperties(light, true)) {
            int glDirectLight = GL.GL_LIGHT0 + (lightNum++);
            GLc context = ogl.getGLc(); 
            if (lightState.flag != Boolean.TRUE) {
              lightState.flag = Boolean.TRUE;
              ogl.glEnable(glDirectLight);
            }

            // The secondary light holds the values last uploaded to this slot. The slot is
            // re-uploaded only when it was invalidated or the primary values differ from that
            // copy.
            if (!lightState.enabled || !lightState.primaryLight.equals(lightState.secondaryLight)) {
              Mat4x4 modelviewMat = context.getModelview().peek();
              // inverse of the current modelview
              lightState.transform.inverse(modelviewMat);
              // OpenGL transforms GL_POSITION by the current modelview. Premultiplying by the
              // inverse modelview cancels that, so the stored position matches
              // positionOrDirection. A w = 0 light is a direction: it takes the rotation only
              // and keeps w = 0.
              final float w = lightState.primaryLight.positionOrDirection[3];
              lightState.position.set(lightState.primaryLight.positionOrDirection);
              if (w == 0f) lightState.transform.transform(lightState.direction, lightState.position);
              else lightState.transform.multiply(lightState.direction, lightState.position);
              lightState.direction.get(lightState.positionBuffer);
              lightState.positionBuffer[3] = w;

              // same for the directionBuffer
              lightState.transform.transform(
                  lightState.direction, lightState.position.set(lightState.primaryLight.spotDirection));
                
              lightState.direction.get(lightState.directionBuffer);

              // light Values
              FloatBuffer globalFloatBuffer = BufferPool.useFloatBuffer(4);
              FloatBuffer buffer = globalFloatBuffer;
              
              ogl.glcLight(glDirectLight, GL.GL_AMBIENT, BufferPool.wrap(buffer, lightState.primaryLight.ambient));
              ogl.glcLight(glDirectLight, GL.GL_DIFFUSE, BufferPool.wrap(buffer, lightState.primaryLight.diffuse));
              ogl.glcLight(glDirectLight, GL.GL_SPECULAR, BufferPool.wrap(buffer, lightState.primaryLight.specular));
              ogl.glcLight(glDirectLight, GL.GL_POSITION, BufferPool.wrap(buffer, lightState.positionBuffer));
              ogl.glcLight(glDirectLight, GL.GL_CONSTANT_ATTENUATION, lightState.primaryLight.attenuation[0]);
              ogl.glcLight(glDirectLight, GL.GL_LINEAR_ATTENUATION, lightState.primaryLight.attenuation[1]);
              ogl.glcLight(glDirectLight, GL.GL_QUADRATIC_ATTENUATION, lightState.primaryLight.attenuation[2]);

              // spot params
              if (lightState.primaryLight.getLightType().isSpot()) {
                ogl.glcLight(glDirectLight, GL.GL_SPOT_CUTOFF, lightState.primaryLight.spotCutoff);
                ogl.glcLight(glDirectLight, GL.GL_SPOT_DIRECTION, BufferPool.wrap(buffer, lightState.directionBuffer));
                ogl.glcLight(glDirectLight, GL.GL_SPOT_EXPONENT, lightState.primaryLight.spotExponent);
              } else {
                // A cutoff of 180 makes the light a plain point or directional light in OpenGL.
                // This clears any spot cutoff left on the slot by an earlier spot light.
                ogl.glcLight(glDirectLight, GL.GL_SPOT_CUTOFF, 180f);
              }

              // set secondaryLight values
              LightModel sec = lightState.secondaryLight;
              LightModel prim = lightState.primaryLight;
              // This mirrors every uploaded value into the secondary light, so the equals check
              // above detects later changes.
              System.arraycopy(prim.ambient, 0, sec.ambient, 0, prim.ambient.length);
              System.arraycopy(prim.diffuse, 0, sec.diffuse, 0, prim.diffuse.length);
              System.arraycopy(prim.specular, 0, sec.specular, 0, prim.specular.length);
              System.arraycopy(prim.positionOrDirection, 0, sec.positionOrDirection, 0, prim.positionOrDirection.length);
              sec.spotCutoff = prim.spotCutoff;
              System.arraycopy(prim.spotDirection, 0, sec.spotDirection, 0, prim.spotDirection.length);
              sec.spotExponent = prim.spotExponent;
              System.arraycopy(prim.attenuation, 0, sec.attenuation, 0, prim.attenuation.length);

              lightState.enabled = true; // now active in GL Context
            }
          }
        }
      } // end Lights
      
      // shutdown deactivated lights
      for (int i = lightNum; i < lightStates.length; i++) {
        LightState lightState = lightStates[i]; 
        if (lightState.flag != Boolean.FALSE) {
          lightState.flag = Boolean.FALSE;
          ogl.glDisable(GL.GL_LIGHT0 + i);
        }
      }
    }

    // Color and material are sent even without the fixed pipeline, and every dirty flag is cleared
    // afterwards.
    if (colorDirty)
      ogl.glcColor(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
    if (ambientDirty)
      ogl.glcMaterial(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, wrapFloats(materialAmbient));
    if (diffuseDirty)
      ogl.glcMaterial(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, wrapFloats(materialDiffuse));
    if (specularDirty)
      ogl.glcMaterial(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, wrapFloats(materialSpecular));
    if (emissionDirty)
      ogl.glcMaterial(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, wrapFloats(materialEmission));
    if (shininessDirty)
      ogl.glcMaterial(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, materialShininess);

    setAllDirty(false);
  }

  /**
   * Copies RGBA color components to output vector
   */
  public final Color4 getColor(Color4 vOut) {
    vOut.set(colorBytes);
    return vOut;
  }

  /**
   * Direct access to the color bytes.
   * 
   * @return RGBA order
   */
  public final byte[] getColor() {
    return colorBytes;
  }

  public final float getMaterialAlpha() {
    return materialDiffuse[3];
  }

  public final Vec3 getMaterialAmbient(Vec3 vOut) {
    vOut.set(materialAmbient[0], materialAmbient[1], materialAmbient[2]);
    return vOut;
  }

  public final Vec3 getMaterialDiffuse(Vec3 vOut) {
    vOut.set(materialDiffuse[0], materialDiffuse[1], materialDiffuse[2]);
    return vOut;
  }

  public final Vec3 getMaterialEmission(Vec3 vOut) {
    vOut.set(materialEmission[0], materialEmission[1], materialEmission[2]);
    return vOut;
  }

  public final float getMaterialShininess() {
    return materialShininess;
  }

  public final Vec3 getMaterialSpecular(Vec3 vOut) {
    vOut.set(materialSpecular[0], materialSpecular[1], materialSpecular[2]);
    return vOut;
  }

  public final MatrixStack getModelview() {
    return modelviewStack;
  }

  public final Object getObjectByType(int objectType) {
    // Types of 0 or less index the one-slot global array, so only 0 is valid there and a negative
    // type throws. Types 1 to 16 map to objects[0..15]; for example, TYPE_SHADER_FONT = 15 reads
    // objects[14].
    return (objectType <= 0) ? globalObjects[objectType] : objects[objectType - 1];
  }

  public final MatrixStack getProjection() {
    return projectionStack;
  }

  public final void onContextLost() {
    // This forces color, material, matrices and lights to be sent again on the next flush.
    setAllDirty(true);
    matricesDirty = true;
    unsyncLights();
   
    Arrays.fill(globalObjects, null);
    
    // Only the GLc that owns the array clears it. Since sharers point at the same array, they see
    // it cleared as well.
    if (!shared) Arrays.fill(objects, null);
  }
  
  public final void setColor(byte r, byte g, byte b, byte a) {
    if (colorBytes[0] != r || colorBytes[1] != g || colorBytes[2] != b || colorBytes[3] != a) {
      colorDirty = true;
      colorBytes[0] = r;
      colorBytes[1] = g;
      colorBytes[2] = b;
      colorBytes[3] = a;
    }
  }

  public final void setColor(float r, float g, float b, float a) {
    setColor(
      Color4.floatToByte(r), Color4.floatToByte(g), Color4.floatToByte(b), Color4.floatToByte(a));
  }

  public final void setColor(int rgba32) {
    setColor(
      Color4.intToByte(rgba32, 0), Color4.intToByte(rgba32, 1), Color4.intToByte(rgba32, 2), Color4.intToByte(rgba32, 3));
  }

  public final void setColor(Color4 color) {
    setColor(color.r, color.g, color.b, color.a);
  }

  /**
   * Alpha lives in diffuse[3], so changing it sends the whole diffuse color again.
   */
  public final void setMaterialAlpha(float alpha) {
    if (materialDiffuse[3] != alpha) {
      diffuseDirty = true;
      materialDiffuse[3] = alpha;
    }
  }

  /**
   * @param r
   *          Red component
   * @param g
   *          Green component
   * @param b
   *          Blue component
   */
  public final void setMaterialAmbient(float r, float g, float b) {
    if (materialAmbient[0] != r || materialAmbient[1] != g || materialAmbient[2] != b) {
      ambientDirty = true;
      materialAmbient[0] = r;
      materialAmbient[1] = g;
      materialAmbient[2] = b;
    }
  }

  /**
   * @param r
   *          Red component
   * @param g
   *          Green component
   * @param b
   *          Blue component
   */
  public final void setMaterialDiffuse(float r, float g, float b) {
    if (materialDiffuse[0] != r || materialDiffuse[1] != g || materialDiffuse[2] != b) {
      diffuseDirty = true;
      materialDiffuse[0] = r;
      materialDiffuse[1] = g;
      materialDiffuse[2] = b;
    }
  }

  /**
   * @param r
   *          Red component
   * @param g
   *          Green component
   * @param b
   *          Blue component
   */
  public final void setMaterialEmission(float r, float g, float b) {
    if (materialEmission[0] != r || materialEmission[1] != g || materialEmission[2] != b) {
      emissionDirty = true;
      materialEmission[0] = r;
      materialEmission[1] = g;
      materialEmission[2] = b;
    }
  }

  public final void setMaterialShininess(float shininess) {
    // Clamped to 0 to 128, the range fixed-function OpenGL accepts; 200 becomes 128. The |= keeps
    // an earlier pending change dirty.
    shininess = MathFunc.clamp(shininess, 0f, 128f);
    shininessDirty |= materialShininess != shininess;
    materialShininess = shininess;
  }

  public final void setMaterialSpecular(float r, float g, float b) {
    if (materialSpecular[0] != r || materialSpecular[1] != g || materialSpecular[2] != b) {
      specularDirty = true;
      materialSpecular[0] = r;
      materialSpecular[1] = g;
      materialSpecular[2] = b;
    }
  }

  /**
   * If objectType is <= 0 it will be treated as global state type
   */
  public final void setObjectByType(int objectType, Object object) {
    if (objectType <= 0) globalObjects[objectType] = object;
    else objects[objectType - 1] = object;
  }

  public final void syncFromContext(IGL ogl) {
    if (ogl.isSupported(GLApiExt.fixedPipeline)) {
      ogl.glGetFloat(GL.GL_PROJECTION_MATRIX, mat4Buffer);
      // glGetFloat fills the buffer from position 0. The rewind after reading leaves the buffer
      // ready for the next query.
      mat4Buffer.get(cachedProjection.m);
      ((Buffer) mat4Buffer).rewind();
      
      ogl.glGetFloat(GL.GL_MODELVIEW_MATRIX, mat4Buffer);
      mat4Buffer.get(cachedModelview.m);
      ((Buffer) mat4Buffer).rewind();
      // Besides setting the stacks, this invalidates the lights, because their positions depend on
      // the modelview.
      syncFromMatrices(cachedProjection, cachedModelview);  // set values
    }
  }

  /**
   * Sets the cached and current matrices and invalidates the cached light state.
   */
  public final void syncFromMatrices(Mat4x4 projection, Mat4x4 modelview) {
    cachedProjection.set(projection); 
    projectionStack.set(projection);
    
    cachedModelview.set(modelview);
    modelviewStack.set(modelview);
    
    unsyncLights();
  }
  
  public final void unsyncLights() {
    // light unsync
    lightModelAmbient[0] = -1f; // invalidate lightModel
    LightState[] states = lightStates;
    for (int i = 0, len = states.length;i < len;i++) {
      LightState state = states[i];
      state.enabled = false;
      // A null flag is neither TRUE nor FALSE, so the next flush issues glEnable or glDisable for
      // every slot, whatever the context had before.
      state.flag = null;
    }
  }

  /**
   * Copies the upper left 3x3 part of the 4x4 matrix and returns it
   */
  public final FloatBuffer wrapMat3(Mat4x4 mat) {
    // Elements 0-2, 4-6 and 8-10 are taken and 3, 7 and 11 skipped. This gives the upper-left 3x3
    // of a column-major 4x4.
    mat3Buffer.put(mat.m, 0, 3);
    mat3Buffer.put(mat.m, 4, 3);
    mat3Buffer.put(mat.m, 8, 3);
    ((Buffer) mat3Buffer).rewind();
    return mat3Buffer;
  }

  public final FloatBuffer wrapMat4(Mat4x4 mat) {
    mat4Buffer.put(mat.m);
    ((Buffer) mat4Buffer).rewind();
    return mat4Buffer;
  }

  // cached values by GLc only
  private final Mat4x4 cachedModelview;

  private final Mat4x4 cachedProjection;

  /******************************************************
   * Type constants
   ******************************************************/
  /*
   * Types <= 0 refer to the global objects, all others
   * to the (possibly shared) objects.
   **/
  
  /** 
   * Type of the context vertex array object. 
   */
  public static final int TYPE_CONTEXT_VAO = 0;

  /** 
   * Type of the maximum anisotropic texture level. 
   */
  public static final int TYPE_TEX_ANISO_MAX = 1;

  /** 
   * Type of the maximum number of texture samples. 
   */
  public static final int TYPE_TEX_SAMPLES_MAX = 2;

  /** 
   * Batch-Hardware-Id
   */
  public static final int TYPE_BATCH_HW = 3;
  
  /** 
   * Id for uniform color shader. 
   */
  public static final int TYPE_SHADER_UNIFORMCOLOR = 4;

  /** 
   * Ids for uniform color shaders with lighting. 
   */
  public static final int[] TYPE_SHADER_UNIFORMCOLOR_LIGHTING = {5, 6, 7, 8};

  /** 
   * Shader id for vertex color shader. 
   */
  public static final int TYPE_SHADER_VERTEXCOLOR = 9; 
  
  /** 
   * Shader id for diffuse shader. 
   */
  public static final int TYPE_SHADER_DIFFUSE = 10;
  
  /** 
   * Shader id for diffuse vertex color shader. 
   */
  public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR = 11;

  /** 
   * Shader id for diffuse vertex color alpha test shader. 
   */
  public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST = 12;
  
  /** 
   * Shader id for diffuse alpha test shader. 
   */
  public static final int TYPE_SHADER_DIFFUSE_ALPHATEST = 13;
  
  /** 
   * Shader id for diffuse cube shader. 
   */
  public static final int TYPE_SHADER_DIFFUSE_CUBE = 14;
  
  /** 
   * Shader id for font shader. 
   */
  public static final int TYPE_SHADER_FONT = 15;

}
