/*
 * Holds the settings for one render: a render mode, a bitmask of boolean switches, a surface name,
 * lights, a light model, a picker, a transparency alpha and bounding-volume options. The int
 * constants are distinct bit values, so several can be OR-ed into one int. Each boolean setter
 * sets or clears one bit in flags, using some of those same constant values as its bit. The
 * constructor turns on shader use and root-model-only picking and sets the surface name to
 * "surface".
 */
package com.ixledex.renderer;

import com.ixledex.light.Lights;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public class RenderOptions implements Cloneable
{
	public static final int Solid = 0x01;
	public static final int Wired = 0x02;
	public static final int Point = 0x04;
	public static final int Transparent = 0x08;
	
	public static final int SurfaceTransparent = 0x10000;
	
	public static final int TBN = 0x1000;
	public static final int Outlining = 0x10;
	public static final int BVWired = 0x200;
	public static final int BVSolid = 0x100;
	public static final int BVTransparent = 0x400;
	public static final int Bone = 0x2000;
	public static final int Joints = 0x4000;
	public static final int JointsBv = 0x20000;
	public static final int JointsOrient = 0x8000;
	
	/**
	 * Bit 0x01 holds draw world axis, 0x02 draw bounding volume, 0x04 use shader, 0x08 picking and
	 * 0x10 root model only picking.
	 */
	private int flags = 0;
	
	/**
	 * Stored as given by setRenderMode, with no check on which bits are set.
	 */
	private int renderMode = Solid;
	
	private String surface;
	private Lights lights;
	private LightModel lightModel;
	
	private Picker pickingPicker;
	/**
	 * Alpha used for transparent drawing until setTransparentAlpha changes it.
	 */
	private float transparentAlpha = 0.2f;
	
	/**
	 * Default is an oriented box, as returned by VolumeOptions.orientedVisibleObjectOnly.
	 */
	private int boundingVolumeOptions = VolumeOptions.orientedVisibleObjectOnly(VolumeType.BOX);
	
	public RenderOptions()
	{
		this.setUseShader(true);
		this.setSurface("surface");
		
		this.setPickingRootModelOnly(true);
	}
	
	public final int getBoundingVolumeOptions()
	{
		return boundingVolumeOptions;
	}
	
	public LightModel getLightModel()
	{
		return this.lightModel;
	}
	
	public final Lights getLights()
	{
		return lights;
	}
	
	public Picker getPickingPicker()
	{
		return pickingPicker;
	}
	
	public final int getRenderMode()
	{
		return renderMode;
	}

	public final String getSurface()
	{
		return surface;
	}
	
	public float getTransparentAlpha()
	{
		return transparentAlpha;
	}

	public final boolean isDrawBoundingVolume()
	{
		// Reads the bit written by setDrawBoundingVolume.
		return (this.flags & 0x02) != 0;
	}

	public final boolean isDrawWorldAxis()
	{
		return (this.flags & Solid) != 0;
	}

	public boolean isPicking()
	{
		return (this.flags & Transparent) != 0;
	}
	
	public boolean isPickingRootModelOnly()
	{
		return (this.flags & Outlining) != 0;
	}

	public boolean isUseShader()
	{
		return (this.flags & Point) != 0;
	}
	
	public final void setBoundingVolumeOptions(int volumeOptions)
	{
		this.boundingVolumeOptions = volumeOptions;
	}

	public final void setDrawBoundingVolume(boolean drawBoundingVolume)
	{
		if (drawBoundingVolume)
		{
			this.flags |= 0x02;
		}
		else
		{
			this.flags &= ~0x02;
		}
	}

	public final void setDrawWorldAxis(boolean drawWorldAxis)
	{
		if (drawWorldAxis)
		{
			this.flags |= Solid;
		}
		else
		{
			this.flags &= ~Solid;
		}
	}
	
	public void setLightModel(LightModel lightModel)
	{
		this.lightModel = lightModel;
	}

	public final void setLights(Lights lights)
	{
		this.lights = lights;
	}
	
	public void setPicking(boolean picking)
	{
		if (picking)
		{
			this.flags |= Transparent;
		}
		else
		{
			this.flags &= ~Transparent;
		}
	}
	
	public void setPickingPicker(Picker pickingPicker)
	{
		this.pickingPicker = pickingPicker;
	}
	
	public void setPickingRootModelOnly(boolean pickingRootModelOnly)
	{
		if (pickingRootModelOnly)
		{
			this.flags |= Outlining;
		}
		else
		{
			this.flags &= ~Outlining;
		}
	}
	
	public final void setRenderMode(int renderMode)
	{
		this.renderMode = renderMode;
	}
	
	public final void setSurface(String surface)
	{
		// Null is replaced by "surface", so getSurface never returns null.
		this.surface = surface != null ? surface : "surface";
	}
	
	public void setTransparentAlpha(float transparentAlpha)
	{
		this.transparentAlpha = transparentAlpha;
	}
	
	public void setUseShader(boolean useShader)
	{
		if (useShader)
		{
			this.flags |= Point;
		}
		else
		{
			this.flags &= ~Point;
		}
	}
}
