/*
 * Holds one light's combined material and light parameters and uploads them as separate shader
 * uniforms named after a parent uniform. Each private setter stores a value and raises that
 * field's dirty flag only when the value changes, clamping or normalizing some ranges on the way.
 * syncLocation must run against a program before send does anything, because the constructor and
 * reset leave every location at -1 and send skips negative locations. send uploads each dirty
 * field that has a location and then clears all dirty flags, so the next send uploads only what
 * changed since.
 */
package com.ixledex.shader;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.IValueCopy;

public final class LightMaterial implements ShaderStructValue, IValueCopy {
    /**
     * Static buffer that set(GLc, LightModel) reuses to read each material color before
     * multiplying it; every instance shares it.
     */
    private static final Vec3 scratchColor = new Vec3();
    private int ambientLocation;
    private boolean ambientDirty;
    private int diffuseLocation;
    private boolean diffuseDirty;
    private int specularLocation;
    private boolean specularDirty;
    private int shininessLocation;
    private boolean shininessDirty;
    private int positionLocation;
    private boolean positionDirty;
    private int spotDirectionLocation;
    private boolean spotDirectionDirty;
    private int spotExponentLocation;
    private boolean spotExponentDirty;
    private int spotLocation;
    private boolean spotDirty;
    /**
     * The cutoff cosine has no dirty flag of its own; send uploads it whenever spotDirty is set.
     */
    private int spotCosCutoffLocation;
    private boolean attenuationDirty;
    private int attenuationLocation;
    private final float[] ambient = new float[3];
    private final float[] diffuse = new float[3];
    private final float[] specular = new float[3];
    private float shininess = 128.0f;
    private final float[] position = new float[4];
    /**
     * 180 marks a non-spot light; setSpotCutoff keeps the value either within 0..90 or exactly
     * 180.
     */
    private float spotCutoff = 180.0f;
    private final float[] spotDirection = new float[3];
    private float spotExponent = 0.0f;
    private final float[] attenuation = new float[3];

   /**
    * Any value outside 0..90 other than 180 becomes 180, so 120 or -5 turn the light into a
    * non-spot light while 45 is kept as is.
    */
   private final void setSpotCutoff(float value) {
        if((value < 0.0f || value > 90.0f) && value != 180.0f) {
            value = 180.0f;
        }
        if(this.spotCutoff != value) {
            this.spotCutoff = value;
            this.spotDirty = true;
        }
    }

    private final void setAttenuation(float f1, float f2, float f3) {
        if(this.attenuation[0] != f1 || this.attenuation[1] != f2 || this.attenuation[2] != f3) {
            this.attenuation[0] = f1;
            this.attenuation[1] = f2;
            this.attenuation[2] = f3;
            this.attenuationDirty = true;
        }
    }

    private final void setPosition(float f1, float f2, float f3, float f4) {
        if(this.position[0] != f1 || this.position[1] != f2 || this.position[2] != f3 || this.position[3] != f4) {
            this.position[0] = f1;
            this.position[1] = f2;
            this.position[2] = f3;
            this.position[3] = f4;
            this.positionDirty = true;
        }
    }

   /**
    * Only the dirty flags change; the locations stay as they are.
    */
   private final void setAllDirty(boolean dirty) {
        this.ambientDirty = dirty;
        this.diffuseDirty = dirty;
        this.specularDirty = dirty;
        this.shininessDirty = dirty;
        this.positionDirty = dirty;
        this.spotDirectionDirty = dirty;
        this.spotExponentDirty = dirty;
        this.spotDirty = dirty;
        this.attenuationDirty = dirty;
    }

    /**
     * Clamps to 0..128, e.g. 200 is stored as 128, and marks dirty only if the clamped value
     * differs from the stored one.
     */
    private final void setSpotExponent(float value) {
        float clamped = MathFunc.clamp(value, 0.0f, 128.0f);
        if(this.spotExponent != clamped) {
            this.spotExponent = clamped;
            this.spotExponentDirty = true;
        }
    }

    private final void setAmbient(float r, float g, float b) {
        if(this.ambient[0] != r || this.ambient[1] != g || this.ambient[2] != b) {
            this.ambient[0] = r;
            this.ambient[1] = g;
            this.ambient[2] = b;
            this.ambientDirty = true;
        }
    }

   /**
    * Clamps to 0..128; the flag is ORed in, so an upload still pending from an earlier change is
    * not cleared when the new value equals the old one.
    */
   private final void setShininess(float value) {
        float clamped = MathFunc.clamp(value, 0.0f, 128.0f);
        this.shininessDirty |= this.shininess != clamped;
        this.shininess = clamped;
    }

    private final void setDiffuse(float r, float g, float b) {
        if(this.diffuse[0] != r || this.diffuse[1] != g || this.diffuse[2] != b) {
            this.diffuse[0] = r;
            this.diffuse[1] = g;
            this.diffuse[2] = b;
            this.diffuseDirty = true;
        }
    }

    private final void setSpecular(float r, float g, float b) {
        if(this.specular[0] != r || this.specular[1] != g || this.specular[2] != b) {
            this.specular[0] = r;
            this.specular[1] = g;
            this.specular[2] = b;
            this.specularDirty = true;
        }
    }

   private final void setSpotDirection(float x, float y, float z) {
        if(this.spotDirection[0] != x || this.spotDirection[1] != y || this.spotDirection[2] != z) {
            this.spotDirection[0] = x;
            this.spotDirection[1] = y;
            this.spotDirection[2] = z;
            this.spotDirectionDirty = true;
        }
    }

    /**
     * setDefault fills the values and reset then sets every location to -1, so nothing is uploaded
     * until syncLocation has run.
     */
    public LightMaterial() {
        setDefault();
        reset();
    }

    /**
     * Builds the per-field uniform name, e.g. a uniform named light0 with suffix ambient gives
     * light0_ambient.
     */
    private static final String suffixedName(ShaderUniform u, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(u.getName()).append("_").append(suffix);
        return sb.toString();
    }

    /**
     * The copy starts from defaults with no locations and then takes this object's values; its
     * dirty flags come from its own setDefault, not from this object.
     */
    @Override
    public final LightMaterial clone() {
        LightMaterial copy = new LightMaterial();
        copy.set(this);
        return copy;
    }

    /**
     * Values and dirty flags are left untouched; with every location at -1, send uploads nothing
     * until the next syncLocation.
     */
    @Override
    public final void reset() {
        this.ambientLocation = -1;
        this.diffuseLocation = -1;
        this.specularLocation = -1;
        this.shininessLocation = -1;
        this.positionLocation = -1;
        this.spotDirectionLocation = -1;
        this.spotExponentLocation = -1;
        this.spotLocation = -1;
        this.spotCosCutoffLocation = -1;
        this.attenuationLocation = -1;
    }

    /**
     * A field is uploaded only when it is dirty and has a non-negative location; the closing
     * setAllDirty(false) clears the flags even of fields skipped for lack of a location.
     */
    @Override
    public final void send(IGL gl) {
        if (this.ambientDirty && this.ambientLocation >= 0) {
            gl.glUniform(this.ambientLocation, this.ambient[0], this.ambient[1], this.ambient[2]);
        }
        if (this.diffuseDirty && this.diffuseLocation >= 0) {
            gl.glUniform(this.diffuseLocation, this.diffuse[0], this.diffuse[1], this.diffuse[2]);
        }
        if (this.specularDirty && this.specularLocation >= 0) {
            gl.glUniform(this.specularLocation, this.specular[0], this.specular[1], this.specular[2]);
        }
        if (this.shininessDirty && this.shininessLocation >= 0) {
            gl.glUniform(this.shininessLocation, this.shininess);
        }
        if (this.positionDirty && this.positionLocation >= 0) {
            gl.glUniform(this.positionLocation, this.position[0], this.position[1], this.position[2], this.position[3]);
        }
        if (this.spotDirectionDirty && this.spotDirectionLocation >= 0) {
            // The direction is normalized on a pooled Vec3 before upload and the vector goes back
            // to the pool right after; the stored direction stays as given.
            Vec3 direction = MemoryAllocator.allocVec3();
            direction.set(this.spotDirection[0], this.spotDirection[1], this.spotDirection[2]);
            direction.normalize();
            gl.glUniform(this.spotDirectionLocation, direction.x, direction.y, direction.z);
            MemoryAllocator.free(direction);
        }
        // Sent when either the cutoff or the exponent changed; for a non-spot light (cutoff 180)
        // 1.0 is sent in place of the stored exponent.
        if ((this.spotDirty || this.spotExponentDirty) && this.spotExponentLocation >= 0) {
            gl.glUniform(this.spotExponentLocation, this.spotCutoff != 180.0f ? this.spotExponent : 1.0f);
        }
        // 0 for cutoff 180, 1 for any spot cutoff.
        if (this.spotDirty && this.spotLocation >= 0) {
            gl.glUniform(this.spotLocation, this.spotCutoff == 180.0f ? 0.0f : 1.0f);
        }
        // Cosine of the cutoff angle, e.g. 60 degrees gives 0.5 and 180 gives -1.
        if (this.spotDirty && this.spotCosCutoffLocation >= 0) {
            gl.glUniform(this.spotCosCutoffLocation, MathFunc.cos(MathFunc.toRadians(this.spotCutoff)));
        }
        if (this.attenuationDirty && this.attenuationLocation >= 0) {
            gl.glUniform(this.attenuationLocation, this.attenuation[0], this.attenuation[1], this.attenuation[2]);
        }
        setAllDirty(false);
    }

    /**
     * Copies values only, bypassing the setters, so no dirty flag is raised and this object's
     * locations are kept; copied values reach the shader only once something marks them dirty,
     * such as syncLocation.
     */
    public final LightMaterial set(LightMaterial other) {
        System.arraycopy(other.ambient, 0, this.ambient, 0, 3);
        System.arraycopy(other.diffuse, 0, this.diffuse, 0, 3);
        System.arraycopy(other.specular, 0, this.specular, 0, 3);
        this.shininess = other.shininess;
        System.arraycopy(other.position, 0, this.position, 0, 4);
        System.arraycopy(other.spotDirection, 0, this.spotDirection, 0, 3);
        this.spotExponent = other.spotExponent;
        this.spotCutoff = other.spotCutoff;
        System.arraycopy(other.attenuation, 0, this.attenuation, 0, 3);
        return this;
    }

    /**
     * Casts, so an argument that is not a LightMaterial throws ClassCastException.
     */
    @Override
    public final IValueCopy set(IValueCopy other) {
        return set((LightMaterial) other);
    }

    /**
     * Each color channel is the material's channel times the light's, e.g. material diffuse red
     * 0.8 with light diffuse red 0.5 stores 0.4; shininess comes from the material, while
     * position, spot and attenuation come from the light and pass through the setters' clamping.
     */
    public final void set(GLc gl, LightModel light) {
        gl.getMaterialAmbient(scratchColor);
        setAmbient(scratchColor.x * light.ambient[0], scratchColor.y * light.ambient[1], scratchColor.z * light.ambient[2]);
        gl.getMaterialDiffuse(scratchColor);
        setDiffuse(scratchColor.x * light.diffuse[0], scratchColor.y * light.diffuse[1], scratchColor.z * light.diffuse[2]);
        gl.getMaterialSpecular(scratchColor);
        setSpecular(scratchColor.x * light.specular[0], scratchColor.y * light.specular[1], scratchColor.z * light.specular[2]);
        setShininess(gl.getMaterialShininess());
        setPosition(light.positionOrDirection[0], light.positionOrDirection[1], light.positionOrDirection[2], light.positionOrDirection[3]);
        setSpotCutoff(light.spotCutoff);
        setSpotDirection(light.spotDirection[0], light.spotDirection[1], light.spotDirection[2]);
        setSpotExponent(light.spotExponent);
        setAttenuation(light.attenuation[0], light.attenuation[1], light.attenuation[2]);
    }

    /**
     * On a fresh object most calls match the field initializers and raise no flag; position, spot
     * direction and attenuation differ from their zeroed arrays and become dirty.
     */
    public final void setDefault() {
        setAmbient(0.0f, 0.0f, 0.0f);
        setDiffuse(0.0f, 0.0f, 0.0f);
        setSpecular(0.0f, 0.0f, 0.0f);
        setShininess(128.0f);
        setPosition(0.0f, 0.0f, 1.0f, 0.0f);
        setSpotCutoff(180.0f);
        setSpotDirection(0.0f, 0.0f, -1.0f);
        setSpotExponent(0.0f);
        setAttenuation(1.0f, 0.0f, 0.0f);
    }

    /**
     * Looks up one location per field under the parent uniform's name; a name the program lacks
     * yields -1 and send then skips that field. Every flag is raised so the next send uploads all
     * fields to this program.
     */
    @Override
    public final void syncLocation(IGL gl, ShaderUniform u, int program) {
        this.ambientLocation = gl.glGetUniformLocation(program, suffixedName(u, "ambient"));
        this.diffuseLocation = gl.glGetUniformLocation(program, suffixedName(u, "diffuse"));
        this.specularLocation = gl.glGetUniformLocation(program, suffixedName(u, "specular"));
        this.shininessLocation = gl.glGetUniformLocation(program, suffixedName(u, "shininess"));
        this.positionLocation = gl.glGetUniformLocation(program, suffixedName(u, "position"));
        this.spotDirectionLocation = gl.glGetUniformLocation(program, suffixedName(u, "spotDirection"));
        this.spotExponentLocation = gl.glGetUniformLocation(program, suffixedName(u, "spotExponent"));
        this.spotLocation = gl.glGetUniformLocation(program, suffixedName(u, "spot"));
        this.spotCosCutoffLocation = gl.glGetUniformLocation(program, suffixedName(u, "spotCosCutoff"));
        this.attenuationLocation = gl.glGetUniformLocation(program, suffixedName(u, "attenuation"));
        setAllDirty(true);
    }
}
