/*
 * Registers shaders through use, loads those not yet loaded, and keeps failed ones out of later
 * passes until resetFailures. pendingCount tracks how many shaders still await loading: use and
 * unloadShader raise it, each load attempt lowers it, and decrementPending keeps it from going
 * negative. onContextLost drops every shader and failure and zeroes the count.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGL;
import com.ixledex.util.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShaderList implements Iterable<Shader> {
    private final Set<Shader> shaders = Sets.concurrent();
    private final Set<Shader> failedShaders = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * When true, a shader's vertex and fragment source are set to null after a successful load, so
     * a later Shader.load on it returns false.
     */
    private boolean deleteCodeOnLoadSuccess = true;

    /**
     * Clamped at zero, so surplus decrements such as attempts on shaders that were never counted
     * leave the count at 0 rather than negative.
     */
    private final void decrementPending() {
        this.pendingCount.decrementAndGet();
        if(this.pendingCount.get() < 0) {
            this.pendingCount.set(0);
        }
    }

    /**
     * An unloaded shader has to be loaded again, hence the pending increment; a shader that is not
     * loaded is left alone.
     */
    private final void unloadShader(IGL gl, Shader shader) {
        if(shader.isLoaded()) {
            shader.unload(gl);
            this.pendingCount.incrementAndGet();
            Log.printf("Unload shader: %s\n", shader.getName());
        }
    }

   /**
    * Returns how many shaders still had references when destroyed; onContextLost then empties both
    * sets and zeroes the count.
    */
   @Deprecated
    public final int destroyAll(IGL gl) {
        int count = 0;
        for(Shader shader : shaders) {
            unloadShader(gl, shader);
            int refCount = shader.getRefCount();
            if(refCount > 0) {
                Log.printf("%s destroy with refCount: %d\n", shader.getName(), refCount);
                count++;
            }
        }
        onContextLost();
        return count;
    }

    /**
     * Removes and unloads each shader whose reference count is zero or less, returning how many
     * were removed.
     */
    public final int destroyUnreferenced(IGL gl) {
        int count = 0;
        for(Shader shader : shaders) {
            if(shader.getRefCount() <= 0) {
                shaders.remove(shader);
                // unloadShader raises the pending count only for a loaded shader; the decrement
                // below cancels that, or removes the pending entry of a shader that was never
                // loaded and has not failed.
                unloadShader(gl, shader);
                if(!failedShaders.remove(shader)) {
                    decrementPending();
                }
                count++;
            }
        }
        return count;
    }

   public final Shader get(String name) {
        Shader found = null;
        for(Shader shader : shaders) {
            if(name.equals(shader.getName())) {
                found = shader;
                break;
            }
        }
        return found;
    }

    public final boolean hasPendingLoading() {
        return this.pendingCount.get() > 0;
    }

   public final boolean hasUnreferencedShaders() {
        for(Shader shader : shaders) {
            if(shader.getRefCount() <= 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean isDeleteCodeOnLoadSuccess() {
        return deleteCodeOnLoadSuccess;
    }

   @Override
    public final Iterator<Shader> iterator() {
        return shaders.iterator();
    }

    public final int load(IGL gl) {
        return load(gl, -1);
    }

    /**
     * A maxLoad of zero or less means no limit; only successful loads count toward it, e.g. with
     * maxLoad 2 the pass stops after the second success.
     */
    public final int load(IGL gl, int maxLoad) {
        int refSize = size();
        int count = 0;
        for(Shader shader : shaders) {
            if(load(gl, shader)) {
                count++;
                if(maxLoad > 0 && count >= maxLoad) {
                    break;
                }
            }
        }
        // A pass that loaded nothing while no shader was added meanwhile zeroes the count, so
        // shaders left unloaded only because they failed don't keep hasPendingLoading true.
        if(count == 0 && refSize == size()) {
            this.pendingCount.set(0);
        }
        return count;
    }

    /**
     * Loaded and failed shaders are skipped; every attempt lowers the pending count whatever its
     * outcome, and a failure is remembered so later passes skip it.
     */
    public final boolean load(IGL gl, Shader shader) {
        boolean loaded = false;
        if(!shader.isLoaded() && !failedShaders.contains(shader)) {
            loaded = shader.load(gl);
            decrementPending();
            if(loaded) {
                Log.printf("Shader loaded: %s\n", shader.getName());
                if(deleteCodeOnLoadSuccess) {
                    shader.setVertexCode(null);
                    shader.setFragmentCode(null);
                }
            } else {
                Log.printf("Shader fail to load: %s\n", shader.getName());
                failedShaders.add(shader);
            }
        }
        return loaded;
    }

    public final void onContextLost() {
        shaders.clear();
        failedShaders.clear();
        this.pendingCount.set(0);
    }

    /**
     * Puts each failed shader back into the pending count so the next load pass retries it.
     */
    public final void resetFailures() {
        int count = failedShaders.size();
        this.pendingCount.addAndGet(count);
        failedShaders.clear();
    }

    public final void setDeleteCodeOnLoadSuccess(boolean deleteCode) {
        this.deleteCodeOnLoadSuccess = deleteCode;
    }

    public final int size() {
        return shaders.size();
    }

    /**
     * The count rises only when the shader is new to the set and not yet loaded, so registering it
     * twice does not count twice.
     */
    public final Shader use(Shader shader) {
        shader.use();
        if(shaders.add(shader) && !shader.isLoaded()) {
            this.pendingCount.incrementAndGet();
        }
        return shader;
    }

    /**
     * Finds only shaders already registered; returns null and uses nothing when the name is
     * unknown.
     */
    public final Shader use(String name) {
        Shader shader = get(name);
        if(shader != null) {
            shader.use();
        }
        return shader;
    }
}
