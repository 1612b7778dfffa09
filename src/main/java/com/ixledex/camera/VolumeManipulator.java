/*
 * Keeps a camera as a rotation quaternion, a translation and a rotation center, and getLookAt
 * turns them into a modelview that rotates about that center. processInput turns the mouse buttons
 * and two modifier keys into a bit mask and compares it exactly with the configured strafe, zoom
 * and rotation masks; the first match, in that order, picks the action. rotate, setRotation,
 * setViewForward, moveToCenter and fitToFrustum first move the center to the volume's box center
 * while keeping the view unchanged. Most mutators raise the changed flag, which hasChanged reads
 * and clears.
 */
package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Camera controller that strafes, zooms and rotates around the center of a volume.
 */
public class VolumeManipulator implements ICameraController
{
	/**
	 * These four values are stored only by setProjectionParameters and only forwarded to the
	 * perspective adjust call in adjustProjection.
	 */
	private float epsilon;
	private float nearPlane;
	private float farPlane;
	private float depthOffset;
	/**
	 * Zero disables scaling of zoom-out steps; any other value multiplies negative zoom steps.
	 */
	private float zoomOutFactor;
	/**
	 * Masks built by buttonMask; processInput tests them with ==, so the pressed buttons and
	 * modifiers must match exactly, and an extra modifier selects no action.
	 */
	private int strafeButtons;
	private int zoomButtons;
	private int rotateZButtons;
	private int rotateXButtons;
	private int rotateXYButtons;
	/**
	 * When true, XY rotation drops the smaller drag axis if the other is more than three times
	 * larger.
	 */
	private boolean dominantAxisOnly = true;
	
	/**
	 * Shared temporary; getLookAt overwrites it twice per call.
	 */
	private final Vec3 scratch = new Vec3();
	private final Projection projection;
	private final Viewport viewport;
	/**
	 * getLookAt composes translate(translation + center) · rotation · translate(-center), so a
	 * point p maps to R(p - c) + t + c and rotation pivots about center.
	 */
	private final Quat rotation;
	private final Vec3 translation;
	private final Vec3 center;
	/**
	 * May be null; toBox then returns null and every volume-dependent step is skipped or falls
	 * back to zero or one.
	 */
	private IBoundable volume;
	
	/**
	 * Read and cleared by hasChanged.
	 */
	private boolean changed;
	private boolean mouseControlledInEdition;
	private boolean editing;
	
	
	public VolumeManipulator(
		final Projection projection, final Viewport viewport)
	{
		super();
		
		this.projection = projection;
		this.viewport = viewport;
		
		this.rotation = new Quat();
		this.translation = new Vec3();
		this.center = new Vec3();
		this.volume = null;
		
		// Default masks: strafe with left+right, zoom with right, rotate Z with left+shift, rotate
		// XY with left alone, rotate X with left+ctrl.
		this.setStrafeButtons(true, false, true, false, false);
		this.setZoomButtons(false, false, true, false, false);
		this.setRotateZButton(true, false, false, false, true);
		this.setRotateXYButton(true, false, false, false, false);
		this.setRotateXButton(true, false, false, true, false);
		
		this.zoomOutFactor = 0.0f;
		// Arguments map to nearPlane, epsilon, farPlane and depthOffset in that order.
		this.setProjectionParameters(0.1f, 0.000001f, 10.0f, -1.0f);
	}
	
	public VolumeManipulator(final View view)
	{
		this(view.projection, view.viewport);
	}
	
	public VolumeManipulator(final SceneView view)
	{
		this(view.getProjection(), view.getViewport());
	}
	
	/**
	 * Bit 0 is never set; bits 1 to 5 stand for left, middle, right, ctrl and shift, so left+shift
	 * gives 0b100010 = 34 and no input gives 0.
	 */
	private static int buttonMask(
		final boolean leftButton,
		final boolean middleButton,
		final boolean rightButton,
		final boolean ctrlModifier,
		final boolean shiftModifier)
	{
		int mask = 0;
		
		if(leftButton)
			mask |= 0b000010;
			
		if(middleButton)
			mask |= 0b000100;
			
		if(rightButton)
			mask |= 0b001000;
			
		if(ctrlModifier)
			mask |= 0b010000;
			
		if(shiftModifier)
			mask |= 0b100000;
			
		return mask;
	}
	
	/**
	 * Null in gives null out; otherwise the axis-aligned visible box of the object is converted
	 * with Volumes.asBox.
	 */
	private static final Box toBox(final IBoundable ibound)
	{
		return ibound==null?null:
			Volumes.asBox(ibound
				.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
	}
	
	/**
	 * With d = old center - new center, the translation gains d - R·d, which makes R(p - c1) + t1
	 * + c1 equal R(p - c0) + t0 + c0 for every p, so the image does not move.
	 */
	private void alignToVolume(final IBoundable volume)
	{
		final Box box = VolumeManipulator.toBox(volume);
		if(box != null)
		{
			////Move the rotation center to the volume center, keeping the view unchanged
			Vec3 auxCenter = MemoryAllocator.allocVec3();
			auxCenter.set(this.center);
			box.getCenter(this.center);
			final Vec3 centerDelta = auxCenter.subtract(this.center);
			this.translation.add(centerDelta);
			this.translation.subtract(this.rotation.rotate(auxCenter, centerDelta));
			this.changed = true;
			MemoryAllocator.free(auxCenter);
		}
	}
	
	public final void adjustProjection()
	{
		// Passes this controller and the current volume, which may be null, to the perspective
		// projection along with the stored plane parameters.
		this.projection.getPerspective().adjust(
			this, this.getVolume(),
			this.nearPlane, this.epsilon, this.farPlane, this.depthOffset);
			
		this.changed = true;
	}
	
	/**
	 * Does nothing when not editing; the pointer lock is released only if it was taken on entry.
	 */
	public final void discardEdition(final IInput input)
	{
		if(this.editing)
		{
			this.editing = false;
			if(this.mouseControlledInEdition)
				input.lockPointer(null);
		}
	}
	
	public boolean fitToFrustum()
	{
		return this.fitToFrustum(this.volume);
	}
	
	/**
	 * The volume's size is rotated by the absolute rotation entries to get its view-space extents;
	 * the distance then fits both the width and the height inside the fields of view. Example:
	 * width = height = 2, depth = 2 and both fovs 90°, so tan(45°) = 1 and distance = max(1, 1) +
	 * 1 = 2. Returns false and leaves the camera untouched when no box is available.
	 */
	public boolean fitToFrustum(IBoundable vol)
	{
		boolean fitted = false;
		this.alignToVolume(vol);
		
		Box volume = VolumeManipulator.toBox(vol);
		if(volume != null)
		{
			fitted = true;
			Vec3 size = MemoryAllocator.allocVec3();
			Mat4x4 m = MemoryAllocator.allocMat();
			volume.getSize(size);
			m.setRotation(this.rotation);
			m.abs3x3();
			m.transform(size, size);///For this implementation, the size should be oriented.
			final float width = size.x;
			final float height = size.y;
			final float depth = size.z;
			MemoryAllocator.free(size);
			MemoryAllocator.free(m);
			
			final PerspectiveProjection pp = this.projection.getPerspective();
			final float fovY = pp.getFovYInRadians();
			final float fovX = pp.getFovXInRadians();
			final float distance = 
				MathFunc.max(
					width/(2.0f * MathFunc.tan(fovX/2.0f)),
					height/(2.0f * MathFunc.tan(fovY/2.0f))) + depth/2.0f;
				
			// Translation -center - distance·z maps the box center to (0, 0, -distance), straight
			// ahead of the eye.
			volume.getCenter(this.translation);
			this.translation.multiply(-1.0f);
			this.translation.z -= distance;
			
			if(this.projection.isOrthographic())
			{
				final OrthographicProjection orthographic = this.projection.getOrthographic();
				// The orthographic zoom is the larger ratio of box extent to the frustum extent,
				// so both sides fit.
				orthographic.setZoom(
					MathFunc.max(
						width/(orthographic.getRight() - orthographic.getLeft()),
						height/(orthographic.getTop() - orthographic.getBottom())
					));
			}
			
			this.changed = true;	
		}
		
		return fitted;
	}
	
	@Override
	public Mat4x4 getLookAt(final Mat4x4 result)
	{
		// The first use of scratch is t + c; after setRotation it is reused as -c for the local
		// translation, then the homogeneous corner is forced to 1.
		result.setTranslationWorld(this.scratch.add(this.translation, this.center));
		result.setRotation(this.rotation);
		result.translateLocal(this.scratch.multiply(this.center, -1.0f));
		result.m[15] = 1.0f;
		
		return result;
	}
	
	public final Projection getProjection()
	{
		return this.projection;
	}
	
	public final Viewport getViewport()
	{
		return this.viewport;
	}
	
	public IBoundable getVolume()
	{
		return this.volume;
	}
	
	public final float getZoomOutFactor()
	{
		return this.zoomOutFactor;
	}
		
	
	/**
	 * Read-and-clear: a second call returns false unless something changed in between.
	 */
	public final boolean hasChanged()
	{
		final boolean changed = this.changed;
		this.changed = false;
		
		return changed;	
	}
	
	public final boolean isEditing()
	{
		return this.editing;
	}
	
	public final boolean isMouseControlledInEdition()
	{
		return this.mouseControlledInEdition;
	}
	
	public void moveToCenter()
	{
		this.alignToVolume(this.volume);
		// After aligning, translation -center maps the rotation center onto the view-space origin.
		this.translation.multiply(this.center, -1.0f);
		this.changed = true;
	}
	
	@Override
	public void processInput(
		final SceneView view, final IInput input)
	{
		final boolean leftButton = input.isButtonPressed(0)>0.0f;
		final boolean middleButton = input.isButtonPressed(1)>0.0f;
		final boolean rightButton = input.isButtonPressed(2)>0.0f;
		final boolean ctrlModifier = input.isKeyPressed(17)>0.0f;
		final boolean shiftModifier = input.isKeyPressed(16)>0.0f;
		final int buttonMask = buttonMask(
			leftButton, middleButton, rightButton, 
			ctrlModifier, shiftModifier);
		
		if(buttonMask == 0)
			this.discardEdition(input);
		else
		{
			// The drag is read from the left button first, then right, then middle; dx is negated
			// so the branches below share one sign convention.
			final Point pointer = input.getPointerDrag(
				leftButton?0:
					rightButton?2:
						middleButton?1:
							0);
			int dx = -pointer.x;
			int dy = pointer.y;
			
			if(dx != 0 || dy != 0)
			{
				// Set as soon as the pointer moves, even if the mask matches no action below.
				this.changed = true;
					
				///Enabling editing only if a button press begin
				if(leftButton|rightButton)
				{
					// Editing starts only with the left or right button; a middle-only drag ends
					// any edit in progress.
					if(!this.editing)
					{
						this.editing = true;
						if(this.mouseControlledInEdition)
							input.lockPointer(input.getPointer().clone());
					}
				}
				else
				{
					this.discardEdition(input);
				}
				
				final PerspectiveProjection persp = this.projection.getPerspective();
				final OrthographicProjection ortho = this.projection.getOrthographic();
				
				///Strafe
				if(this.strafeButtons == buttonMask)
				{
					final Box volume = VolumeManipulator.toBox(this.volume);
					Vec3 volumeCenter = new Vec3();
					if(volume != null)
						volume.getCenter(volumeCenter);
					
					final float width = this.viewport.width;
					final float height = this.viewport.height;
					float dxr;
					float dyr;
					
					if(this.projection.isPerspective())
					{
						final float zNear = persp.getZNear();
						// The depth is always negative, as the absolute view z of the volume
						// center; the plane size at depth + zNear divided by viewport pixels gives
						// world units per pixel.
						final float depth = 
							-MathFunc.abs(volumeCenter.add(this.translation).z);
						
						dxr = persp.getPlaneSize(depth + zNear).x/width;
						dyr = persp.getPlaneSize(depth + zNear).y/height;
					}
					else
					{
						final float zoom = ortho.getZoom();
						// In orthographic mode a pixel spans the frustum width times zoom over the
						// viewport width, negated to match the perspective direction.
						dxr = -(ortho.getRight() - ortho.getLeft()) * zoom/width;
						dyr = -(ortho.getTop() - ortho.getBottom()) * zoom/height;
					}
					
					this.translate(new Vec3(dxr * dx, dyr * dy, 0.0f));
				}
				///Zoom
				else if(this.zoomButtons == buttonMask)
				{
					final Box volume = VolumeManipulator.toBox(this.volume);
					final float volumeSize = 
						volume != null?volume.getSize(new Vec3()).magnitude():1.0f;
					final float dyRatio = (float) dy/this.viewport.height;
					
					Vec3 center = new Vec3().add(this.translation, this.center);
					// Step scales with the larger of the center distance and the box diagonal (1
					// without a volume); e.g. dy = 10, height = 500 and max = 50 gives a step of
					// 1.
					float zoomStep = MathFunc.max(center.magnitude(), volumeSize) * dyRatio;
					
					// Only negative (zoom-out) steps are scaled by zoomOutFactor.
					if(zoomStep < 0.0f && this.zoomOutFactor != 0.0f)
						zoomStep *= this.zoomOutFactor;
                    
					if(this.projection.isPerspective())
						this.translate(new Vec3(0.0f, 0.0f, zoomStep));
					else
					{
						final float aspectOrtho = (ortho.getRight() - ortho.getLeft());
						// Orthographic zoom moves opposite to the step, scaled by 1.5 and divided
						// by the frustum width.
						ortho.setZoom(ortho.getZoom() + (zoomStep * -1.5f)/aspectOrtho);
					}
				}
				///Rotate Z
				else if(this.rotateZButtons == buttonMask)
				{
					this.rotate(new Vec3(0, 0, MathFunc.toRadians(-dx)));
				}
				///Rotate XY
				else if(this.rotateXYButtons == buttonMask)
				{
					// Example: dx = 10, dy = 2 gives 10 > 6, so dy becomes 0; dx = 4, dy = 2 keeps
					// both.
					final float dominantReductor = 3.0f;
					if(this.dominantAxisOnly)
					{
						if(dy != 0 && 
							MathFunc.abs(dx) > MathFunc.abs(dy * dominantReductor))
						{
							dy = 0;///Take the bigger value and ignore the other one.
						}
						else if(dx != 0 &&
							MathFunc.abs(dy) > MathFunc.abs(dx * dominantReductor))
						{
							dx = 0;
						}	
					}
          	
					this.rotate(new Vec3(MathFunc.toRadians(dy), MathFunc.toRadians(-dx), 0));
				}
				///Rotate X
				else if(this.rotateXButtons == buttonMask)
				{
					this.rotate(new Vec3(0, MathFunc.toRadians(-dx), 0));
				}
			}
		}
	}
	
	public void reset()
	{
		this.rotation.setIdentity();
		this.translation.setZero();
		this.center.setZero();
		this.changed = true;
	}
	
	@Override
	public void rotate(final Vec3 scaledAxisOfRotation)
	{
		this.alignToVolume(this.volume);
		
		// The clone is needed because setAnglesXYZ overwrites rotation before the delta is
		// combined with the saved value.
		final Quat q = this.rotation.clone();
		this.rotation.setAnglesXYZ(
			scaledAxisOfRotation.x, 
			scaledAxisOfRotation.y, 
			scaledAxisOfRotation.z);
		
		this.rotation.multiply(this.rotation, q);
		this.changed = true;
	}
	
	@Override
	public void setLookAt(Mat4x4 lookAt)
	{
		// The center becomes the box center, or the origin without a volume; the rotation is read
		// from the matrix and its scale is discarded.
		final Box volume = VolumeManipulator.toBox(this.volume);
		if(volume != null)
			volume.getCenter(this.center);
		else
			this.center.setZero();
		lookAt.getTranslationWorld(this.translation);
		this.translation.subtract(this.center);
		this.translation.add(lookAt.transform(new Vec3(), this.center));
		
		Vec3 scale = new Vec3();
		lookAt.getRotationAndScale(this.rotation, scale);
		this.changed = true;
	}
	
	public final void setMouseControlledInEdition(final boolean mouseControlledInEdition)
	{
		this.mouseControlledInEdition = mouseControlledInEdition;
	}
	
	public final void setProjectionParameters(
		final float nearPlane, final float epsilon, final float farPlane, final float depthOffset)
	{
		this.nearPlane = nearPlane;
		this.epsilon = epsilon;
		this.farPlane = farPlane;
		this.depthOffset = depthOffset;
	}
	
	public void setRotateXButton(
		final boolean leftButton, 
		final boolean middleButton, 
		final boolean rightButton, 
		final boolean ctrlModifier, 
		final boolean shiftModifier)
	{
		this.rotateXButtons = 
			buttonMask(leftButton, middleButton, rightButton, ctrlModifier, shiftModifier);
	}
	
	public void setRotateXYButton(
		final boolean leftButton, 
		final boolean middleButton, 
		final boolean rightButton, 
		final boolean ctrlModifier, 
		final boolean shiftModifier)
	{
		this.rotateXYButtons = 
			buttonMask(leftButton, middleButton, rightButton, ctrlModifier, shiftModifier);
	}
	
	public void setRotateZButton(
		final boolean leftButton, 
		final boolean middleButton, 
		final boolean rightButton, 
		final boolean ctrlModifier, 
		final boolean shiftModifier)
	{
		this.rotateZButtons = 
			buttonMask(leftButton, middleButton, rightButton, ctrlModifier, shiftModifier);
	}
	
	public void setRotation(final Vec3 eulerAngles)
	{
		this.alignToVolume(volume);
		this.rotation.setAnglesXYZ(eulerAngles.x, eulerAngles.y, eulerAngles.z);
		this.changed = true;
	}
	
	public void setStrafeButtons(
		final boolean leftButton, 
		final boolean middleButton, 
		final boolean rightButton, 
		final boolean ctrlModifier, 
		final boolean shiftModifier)
	{
		this.strafeButtons = 
			buttonMask(leftButton, middleButton, rightButton, ctrlModifier, shiftModifier);
	}
	
	/**
	 * The new orientation comes from a look-at from the origin; the distance |t + c| is kept and
	 * placed on the -z axis, so the center stays ahead at the same distance.
	 */
	public void setViewForward(final Vec3 forward, final Vec3 up)
	{	
		this.alignToVolume(volume);
		
		final Vec3 scale = new Vec3();
		final Mat4x4 rmatrix = new Mat4x4();
		rmatrix.lookAt(Vec3.zero, forward, up);
		rmatrix.getRotationAndScale(this.rotation, scale);
		this.translation.add(this.center);
		final float len = this.translation.magnitude();
		this.translation.set(0.0f, 0.0f, -len);
		this.translation.subtract(this.center);
		
		this.changed = true;	
	}
	
	/**
	 * Returns true only for a different reference; it neither raises changed nor realigns, since
	 * alignment happens on the next rotate, fit or move.
	 */
	public boolean setVolume(final IBoundable volume)
	{
		final boolean changed = this.volume != volume;
		this.volume = volume;
		return changed;
	}
	
	public void setZoomButtons(
		final boolean leftButton, 
		final boolean middleButton, 
		final boolean rightButton, 
		final boolean ctrlModifier, 
		final boolean shiftModifier)
	{
		this.zoomButtons = 
			buttonMask(leftButton, middleButton, rightButton, ctrlModifier, shiftModifier);
	}
	
	public final void setZoomOutFactor(final float zoomOutFactor)
	{
		this.zoomOutFactor = zoomOutFactor;
	}
	
	/**
	 * Adds in view space, since translation sits outside the rotation in getLookAt.
	 */
	@Override
	public void translate(final Vec3 translation)
	{
		this.translation.add(translation);
		this.changed = true;
	}
	
	@Override
	public void update(final long updateDelta)
	{}
}
