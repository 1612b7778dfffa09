package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;

import java.util.Iterator;

public class MaterialLibrary
extends AssetLibrary
{
  /**
   * Shader store kept beside the materials, with the same synchronization setting as the outer
   * library.
   */
  static final class ShaderLibrary
  extends AssetLibrary
  {
    public ShaderLibrary(boolean pSynched)
    {
      super(pSynched);
    }
    
    public final synchronized void addShader(String pKey, MaterialShader pValue)
    {
      // The duplicate check uses the shader's name, not pKey. add(MaterialShader) passes the name
      // as the key, so both agree there.
      if (contains(pValue.getName()))
        throw new IllegalArgumentException();
      
      super.add(pKey, pValue);
    }

    @Override
    public final void add(Object pKey, Object pValue)
    {
      addShader((String)pKey, (MaterialShader)pValue);
    }
  }
  
  
  private final ShaderLibrary shaders;
  
  public MaterialLibrary()
  {
    this(false);
  }
  
  /**
   * Creates a new instance.
   * 
   * @param pSynched - true creates an initially synchronized instance
   */
  public MaterialLibrary(boolean pSynched)
  {
    super(pSynched);
    shaders = new ShaderLibrary(pSynched);
  }

  /**
   * Removes the {@link MaterialShader}s with {@link MaterialShader#getRefCount() refCount} <= 0, or all of them if forced.
   * 
   * @return the number of removed shaders
   */
  private final int destroyShaders(boolean pForce)
  {
    int i = 0;
    for (Iterator<MaterialShader> it = shaders.entries.values().iterator(); it.hasNext();)
    {
      MaterialShader shader = it.next();
      
      int refCount = shader.getRefCount();
      if ((pForce) || (refCount <= 0))
      {
        shader.unreferenceAssets();
        
        it.remove();
        ++i;
        
        // Only a forced pass reaches here; it logs shaders destroyed while still in use.
        if (refCount > 0)
          Log.printf("%s destroy with refCount: %d\n", shader.getName(), refCount);
      }
    }
    return i;
  }
  
  private final void destroyMaterials(boolean pForce)
  {
    // Every material is removed regardless of pForce; only the shader pass honours it.
    Iterator<Material> it = this.assets().iterator();
    while (it.hasNext())
    {
      Material material = it.next();
      it.remove();
      
      material.unreferenceAssets();
    }
    
    destroyShaders(pForce);
  }
  
  public final void add(Material pInstanceValue)
  {
    add(pInstanceValue.getName(), pInstanceValue);
  }
  
  public final void add(MaterialShader pShader)
  {
    shaders.addShader(pShader.getName(), pShader);
  }
  
  /**
   * @param pKey - the (unique) key of the material
   * @param pValue - the material
   */
  @Override
  public void add(Object pKey, Object pValue)
  {
    add((String)pKey, (Material)pValue);
  }
  
  public final void add(String pKey, Material pMaterial)
  {
    // Materials must be keyed by their own name so that name lookups match the key.
    if (!pKey.equals(pMaterial.getName()))
      throw new IllegalArgumentException();
    
    super.add(pKey, pMaterial);
  }
  
  public final Iterable assetsShader()
  {
    return shaders.assets();
  }
  
  /**
   * Removes all materials and all shaders regardless or their {@link MaterialShader#getRefCount() refCount}s.
   */
  @Override
  public void clear()
  {
    shaders.clear();
    super.clear();
  }
  
  public final void destroy()
  {
    destroyMaterials(false);
  }
  
  public final void destroy(Material pMaterial)
  {
    // Unreferences the material's assets even if it was not in the library.
    remove(pMaterial);
    
    pMaterial.unreferenceAssets();
  }
  
  public final void destroyAll()
  {
    destroyMaterials(true);
  }
  
  public final int destroyUnreferencedShader()
  {
    return destroyShaders(false);
  }

  public final MaterialShader getShader(String pName)
  {
    return (MaterialShader)shaders.get(pName);
  }
  
  public final Iterator iteratorShader()
  {
    return shaders.iterator();
  }
  
  public final void onContextLost()
  {
    // Only shaders are told of the lost context; materials are not visited.
    for (MaterialShader shader : (Iterable<MaterialShader>)shaders.assets())
      shader.onContextLost();
  }
  
  public final boolean release(MaterialShader pShader)
  {
    boolean result = false;
    
    // The shader stays while still referenced. Returns true only when this release dropped it to
    // zero or below and it was in the library.
    pShader.release();
    if (pShader.getRefCount() <= 0)
    {
      pShader.unreferenceAssets();
      
      result = shaders.removeValue(pShader) != null;
    }
    
    return result;
  }
  
  /**
   * @param pMaterial - the {@link Material} instance to remove
   * @return whether a {@link Material} instance was removed
   */
  public final boolean remove(Material pMaterial)
  {
    return removeValue(pMaterial) != null;
  }
  
  /**
   * Use the {@link MaterialShader} and add it to the {@link AssetLibrary}.
   * 
   * @param pShader the {@link MaterialShader} to use
   */
  public final void use(MaterialShader pShader)
  {
    pShader.use();
    // A duplicate name throws here, after the count was already incremented.
    this.add(pShader);
  }
  
  public final MaterialShader useShader(String pName)
  {
    // An unknown name returns null and changes no count.
    MaterialShader shader = getShader(pName);
    if (shader != null)
      shader.use();
    
    return shader;
  }
}
