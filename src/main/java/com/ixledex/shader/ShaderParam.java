/*
 * Collects the flags that select how a surface is drawn, computed once from an ISurface in the
 * private constructor and exposed to the package as final fields. Only a SurfaceStandard supplies
 * the two-sided, lighting and diffuse-alpha flags; the three factories differ in the instancing,
 * shadow and alpha-test inputs they pass. mrt and mrtDerivatives start false and are the only
 * mutable fields.
 */
package com.ixledex.shader;

import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.texture.TextureID;

public final class ShaderParam {
    final boolean noMaterial;
    final boolean twoSided;
    final boolean instanced;
    final boolean shadowed;
    final boolean alphaTest;
    final boolean receiveLight;
    final MapList mapList;
    final boolean useDiffuseAlpha;
    public boolean mrt;
    public boolean mrtDerivatives;

    /**
     * With noMaterial, twoSided, shadowed and receiveLight are forced false while useDiffuseAlpha
     * and mapList are still taken from the surface; a null surface gives a null mapList and false
     * for every surface-derived flag.
     */
    private ShaderParam(ISurface material, boolean noMaterial, boolean instanced, boolean shadowed, boolean alphaTest) {
        this.mrt = false;
        this.mrtDerivatives = false;
        boolean isSurfaceStd = material instanceof SurfaceStandard;
        this.noMaterial = noMaterial;
        this.twoSided = !noMaterial && isSurfaceStd ? ((SurfaceStandard) material).isTwoSided() : false;
        this.instanced = instanced;
        this.shadowed = !noMaterial && shadowed;
        this.alphaTest = alphaTest;
        this.receiveLight = !noMaterial && isSurfaceStd && ((SurfaceStandard) material).isReceiveLight();
        this.mapList = material != null ? material.getMapList() : null;
        this.useDiffuseAlpha = isSurfaceStd ? ((SurfaceStandard) material).isUseDiffuseAlpha() : false;
    }

   /**
    * True only when the surface's alpha mode is AlphaTest; a SurfaceStandard is asked through
    * getMapAlphaMode(true), a plain Surface through getAlphaMode, and any other type or null gives
    * false.
    */
   private static boolean isAlphaTestMode(ISurface surface) {
        boolean alphaTest = true;
        if(surface instanceof SurfaceStandard) {
            if(((SurfaceStandard) surface).getMapAlphaMode(true) != TextureID.AlphaMode.AlphaTest) {
                alphaTest = false;
            }
        } else if(surface instanceof Surface) {
            if(((Surface) surface).getAlphaMode() != TextureID.AlphaMode.AlphaTest) {
                alphaTest = false;
            }
        } else {
            alphaTest = false;
        }
        return alphaTest;
    }

   public static ShaderParam noMaterial(ISurface material) {
        return new ShaderParam(material, true, false, false, isAlphaTestMode(material));
    }

    /**
     * Unlike the other factories, instancing, shadowing and alpha test come straight from the
     * caller.
     */
    public static ShaderParam of(ISurface material, boolean instanced, boolean shadowed, boolean alphaTest) {
        return new ShaderParam(material, false, instanced, shadowed, alphaTest);
    }

    public static ShaderParam standard(ISurface material) {
        return new ShaderParam(material, false, false, false, isAlphaTestMode(material));
    }
}
