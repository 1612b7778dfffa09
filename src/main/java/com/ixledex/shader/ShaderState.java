/*
 * Keeps an ordered list of shader uniforms with unique names, found by a linear name search. New
 * uniforms are invalidated as they are added, setOrAddUniform creates a uniform on the first use
 * of a name, and syncValues copies values by name from another state into this one.
 */
package com.ixledex.shader;

import com.ixledex.math.Mat4x4Array;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

public final class ShaderState {
    private final Array uniforms = new Array();

    /**
     * If a uniform with that name is already present it is returned and the argument is neither
     * added nor invalidated, so the returned object, not the argument, is the one this state
     * holds.
     */
    public final ShaderUniform addUniform(ShaderUniform u) {
        ShaderUniform existing = getUniform(u.getName());
        ShaderUniform result;
        if(existing != null) {
            result = existing;
        } else {
            result = u;
            this.uniforms.add(u);
            u.invalidate();
        }
        return result;
    }

    public final int getNumUniforms() {
        return this.uniforms.size();
    }

    public final ShaderUniform getUniform(int index) {
        return (ShaderUniform) this.uniforms.get(index);
    }

    /**
     * Returns the first match, or null when no uniform has that name.
     */
    public final ShaderUniform getUniform(String name) {
        ShaderUniform uniform = null;
        for(int i = 0; i < this.uniforms.size(); i++) {
            ShaderUniform u = (ShaderUniform) this.uniforms.get(i);
            if(name.equals(u.getName())) {
                uniform = u;
                break;
            }
        }
        return uniform;
    }

    protected final int indexOf(ShaderUniform u) {
        return this.uniforms.indexOf(u);
    }

   protected final boolean removeUniform(ShaderUniform u) {
        return this.uniforms.remove(u);
    }

    /**
     * The type, and a matrix array's length, are detected from the value given on first creation;
     * later calls only set the value.
     */
    public final ShaderUniform setOrAddUniform(String name, IValueCopy value) {
        ShaderUniform uniform = getUniform(name);
        if(uniform == null) {
            uniform = new ShaderUniform(name, ShaderUniform.detectType(value), value instanceof Mat4x4Array ? ((Mat4x4Array) value).length : -1);
            addUniform(uniform);
        }
        uniform.setValue(value);
        return uniform;
    }

    /**
     * Each uniform of the other state passes its value to the same-named uniform here; a name
     * absent here, or a setValue that throws, is skipped silently.
     */
    public final void syncValues(ShaderState state) {
        for(int i = 0; i < state.uniforms.size(); i++) {
            ShaderUniform unloadedUniform = (ShaderUniform) state.uniforms.get(i);
            ShaderUniform loadedUniform = getUniform(unloadedUniform.getName());
            try {
                loadedUniform.setValue(unloadedUniform.getValue());
            } catch(Throwable th) {
            }
        }
    }
}
