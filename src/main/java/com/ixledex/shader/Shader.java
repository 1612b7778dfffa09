/*
 * Builds a GLSL program from vertex and fragment source and records what the linked program
 * offers. load compiles both stages, links them, maps each active vertex attribute to a ShaderIn
 * slot by matching its name, initializes state and samplers, validates, uploads uniforms, and
 * finally sets capability bits from the attribute and uniform locations it found. capsMask and
 * attributeLocations are rebuilt on each load and read afterwards through isActive and
 * getAttributeLocation.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class Shader extends AbstractShader {
    private String fragmentCode;
    /**
     * One slot per ShaderIn constant, indexed by ordinal; -1 means the attribute is not active in
     * the program.
     */
    private final int[] attributeLocations;
    private String vertexCode;
    /**
     * Bit n is set when the ShaderCaps constant with ordinal n is active; an int holds this for at
     * most 32 constants.
     */
    private int capsMask;

    /**
     * E.g. ordinal 2 gives mask 4; activating ORs it in, deactivating ANDs with its complement.
     */
    private final void setCap(ShaderCaps caps, boolean active) {
        int mask = 1 << caps.ordinal();
        if(active) {
            this.capsMask = mask | this.capsMask;
        } else {
            this.capsMask = (~mask) & this.capsMask;
        }
    }

   /**
    * Clears the caps and every location first, reads the longest attribute name length and the
    * attribute count, then for each active attribute reads its name into a buffer one byte longer
    * and looks up its location. Names matching no ShaderIn constant are ignored. Returns true if
    * any attribute got a location other than -1; a negative name length leaves everything cleared
    * and returns false.
    */
   private final boolean queryAttributeLocations(IGL gl) {
        IntBuffer size = BufferPool.useIntBuffer(4);
        IntBuffer type = BufferPool.useIntBuffer(1);
        int id = getProgram();
        boolean haveLocation = false;
        this.capsMask = 0;
        Arrays.fill(this.attributeLocations, -1);
        gl.glGetProgram(id, 35722, size);
        int length = size.get(0);
        if(length >= 0) {
            ByteBuffer nameBuffer = BufferPool.useByteBuffer(length + 1);
            gl.glGetProgram(id, 35721, size);
            int count = size.get(0);
            for(int i = 0; i < count; i++) {
                gl.glGetActiveAttrib(id, i, length + 1, size, type, type, nameBuffer);
                String name = MemoryAllocator.toString(nameBuffer, 0, size.get(0));
                int location = gl.glGetAttribLocation(id, name);
                haveLocation |= location != -1;
                ShaderIn[] attribEnums = ShaderIn.values();
                for(ShaderIn shaderIn : attribEnums) {
                    if(shaderIn.name().equals(name)) {
                        this.attributeLocations[shaderIn.ordinal()] = location;
                        break;
                    }
                }
            }
        }
        return haveLocation;
    }

    /**
     * Returns -1 for an attribute that is not active or whose name matched no ShaderIn constant.
     */
    public final int getAttributeLocation(ShaderIn attributeIndex) {
        return this.attributeLocations[attributeIndex.ordinal()];
    }

    public final String getFragmentCode() {
        return this.fragmentCode;
    }

    public final String getVertexCode() {
        return this.vertexCode;
    }

    public Shader(String name, String vertexCode, String fragmentCode) {
        super(name);
        this.vertexCode = vertexCode;
        this.fragmentCode = fragmentCode;
        this.attributeLocations = new int[ShaderIn.values().length];
        this.capsMask = 0;
        Arrays.fill(this.attributeLocations, -1);
    }

    public boolean isActive(ShaderCaps caps) {
        int mask = 1 << caps.ordinal();
        return (this.capsMask & mask) != 0;
    }

    /**
     * Returns false without compiling when shaders are unsupported; otherwise any previous program
     * is unloaded first, so null source (for example after ShaderList dropped it) leaves the
     * shader unloaded and returns false.
     */
    public boolean load(IGL gl) {
        if(!gl.isSupported(GLApiExt.shader)) {
            return false;
        }
        unload(gl);
        if(this.vertexCode == null || this.fragmentCode == null) {
            return false;
        }
        boolean linkResult = false;
        // A zero id counts as a failed compile; if the fragment stage fails, the already compiled
        // vertex shader is deleted.
        int vs = createAndLoadShader(gl, 35633, getVertexCode());
        if(vs != 0) {
            int fs = createAndLoadShader(gl, 35632, getFragmentCode());
            if(fs == 0) {
                gl.glDeleteShader(vs);
                return false;
            }
            createAndLinkProgram(gl, new int[]{vs, fs});
            // A zero program after linking, or after validation below, means failure.
            if(getProgram() == 0) {
                return false;
            }
            boolean validAttributes = queryAttributeLocations(gl);
            bind(gl);
            boolean valid = initStateAndSamplers(gl);
            unbind(gl);
            validateProgram(gl);
            if(getProgram() == 0) {
                return false;
            }
            bind(gl);
            // When the first query found no attribute location, it runs again now that the program
            // is validated and bound; initStateAndSamplers is likewise retried if it first failed.
            if(!validAttributes) {
                Log.println(" Workaround: bindAttributes");
                queryAttributeLocations(gl);
            }
            if(!valid) {
                initStateAndSamplers(gl);
            }
            sendUniforms(gl);
            // Skin needs both skin attributes and the skin matrix uniform; the morph target caps
            // need at least one of the four weight uniforms and at least one position attribute,
            // and TargetN or TargetT also need at least one normal or tangent attribute.
            boolean hasSkinningLoc = getAttributeLocation(ShaderIn.skinIDs) >= 0;
            boolean hasSkinningWLoc = getAttributeLocation(ShaderIn.skinWeights) >= 0;
            boolean hasSkinningMatrix = getUniformLocation(ShaderUniform.BuiltIn.skinMatrices) >= 0;
            boolean hasWeightLocation = !(getUniformLocation(ShaderUniform.BuiltIn.targetWeight0) < 0
                    && getUniformLocation(ShaderUniform.BuiltIn.targetWeight1) < 0
                    && getUniformLocation(ShaderUniform.BuiltIn.targetWeight2) < 0
                    && getUniformLocation(ShaderUniform.BuiltIn.targetWeight3) < 0);
            boolean hasPositionLoc = !(getAttributeLocation(ShaderIn.targetPos0) < 0
                    && getAttributeLocation(ShaderIn.targetPos1) < 0
                    && getAttributeLocation(ShaderIn.targetPos2) < 0
                    && getAttributeLocation(ShaderIn.targetPos3) < 0);
            boolean hasNormalLoc = !(getAttributeLocation(ShaderIn.targetNrm0) < 0
                    && getAttributeLocation(ShaderIn.targetNrm1) < 0
                    && getAttributeLocation(ShaderIn.targetNrm2) < 0
                    && getAttributeLocation(ShaderIn.targetNrm3) < 0);
            boolean hasTangentLoc = !(getAttributeLocation(ShaderIn.targetTan0) < 0
                    && getAttributeLocation(ShaderIn.targetTan1) < 0
                    && getAttributeLocation(ShaderIn.targetTan2) < 0
                    && getAttributeLocation(ShaderIn.targetTan3) < 0);
            boolean hasOpacityMapLoc = getUniformLocation(ShaderUniform.BuiltIn.opacityMap) >= 0;
            setCap(ShaderCaps.Skin, hasSkinningLoc && hasSkinningWLoc && hasSkinningMatrix);
            setCap(ShaderCaps.Target, hasWeightLocation && hasPositionLoc);
            setCap(ShaderCaps.TargetN, hasWeightLocation && hasPositionLoc && hasNormalLoc);
            setCap(ShaderCaps.TargetT, hasWeightLocation && hasPositionLoc && hasTangentLoc);
            setCap(ShaderCaps.OpacityMap, hasOpacityMapLoc);
            unbind(gl);
            linkResult = true;
        }
        return linkResult;
    }

    public void setFragmentCode(String fragmentCode) {
        this.fragmentCode = fragmentCode;
    }

    public void setVertexCode(String vertexCode) {
        this.vertexCode = vertexCode;
    }
}
