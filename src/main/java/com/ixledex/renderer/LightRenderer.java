/*
 * Draws debug shapes for lights: each active light's properties are loaded into one shared
 * LightModel, then a positional light becomes nested spheres, a spot light nested cones made from
 * a scaled cylinder, and a directional light an arrow. Both render overloads install this object's
 * own RenderState, draw, then restore the default state, and every draw writes a scaled diffuse
 * color into that same state. Shape batches come from a LightRenderData: one given through
 * setRenderData is persistent by default and builds each batch once, otherwise a non-persistent
 * default allocates and frees a batch per light. All per-draw math reuses instance temporaries, so
 * calls on one instance share mutable scratch state.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.visibility.Sphere;

public final class LightRenderer
{	
	/**
	 * Owns the three shape batches, one per light type, and decides whether they are kept between
	 * frames or rebuilt each time.
	 */
	public static class LightRenderData implements IDestroyable
	{
		/**
		 * Radius 1 at the origin, so scaling a draw by d gives a sphere of radius d around the
		 * light.
		 */
		private final static Sphere unitSphere = new Sphere(Vec3.zero, 1);
		
		/**
		 * Static scratch vectors shared by every newArrowBatch call.
		 */
		private final static Vec3 upScale = new Vec3();
		private final static Vec3 downScale = new Vec3();
		
		static Batch newCylinderBatch(Batch dest)
		{
			// The shape has fixed unit extents; the spot case scales it by (radius, distance,
			// radius) to get the cone's width and length.
			return Shapes.createCylinder(dest, Vec3.zero, 0, 1, 1, 10, false, false, false, null);
		}
		
		static void renderBatch(Renderer renderer, Batch batch, Transform transform)
		{
			renderer.render(batch, transform, false, false, null, 1);
		}
		
		static Batch newSphereBatch(Batch dest)
		{
			// A coarse 6 by 6 sphere; each draw scales it to one sample distance.
			final int stacks = 6;
			final int slices = 6;
			return Shapes.createSphere(dest, unitSphere, stacks, slices, false, false, null);
		}
		
		static Batch newArrowBatch(Batch _dest)
		{
			// A null dest falls back to the renderer's shared batch, unlike the other two
			// factories, which pass dest straight to Shapes.
			Batch dest = _dest != null ? _dest : IxleDex.get().getRenderer().getBatch();
			
			// Both shapes are reserved before alloc, and the put calls write into the allocated
			// space only after it.
			Shapes.reserveLine(dest);
			Shapes.reserveCylinder(dest, 4, false, false);
		
			dest.alloc(false, false, false);
			
			// A line from +Y to -Y; the directional case rotates -Y onto the light direction.
			Shapes.putLine(dest, upScale.multiply(Vec3.axisY, 1), downScale.multiply(Vec3.axisY, -1), null);
			Shapes.putCylinder(dest, Vec3.axisY, 0.25f, 0.0f, 0.25f, 4, false, false);
			
			// Resets the batch's position after writing so rendering reads it from the start.
			dest.rewind();
			
			return dest;
		}
		
		Batch spotBatch;
		Batch pointBatch;
		Batch directionalBatch;
		
		/**
		 * True keeps batches for reuse and frees them in destroy; false makes each renderLight
		 * call allocate a volatile batch and free it afterwards.
		 */
		boolean persistent = true;
		
		final Batch allocBatch()
		{
			return this.persistent ? Batch.newPersistent() : Batch.newVolatile();
		}
		
		final void releaseBatch(Batch batch)
		{
			// Persistent batches stay alive for the next frame and are freed only in destroy.
			if (!this.persistent)
			{
				batch.free();
			}
		}

		@Override
		public void destroy(IGL gl)
		{
			// Only persistent batches are held here; volatile ones were already freed by
			// releaseBatch, so nothing is left to destroy.
			if (this.persistent)
			{
				if (this.spotBatch != null)
				{
					this.spotBatch.destroy(gl);
					this.spotBatch = null;
				}
				
				if (this.pointBatch != null)
				{
					this.pointBatch.destroy(gl);
					this.pointBatch = null;
				}
				
				if (this.directionalBatch != null)
				{
					this.directionalBatch.destroy(gl);
					this.directionalBatch = null;
				}
			}
		}
	}
	
	/**
	 * Null means defaultRenderData is used.
	 */
	private LightRenderData renderData;
	
	private final RenderState renderState = new RenderState();
	private final LightModel lightModel = new LightModel();
	
	private final Vec4 tmpPosition = new Vec4();
	private final Vec3 tmpScale = new Vec3();
	private final Vec3 tmpDirection = new Vec3();
	private final Vec3 tmpSpotDirection = new Vec3();
	private final Color3 tmpColor = new Color3();
	private final Transform tmpTransform = new Transform();
	private final Quat tmpRotation = new Quat();
	
	/**
	 * Non-persistent (set in the constructor), so without setRenderData every light's batch is
	 * rebuilt and freed on each draw.
	 */
	private final LightRenderData defaultRenderData = new LightRenderData();
	
	/**
	 * Attenuation levels; each gives one nested shape whose size is the distance where the light
	 * falls to that level.
	 */
	private float[] distanceSamples;
	/**
	 * Size used when a light never attenuates to a sample level, and twice the arrow scale for
	 * directional lights.
	 */
	private float sizeAtInfinite;
	
	public LightRenderer()
	{
		this.defaultRenderData.persistent = false;

		this.distanceSamples = new float[] { 0.1f, 0.5f, 0.9f };
		
		this.sizeAtInfinite = 1;
	}
	
	/**
	 * Asks the attenuation function for the distance where attenuation equals presicion. If the
	 * result is infinite, for example when attenuation never drops, sizeAtInfinite is used, so
	 * every shape has a finite size.
	 */
	private float computeDistance(LightModel lightModel, float presicion)
	{
		float distance = lightModel.attenuationFunction.getDistanceAtAttenuation(presicion, lightModel.attenuation);
		
		if (Float.isInfinite(distance))
		{
			return this.sizeAtInfinite;
		}
		else
		{
			return distance;
		}
	}
		
	private void renderLight(Renderer renderer, ILight light)
	{
		if (light != null && light.isLightActive())
		{
			// Loads the light into lightModel; a false return skips drawing.
			if (this.lightModel.setLightProperties(light, false))
			{
				final LightRenderData renderData = this.renderData != null ? this.renderData : this.defaultRenderData;
				
				switch (light.getLightType())
				{
					case Positional:
					{
						final LightModel lightModel = this.lightModel;
						
						final Vec4 position = this.tmpPosition.set(lightModel.positionOrDirection);
						final Color3 color = this.tmpColor.set(lightModel.diffuse);
												
						// Builds the sphere on first use when persistent, or every time when not.
						if (!renderData.persistent || renderData.pointBatch == null)
						{
							renderData.pointBatch = LightRenderData.newSphereBatch(renderData.allocBatch());
						}
						
						final Batch pointBatch = renderData.pointBatch;
						
						// Sentinel that no distance from the first sample is expected to match, so
						// the first sphere is always drawn.
						float lastDistance = -1;
						for (float i : this.distanceSamples)
						{
							float distance = this.computeDistance(lightModel, i);
							float attenuation = lightModel.attenuationFunction.getAttenuationAt(distance, lightModel.attenuation);
							
							// Stops once a sample gives the same distance as the one before, e.g.
							// when every sample maps to sizeAtInfinite, only one sphere is drawn.
							if (distance == lastDistance)
							{
								break;
							}
							
							Transform transform = this.tmpTransform;
							transform.setIdentity();
							transform.setPosition( this.tmpScale.set(position) );
							transform.setScale( this.tmpScale.set(distance, distance, distance) );
							
							// Dims the color by the attenuation at that radius, so outer spheres
							// are darker.
							this.renderState.color.set(color.r * attenuation, color.g * attenuation, color.b * attenuation, 1);
							
							LightRenderData.renderBatch(renderer, pointBatch, transform);
							lastDistance = distance;
						}
						
						// Frees the batch only when non-persistent.
						renderData.releaseBatch(pointBatch);
					}
					break;
					case Spot:
					{
						final LightModel lightModel = this.lightModel;
						
						final Vec4 position = this.tmpPosition.set(lightModel.positionOrDirection);
						final Color3 color = this.tmpColor.set(lightModel.diffuse);
												
						if (!renderData.persistent || renderData.spotBatch == null)
						{
							renderData.spotBatch = LightRenderData.newCylinderBatch(renderData.allocBatch());
						}
						
						final Batch spotBatch = renderData.spotBatch;
						
						float lastCutoff = -1;
						float lastDistance = -1;
						for (float i : this.distanceSamples)
						{
							float distance = this.computeDistance(lightModel, i);
							
							float cutoff = lightModel.spotCutoff;
							
							// A nonzero exponent narrows the cone to where the falloff reaches
							// level i: 2 * acos(i^(1/exponent)) in degrees. For i = 0.9 and
							// exponent 1, acos(0.9) is about 25.84, giving 51.68, and a spotCutoff
							// of 30 keeps 30.
							if (lightModel.spotExponent != 0)
							{
								float calcCut = 2 * MathFunc.toDegrees( MathFunc.acos( MathFunc.pow(2.7182817f, MathFunc.log(i) / lightModel.spotExponent) ) );
								cutoff = MathFunc.min(cutoff, calcCut);
							}
								
							// Stops when both distance and cutoff repeat the previous sample,
							// since the cone would be identical.
							if (distance == lastDistance && cutoff == lastCutoff)
							{
								break;
							}
							
							// Cone radius at the far end, from the cutoff angle and the cone
							// length.
							float radius = MathFunc.tan(MathFunc.toRadians(cutoff)) * distance; 
							
							Transform transform = this.tmpTransform;
							transform.setIdentity();
							transform.setPosition( this.tmpScale.set(position) );
							// Turns the cylinder's +Y axis onto the spot direction.
							transform.setRotation( this.tmpRotation.setVectorRotation(Vec3.axisY, this.tmpSpotDirection.set(lightModel.spotDirection) ) );
							transform.setScale( this.tmpScale.set(radius, distance, radius) );
							
							// Scaled by the sample level i itself, not by the computed attenuation
							// as in the positional case.
							this.renderState.color.set(color.r * i, color.g * i, color.b * i, 1);
							
							LightRenderData.renderBatch(renderer, spotBatch, transform);
							
							lastDistance = distance;
							lastCutoff = cutoff;
						}
						
						renderData.releaseBatch(spotBatch);
					}
					break;
					case Directional:
					{
						final LightModel lightModel = this.lightModel;
						final Vec3 direction = tmpScale.set(lightModel.positionOrDirection);
						direction.normalize();
						// Half of sizeAtInfinite, applied to the arrow, whose line spans -1 to +1,
						// so the arrow is sizeAtInfinite long.
						final float radius = this.sizeAtInfinite / 2;
						final Color3 color = this.tmpColor.set(lightModel.diffuse);

						Transform transform = this.tmpTransform;
						transform.setIdentity();
						transform.setScale( this.tmpDirection.set(radius, radius, radius) );
						// Maps the arrow's -Y end onto the normalized light direction.
						transform.setRotation( this.tmpRotation.setVectorRotation(this.tmpDirection.set(0, -1, 0), direction) );
						
						this.renderState.color.set(color, 1);
						
						if (!renderData.persistent || renderData.directionalBatch == null)
						{
							renderData.directionalBatch = LightRenderData.newArrowBatch(renderData.allocBatch());
						}
						
						final Batch directionalBatch = renderData.directionalBatch;
						
						LightRenderData.renderBatch(renderer, directionalBatch, transform);
						
						renderData.releaseBatch(directionalBatch);
					}
					break;
				}
			}
		}
	}

	public final float getSizeAtInfinite()
	{
		return sizeAtInfinite;
	}
		
	/**
	 * Restores RENDERSTATE_DEFAULT afterwards, so later draws do not inherit this renderer's
	 * color.
	 */
	public final void render(Renderer renderer, ILight light)
	{
		renderer.setRenderState(renderState);
		
		this.renderLight(renderer, light);
		
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void render(Renderer renderer, Iterable lights)
	{
		renderer.setRenderState(renderState);

		for (ILight i : (Iterable<ILight>) lights)
		{
			this.renderLight(renderer, i);
		}
		
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}

	public final void setRenderData(LightRenderData renderData)
	{
		this.renderData = renderData;
	}

	/**
	 * Read on each later render; it changes unbounded light sizes and arrow length.
	 */
	public final void setSizeAtInfinite(float sizeAtInfinite)
	{
		this.sizeAtInfinite = sizeAtInfinite;
	}
}
