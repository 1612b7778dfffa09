/*
 * Pushes per-draw state into a shader program and wires vertex data to its attribute slots.
 * bindMaterial is the entry point. It makes renderer.shader the active shader and binds each
 * surface map's texture to the unit equal to its map type's ordinal. It then binds the shader,
 * fills the built-in uniforms through setShaderUniforms, sends them, and records which attribute
 * streams the shader reads. bindVertexBuffers, bindSkin and bindMorphTargets then point attributes
 * either at offsets in a buffer object or at client-side views. Some of their uniforms go to
 * renderer.activeShader, so bindMaterial has to run before them.
 */
package app.render;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.util.TimerSystem;

import java.nio.FloatBuffer;
import java.util.Map;

public final class ShaderBinder {
    /**
     * Values match the OpenGL enums of the same names and are passed straight to the VAO attribute
     * and buffer calls.
     */
    private static final int GL_UNSIGNED_BYTE = 5121;
    private static final int GL_FLOAT = 5126;
    private static final int GL_ARRAY_BUFFER = 34962;
    /**
     * Stands in whenever a caller passes a null light model; it is shared by every call and is
     * mutated by setLightProperties and reset.
     */
    private static LightModel defaultLightModel = new LightModel();
    private final Renderer renderer;
    /**
     * The static scratch objects are shared by every call and every instance; each uniform block
     * overwrites them, so a value lives only until the next block runs.
     */
    private static final Mat4x4 tempMatrix = new Mat4x4();
    private static final Vec3 tempVector = new Vec3();
    private static final Color3 tempColor3 = new Color3();
    private static final Color4 tempColor4 = new Color4();
    private static final Percent tempPercent = new Percent();
    /**
     * Per-instance scratch, used only for the two-sided lighting flag in bindMaterial.
     */
    private final Int tempInt = new Int();
    public ShaderBinder(Renderer renderer) {
        this.renderer = renderer;
    }
    /**
     * Each built-in uniform is set only if the shader declares it, so an undeclared one costs just
     * a lookup. renderer, lights and timerSystem may be null, and each has a fallback below.
     */
    public final static void setShaderUniforms(IGL gpu, Renderer renderer, TimerSystem timerSystem, Shader shader, Lights lights, LightModel lightModel) {
        GLc glc = gpu.getGLc();
        final MatrixStack projection = glc.getProjection();
        final MatrixStack modelview = glc.getModelview();
        //Bind built-in shader state
        ShaderUniform uProjection = shader.getUniform(ShaderUniform.BuiltIn.projMatrix);
        if (uProjection != null) {
            tempMatrix.set(projection.peek());
            uProjection.setValue(tempMatrix);
        }
        ShaderUniform uModelViewProjection = shader.getUniform(ShaderUniform.BuiltIn.modelviewProjMatrix);
        if (uModelViewProjection != null) {
            tempMatrix.multiplyProjectionModelview(projection.peek(), modelview.peek());
            uModelViewProjection.setValue(tempMatrix);
        }
        ShaderUniform uModelView = shader.getUniform(ShaderUniform.BuiltIn.modelviewMatrix);
        if (uModelView != null) {
            tempMatrix.set(modelview.peek());
            uModelView.setValue(tempMatrix);
        }
        // What is sent is the modelview with its translation cleared and its 3x3 unscaled, not a
        // computed inverse transpose.
        ShaderUniform uModelViewInverseTranspose = shader.getUniform(ShaderUniform.BuiltIn.normalMatrix);
        if (uModelViewInverseTranspose != null) {
            tempMatrix.set(modelview.peek());
            //Set the translation to zero
            tempMatrix.setTranslationWorld(Vec3.zero);
            //Remove the scale from the 3x3 part
            tempMatrix.unscale3x3();
            uModelViewInverseTranspose.setValue(tempMatrix);
        }
        ShaderUniform uModel = shader.getUniform(ShaderUniform.BuiltIn.modelMatrix);
        // With a renderer, the matrix is the inverse of renderer.modelTransform multiplied (3x4)
        // by the current modelview; without one, it is identity.
        if (uModel != null) {
            if (renderer != null) {
                tempMatrix.set(renderer.modelTransform);
                tempMatrix.inverse(tempMatrix);
                tempMatrix.multiply3x4(tempMatrix, modelview.peek());
            } else tempMatrix.setIdentity();
            uModel.setValue(tempMatrix);
        }
        // This colour feeds both the alpha fallback and uniformColor; renderState wins over the GL
        // current colour.
        if (renderer != null && renderer.renderState != null) tempColor4.set(renderer.renderState.color); else glc.getColor(tempColor4);
        // Material alpha when lit, current color alpha otherwise
        ShaderUniform uMaterialAlpha = shader.getUniform(ShaderUniform.BuiltIn.materialAlpha);
        if (uMaterialAlpha != null) {
            if (lights != null) tempPercent.set(glc.getMaterialAlpha()); else tempPercent.set(tempColor4.a);
            uMaterialAlpha.setValue(tempPercent);
        }
        // Current color
        ShaderUniform uFragmentColor = shader.getUniform(ShaderUniform.BuiltIn.uniformColor);
        if (uFragmentColor != null) {
            tempVector.set(tempColor4.r, tempColor4.g, tempColor4.b);
            uFragmentColor.setValue(tempVector);
        }
        // Material emission plus global ambient
        ShaderUniform uGlobalAmbient = shader.getUniform(ShaderUniform.BuiltIn.globalAmbient);
        // Emission alone when unlit; with lights, the global ambient is added per channel, e.g.
        // emission (0.1,0,0) plus ambient (0.2,0.2,0.2) gives (0.3,0.2,0.2).
        if (uGlobalAmbient != null) {
            glc.getMaterialEmission(tempVector);
            if (lights != null) {
                lights.getAmbientGlobal(tempColor3);
                tempVector.set(tempVector.x + tempColor3.r, tempVector.y + tempColor3.g, tempVector.z + tempColor3.b);
            }
            uGlobalAmbient.setValue(tempVector);
        }
        ShaderUniform uTime = shader.getUniform(ShaderUniform.BuiltIn.time);
        // Without a timer the uniform is left untouched and keeps whatever value it last held.
        if (uTime != null && timerSystem != null) {
            // Division is done in double before narrowing, e.g. 2500 ms becomes 2.5f.
            float timeSeconds = (float) (timerSystem.getTimeSinceStartMillis() / 1000d);
            tempPercent.set(timeSeconds);
            uTime.setValue(tempPercent);
        }
        ShaderUniform uProjPlanes = shader.getUniform(ShaderUniform.BuiltIn.projPlanes);
        if (uProjPlanes != null) {
            Mat4x4 projectionMatrix = projection.peek();
            float nearPlane = projectionMatrix.getPerspectiveNear();
            float farPlane = projectionMatrix.getPerspectiveFar();
            // The third component is far/(far-near); for near 1 and far 101 that is 101/100 =
            // 1.01.
            tempVector.set(nearPlane, farPlane, farPlane / (farPlane - nearPlane));
            uProjPlanes.setValue(tempVector);
        }
        //Support for light material uniforms
        if (lightModel == null) lightModel = defaultLightModel;
        // i walks the four shader slots, while l walks the light list independently. As a result,
        // inactive or rejected lights are skipped and each light fills at most one slot. Example:
        // lights [inactive, A, B] with slots 0 and 1 declared gives slot 0 = A and slot 1 = B. An
        // undeclared slot consumes no light.
        int i, l, numLightsTotal = lights != null ? lights.getNumLights() : 0;
        for (i = l = 0; i < 4; i++) {
            ILight light = null;
            ShaderUniform uLight = shader.getUniform(ShaderUniform.BuiltIn.lightMaterial(i));
            if (uLight != null) {
                // Next active light accepted by the light model, or none
                while (l < numLightsTotal) {
                    light = lights.getLight(l++);
                    // setLightProperties loads the light into lightModel, and lightMaterial.set
                    // below reads from that same model, so the load has to come first.
                    if (light.isLightActive() && lightModel.setLightProperties(light, true)) break;
                    light = null;
                }
                // Declared slots left over after the list runs out get a reset light model rather
                // than the last light's values.
                if (light == null) lightModel.reset();
                // The LightMaterial already held by the uniform is filled in place and handed back
                // through updateValue.
                LightMaterial lightMaterial = (LightMaterial) uLight.getValue();
                lightMaterial.set(glc, lightModel);
                uLight.updateValue(lightMaterial);
            }
        }
        if (renderer != null) {
            // Only entries whose name resolves to a texture-unit uniform in the shader state are
            // bound; the unit number is that uniform's Int value.
            Map<String, TextureID> samplers = renderer.getSamplerState().samplers();
            //Bind each sampler texture to its unit in the shader
            for (Map.Entry<String, TextureID> entry : samplers.entrySet()) {
                String param = entry.getKey();
                ShaderUniform uSampler = shader.getState().getUniform(param);
                //Only samplers declared as texture units in the shader state
                if (uSampler != null && uSampler.getType().isTextureUnit()) {
                    //Bind the texture to the sampler
                    int unit = ((Int) uSampler.getValue()).get();
                    TextureID tex = entry.getValue();
                    renderer.stateCache.bindTexture(tex, unit);
                }
            }
        }
    }
    /**
     * Issues glUniform immediately, which in OpenGL applies to the currently bound program, so the
     * shader must already be bound. A location of -1 means the shader lacks the uniform.
     */
    public static void setTimeUniform(IGL gpu, Shader shader, float timeSeconds) {
        int uniform;
        if ((uniform = shader.getUniformLocation(ShaderUniform.BuiltIn.t)) != -1)
            gpu.glUniform(uniform, timeSeconds);
    }
    /**
     * Returns false without touching the VAO when the attribute or the offset is -1. The buffered
     * path uses 4 non-normalized unsigned bytes at componentByteOffset, which is unchanged because
     * the base size is 1. The client path uses a byte view of componentByteCount bytes.
     */
    private final boolean enableSkinAttribute(HwVao vao, boolean isBuffered, SkinnedVertexBuffer vertexBuffer, int attribute, int componentByteOffset, int componentByteCount) {
        boolean renderable = attribute != -1 && componentByteOffset != -1;
        if (renderable) {
            IGL gl = renderer.stateCache.gl;
            if (isBuffered) {
                // Buffered: 4 unsigned bytes at the given byte offset
                int attributeBaseSize = 1;
                vao.enableVertexAttribArray(gl, attribute, 4, GL_UNSIGNED_BYTE, false, 0, componentByteOffset * attributeBaseSize, 0);
            } else {
                vao.enableVertexAttribArray(gl, attribute, 4, false, 0,  vertexBuffer.byteViewAt(componentByteOffset, componentByteCount), 0);
            }
        }
        return renderable;
    }
    /**
     * In the buffered path, byteOffsetColor is multiplied by 4, e.g. 3 becomes byte 12. The client
     * path instead takes a byte view starting at byteOffsetColor.
     */
    private final boolean enableColorAttribute(HwVao vao, boolean isBuffered, VertexBuffer vertexBuffer, int colorAttribute, int byteOffsetColor) {
        boolean renderable = colorAttribute != -1 && byteOffsetColor != -1;
        if (renderable) {
            IGL gl = renderer.stateCache.gl;
            if (isBuffered) {
                // Buffered: 4 unsigned bytes per color
                int attributeBaseSize = 4;
                vao.enableVertexAttribArray(gl,colorAttribute, 4, GL_UNSIGNED_BYTE, false, 0, byteOffsetColor * attributeBaseSize, 0);
            } else {
                vao.enableVertexAttribArray(gl,colorAttribute, 4, false, 0,  vertexBuffer.byteViewFrom(byteOffsetColor), 0);
            }
        }
        return renderable;
    }
    /**
     * In the buffered path, the offset is multiplied by 4 (the float size), e.g. offset 3 becomes
     * byte 12. The client path takes a float view of componentCount floats from byteOffset.
     * Returns whether the attribute was enabled.
     */
    private final boolean enableVertexAttribute(HwVao vao, boolean isBuffered, VertexBuffer vertexBuffer, int attributeIn, int byteOffset, int componentCount) {
        boolean renderable = attributeIn != -1 && byteOffset != -1;
        if (renderable) {
            IGL gl = renderer.stateCache.gl;
            if (isBuffered) {
                // VBO float buffer view at offset specified
                int attributeBaseSize = 4;
                vao.enableVertexAttribArray(gl,attributeIn, componentCount, GL_FLOAT, false, 0, byteOffset * attributeBaseSize, 0);
            } else {
                vao.enableVertexAttribArray(gl,attributeIn, componentCount, false, 0, vertexBuffer.floatViewRange(byteOffset, componentCount), 0);
            }
        }
        return renderable;
    }
    /**
     * Does nothing when renderer.shader is null, and in that case activeShader keeps its previous
     * value. Map types with no texture unbind their unit, so textures from a previous draw do not
     * stay attached. With no surface, every unit is unbound.
     */
    public final void bindMaterial() {
        final IGL gl;
        final GLStateCache glcActive;
        if ((renderer.shader != null)) {
            renderer.activeShader = renderer.shader;
            gl = renderer.stateCache.gl;
            glcActive = renderer.stateCache;
        } else return;
        com.ixledex.material.Map diffuseMap = null;
        ISurface surface = renderer.surface;
        if (surface != null) {
            MapList maps = surface.getMapList();
            diffuseMap = maps.get(com.ixledex.material.Map.MapType.Diffuse);
            for (com.ixledex.material.Map.MapType enumMapID : com.ixledex.material.Map.MapType.valuesCached()) {
                int textureUnit = enumMapID.ordinal();
                com.ixledex.material.Map map = maps.get(enumMapID);
                TextureID textureID = map != null ? map.getTextureID() : null;
                if (textureID != null) {
                    glcActive.bindTexture(textureID, textureUnit);
                } else glcActive.unbindTexture(textureUnit);
            }
        } else glcActive.unbindAllTextures();
        //Set built-in two-sided lighting flag
        ShaderUniform lightTwoSided = (renderer.shader).getUniform(ShaderUniform.BuiltIn.lightingTwoSided);
        // 1 when the cache has the light model enabled, otherwise 0.
        if (lightTwoSided != null) {
            tempInt.set(glcActive.lightModelEnabled ? 1 : 0);
            lightTwoSided.setValue(tempInt);
        }
        ISceneTarget target = renderer.stateCache.glApi.getSceneTarget();
        // A missing scene target means no timer, so the time uniform is skipped.
        TimerSystem timerSystem = target != null ? target.getRenderLoop().getTimer() : null;
        // Binding comes before setShaderUniforms and sendUniforms, so sendUniforms runs after the
        // values have been set and while this program is bound.
        renderer.shader.bind(gl);
        setShaderUniforms(gl, renderer, timerSystem, renderer.shader, renderer.renderOptions.getLights(), renderer.renderOptions.getLightModel());
        renderer.shader.sendUniforms(gl);
        //If the shader expects the mesh to have these attributes:
        //Take the diffuse tiling and offset from the surface's diffuse map
        if (renderer.texCoordsFlag && renderer.shader.getAttributeLocation(ShaderIn.uv) >= 0) {
            renderer.texCoordsEnabled = true;
            if (diffuseMap != null) {
                renderer.diffuseUTile = diffuseMap.uTile;
                renderer.diffuseVTile = diffuseMap.vTile;
                renderer.diffuseUOffset = diffuseMap.uOffset;
                renderer.diffuseVOffset = diffuseMap.vOffset;
            }
        }
        if (renderer.texCoords2Flag && renderer.shader.getAttributeLocation(ShaderIn.uvSet2) >= 0) renderer.texCoords2Enabled = true;
        // Unlike the texCoords flags, which are only ever set to true here, normalsEnabled is
        // overwritten on every call.
        renderer.normalsEnabled = (renderer.shader.getAttributeLocation(ShaderIn.normal) >= 0);
    }
    /**
     * Returns false only when the vertex buffer has no buffer object (bufferId <= 0) and vertex
     * arrays are unsupported. Otherwise it returns true, even when the shader has no skin
     * attribute.
     */
    public final boolean bindSkin(HwVao vao, Shader shader, SkinnedVertexBuffer vertexBuffer, Mat4Buffer skinTransform, HwMatrixGroup skinTransformInfo) {
        final IGL gl = renderer.stateCache.gl;
        boolean isBuffered = vertexBuffer.bufferId > 0;
        if (!isBuffered && !renderer.stateCache.vaSupported) return false;
        //---------------------- Setup skinning
        /** Retrieve the attribute skin id */
        int attributeBlendIndices = shader.getAttributeLocation(ShaderIn.skinIDs);
        if (attributeBlendIndices != -1) {
            int numMatrices = 0;
            Shader boundShader = renderer.activeShader;
            FloatBuffer skinTransformBuffer = skinTransform.floatViewAt(skinTransformInfo.stride, skinTransformInfo.floatCount);
            numMatrices = skinTransformInfo.floatCount;
            // The matrices go to the active shader's location, not to the shader passed in.
            int uniformSkinMatrices = boundShader.getUniformLocation(ShaderUniform.BuiltIn.skinMatrices);
            if (uniformSkinMatrices != -1) {
                gl.glUniformMatrix4(uniformSkinMatrices, numMatrices, false, skinTransformBuffer);
            }
            // Blend indices start at skinTransformInfo.index and weights at
            // skinTransformInfo.component; both use byteCount for the client-side view.
            int bufferOffsetAllBoneIndices = skinTransformInfo.index;
            enableSkinAttribute(vao, isBuffered, vertexBuffer, attributeBlendIndices, bufferOffsetAllBoneIndices, skinTransformInfo.byteCount);
            int byteOffsetWeights = skinTransformInfo.component;
            enableSkinAttribute(vao, isBuffered,vertexBuffer, shader.getAttributeLocation(ShaderIn.skinWeights), byteOffsetWeights, skinTransformInfo.byteCount);
        }
        return true;
        //---------------------- End setup skinning
    }
    /**
     * vb0 feeds the first attribute set and vb1, if present, the second. An early false from the
     * vb1 check leaves the vb0 attributes already enabled.
     */
    public final boolean bindVertexBuffers(HwVao vao, Shader shader, VertexBuffer vb0, VertexBuffer vb1) {
        IGL gl = renderer.stateCache.gl;
        boolean isBuffered = vb0.bufferId > 0;
        if (!isBuffered && !renderer.stateCache.vaSupported) return false;
        //---------------------- VertexBuffer start
        vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb0.bufferId : 0);
        //Bind the vertex
        enableVertexAttribute(vao, isBuffered, vb0, shader.getAttributeLocation(ShaderIn.vertex), vb0.positionLocation, 3);
        //Bind the first uv set
        enableVertexAttribute(vao, isBuffered, vb0,shader.getAttributeLocation(ShaderIn.uv), vb0.normalLocation, 2);
        //Bind the second uv set
        enableVertexAttribute(vao, isBuffered, vb0,shader.getAttributeLocation(ShaderIn.uvSet2), vb0.texCoordLocation, 2);
        //Bind the normal
        enableVertexAttribute(vao, isBuffered, vb0,shader.getAttributeLocation(ShaderIn.normal), vb0.colorLocation, 3);
        // The tangent orientation uniform is sent only when the tangent attribute was actually
        // enabled.
        if (enableVertexAttribute(vao, isBuffered, vb0,shader.getAttributeLocation(ShaderIn.tangent), vb0.tangentLocation, 3)) {
            int tbnOrientation = renderer.tangentOrientation;
            Shader boundShader = renderer.activeShader;
            int tbnOrientationUniform = boundShader.getUniformLocation(ShaderUniform.BuiltIn.tbnOrientation);
            if (tbnOrientationUniform != -1) gl.glUniform(tbnOrientationUniform, tbnOrientation);
        }
        enableColorAttribute(vao, isBuffered, vb0,shader.getAttributeLocation(ShaderIn.color), vb0.boneLocation);
        //---------------------- VertexBuffer end
        if (vb1 != null) {
            isBuffered = vb1.bufferId > 0;
            if (!isBuffered && !renderer.stateCache.vaSupported) return false;
            //---------------------- Vertex Buffer 1 start
            vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb1.bufferId : 0);
            //Bind the vertex2
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.vertex2), vb1.positionLocation, 3);
            //Bind the uv2
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.uv2), vb1.normalLocation, 2);
            //Bind the normal2
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.normal2), vb1.colorLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.tangent2), vb1.tangentLocation, 3);
            enableColorAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.color2), vb1.boneLocation);
        }
        return true;
    }
    /**
     * Indexes targetWeights[0..3] for each weight uniform the shader declares, and
     * targetVertexBuffers[0..3] unconditionally, so both arrays need four entries. Each non-null
     * target binds its own buffer before its position, normal and tangent attributes are set. An
     * early false return leaves earlier targets bound.
     */
    public final boolean bindMorphTargets(HwVao vao, Shader shader, VertexBuffer[] targetVertexBuffers, float[] targetWeights) {
        IGL gl = renderer.stateCache.gl;
        //Pass morph weights as uniforms
        int uniform = -1;
        if ((uniform = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight0)) != -1)
            gl.glUniform(uniform, targetWeights[0]);
        if ((uniform = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight1)) != -1)
            gl.glUniform(uniform, targetWeights[1]);
        if ((uniform = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight2)) != -1)
            gl.glUniform(uniform, targetWeights[2]);
        if ((uniform = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight3)) != -1)
            gl.glUniform(uniform, targetWeights[3]);
        //---------------------- Morph target 0 start
        if (targetVertexBuffers[0] != null) {
            VertexBuffer vb1 = targetVertexBuffers[0];
            boolean isBuffered = vb1.bufferId > 0;
            if (!isBuffered && !renderer.stateCache.vaSupported) return false;
            vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb1.bufferId : 0);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetPos0), vb1.positionLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetNrm0), vb1.colorLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetTan0), vb1.tangentLocation, 3);
        }
        //---------------------- Morph target 0 end
        //---------------------- Morph target 1 start
        if (targetVertexBuffers[1] != null) {
            VertexBuffer vb1 = targetVertexBuffers[1];
            boolean isBuffered = vb1.bufferId > 0;
            if (!isBuffered && !renderer.stateCache.vaSupported) return false;
            vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb1.bufferId : 0);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetPos1), vb1.positionLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetNrm1), vb1.colorLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetTan1), vb1.tangentLocation, 3);
        }
        //---------------------- Morph target 1 end
        //---------------------- Morph target 2 start
        if (targetVertexBuffers[2] != null) {
            VertexBuffer vb1 = targetVertexBuffers[2];
            boolean isBuffered = vb1.bufferId > 0;
            if (!isBuffered && !renderer.stateCache.vaSupported) return false;
            vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb1.bufferId : 0);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetPos2), vb1.positionLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetNrm2), vb1.colorLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetTan2), vb1.tangentLocation, 3);
        }
        //---------------------- Morph target 2 end
        //---------------------- Morph target 3 start
        if (targetVertexBuffers[3] != null) {
            VertexBuffer vb1 = targetVertexBuffers[3];
            boolean isBuffered = vb1.bufferId > 0;
            if (!isBuffered && !renderer.stateCache.vaSupported) return false;
            vao.bindBuffer(gl, GL_ARRAY_BUFFER, isBuffered ? vb1.bufferId : 0);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetPos3), vb1.positionLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetNrm3), vb1.colorLocation, 3);
            enableVertexAttribute(vao, isBuffered, vb1,shader.getAttributeLocation(ShaderIn.targetTan3), vb1.tangentLocation, 3);
        }
        //---------------------- Morph target 3 end
        return true;
    }
    /**
     * Unbinds the last shader bound by bindMaterial; activeShader itself is not cleared.
     */
    public final void unbindShader() {
        Shader shader = renderer.activeShader;
        if (shader != null) shader.unbind(renderer.stateCache.gl);
    }
}
