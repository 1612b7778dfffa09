package com.ixledex.camera;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.IGL;

/**
 * Groups the modelview, projection and viewport used to render a scene.
 */
public class View
{
	public final Modelview modelview;
	public final Projection projection;
	public final Viewport viewport;
	
	public View()
	{
		this.modelview = new Modelview();
		this.projection = new Projection();
		// Both perspective and orthographic parameters get default values here, so either mode has
		// values to work with.
		this.projection.setPerspective(45, 1, 1, 1000);
		this.projection.setOrthographic(-1, 1, -1, 1, -1000, 1000);
		this.viewport = new Viewport();
		this.viewport.set(0, 0, 1, 1);
	}
	
	public View(
		final Viewport viewport, 
		final Projection projection, 
		final Modelview modelview)
	{
		this.modelview = modelview!=null?modelview:new Modelview();
		this.projection = projection!=null?projection:new Projection();
		// Default parameters go only to a projection created here; a supplied projection is kept
		// as it is.
		if(projection==null)
		{
			this.projection.setPerspective(45, 1, 1, 1000);
			this.projection.setOrthographic(-1, 1, -1, 1, -1000, 1000);
		}
		
		// A supplied viewport, projection or modelview is stored by reference and shared with the
		// caller; only a null argument gets a fresh object.
		this.viewport = viewport!=null?viewport:new Viewport();
		if(viewport==null)
			this.viewport.set(0, 0, 1, 1);
	}
	
	/**
     * Apply the viewport and the projection into the opengl context.
     */
    private final void applyViewportAndMatrix(final IGL gl, final Mat4x4 m)
    {
		this.setViewport(gl);
		gl.getGLc().getProjection().set(m);
    }
    
    public boolean project(final Vec3 point, final Vec3 result)
    {
    	return View.project(point, 
    		this.modelview.getMatrix(), 
    		this.projection.getMatrix(), 
    		this.viewport, result);
    }
    
    public boolean unProject(final Vec3 point, final Vec3 result)
    {
		return View.unProject(
			this.modelview.getMatrix(), 
			this.projection.getMatrix(), 
			this.viewport, point, result);
	}
    
    public final Line getRayFromMouse(final Line line, final int mouseX, final int mouseY)
    {
    	// These scratch objects come from MemoryAllocator and are handed back at the end of the
    	// method.
    	final Mat4x4 lookAt = MemoryAllocator.allocMat();
    	final Vec3 left = MemoryAllocator.allocVec3();
    	final Vec3 up = MemoryAllocator.allocVec3();
    	final Vec3 front = MemoryAllocator.allocVec3();
    	final int screenWidth = this.viewport.width;
    	final int screenHeight = this.viewport.height;
    	
    	// The origin and direction of the given line are written in place, and the same line is
    	// returned.
    	Vec3 rayOrigin = line.getOrigin();
    	Vec3 rayDirection = line.getDirection();
    	
    	lookAt.set(this.modelview.getMatrix());
    	lookAt.getLookAtPosition(rayOrigin);
    	lookAt.getLookAtLeft(left);
    	lookAt.getLookAtUp(up);
    	lookAt.getLookAtForward(front);
    	
    	final Vec2 pp/*pointProjection*/ = new Vec2(
    		mouseX - screenWidth/2.0f, mouseY - screenHeight/2.0f);//Centered from viewport center
    	float distance = 1.0f;
    	if(this.projection.isPerspective())
    	{
    		final PerspectiveProjection perspective = this.projection.getPerspective();
	    	// In perspective, the ray starts at the eye and passes through the mouse point on the
	    	// near plane, which is zNear along the forward axis.
	    	distance = perspective.getZNear();
    		final float planeDepth = perspective.getPlaneDepthFromHeight(screenHeight);
    		perspective.projectionPoint(pp, planeDepth, pp, distance);
    	}
    	else
    	{
    		final OrthographicProjection ortho = this.projection.getOrthographic();
    		final float zoom = ortho.getZoom();
    		// Converts the pixel offset to view units. With right-left = 2, zoom 1 and an 800
    		// pixel width, 100 pixels becomes 0.25 units.
    		pp.set(
    			pp.x*(ortho.getRight() - ortho.getLeft()) * zoom / screenWidth,
    			pp.y*(ortho.getTop() - ortho.getBottom()) * zoom / screenHeight);
    			
		    // In orthographic mode the origin is shifted while the direction stays on the forward
		    // axis. The left vector is scaled by -x because screen x grows to the right.
		    rayOrigin.addScale(rayOrigin, left, -pp.x);///Ray origins start in the center of the screen
			rayOrigin.addScale(rayOrigin, up, pp.y);///Adjust by mouse position offset.
    	}
    	
    	rayDirection.setZero();
    	if(this.projection.isPerspective())
    	{
    		///Direction as sum of actual position from frustum left to right plane by
    		///the projection point and the view direction by distance to the projection plane (znear).
		   	rayDirection.addScale(rayDirection, left, -pp.x);
		   	rayDirection.addScale(rayDirection, up, pp.y);
		}
		// The direction was zeroed above, so in orthographic mode it is just the forward axis
		// (distance stays 1).
		rayDirection.addScale(rayDirection, front, distance);
		rayDirection.normalize();
    	
    	MemoryAllocator.free(lookAt);
    	MemoryAllocator.free(left);
    	MemoryAllocator.free(up);
    	MemoryAllocator.free(front);
    	
    	return line;
    }
    
    /**
     * Get the pixel coordinate in the viewport of one 3D point.
     * 
     * @param p {@code in-use any} 3D vector to project into the viewport.
     * @param mv {@code not-null} world matrix. 
     * @param proj {@code not-null} projection matrix.
     * @param vp {@code not-null} clipping region of the viewport.
     * @param r {@code set} position in pixels/units into the viewport.
     * @return {@code false}, if the transformed point has a zero w component.
     */
	public static boolean project(
		final Vec3 p,
		final Mat4x4 mv,
		final Mat4x4 proj,
		final Viewport vp,
		final Vec3 r)
	{
		///Transform to clip coordinates from world
		final Vec4 v = new Vec4(p, 1.0f);
		// The point is taken with w = 1, so the translation of both matrices applies.
		mv.multiply(v, v);
		proj.multiply(v, v);
		
		///Cannot divide by a zero w
		if(v.w == 0.0f)
			return false;
			
		///Transform to window coordinates from clip
		v.divide(v, v.w);
		// Maps NDC [-1, 1] into the viewport and depth into [0, 1]. With vp.x = 0, width 800 and
		// v.x = 0.5, x becomes 600.
		r.set(
			vp.x + (1.0f + v.x) * 0.5f * vp.width, 
			vp.y + (1.0f + v.y) * 0.5f * vp.height,
			(1.0f + v.z) * 0.5f);
			
		return true;
	}
    
    public static boolean unProject(
    	final Mat4x4 modelview, final Mat4x4 projection, final Viewport vp, 
    	final Vec3 win, final Vec3 result)
    {
    	boolean isOk = false;
    	final Mat4x4 imv = new Mat4x4();
    	imv.multiplyProjectionModelview(projection, modelview);
    	
    	try
    	{
	    	// A matrix that inverse rejects with IllegalArgumentException makes this return false
	    	// and leaves result untouched.
	    	imv.inverse(imv);
	    }
	    catch(final IllegalArgumentException ex)
    	{
    		return isOk;
    	}
    	
		// This reverses the mapping in project: window coordinates go back to NDC [-1, 1], and
		// win.z goes from [0, 1] to [-1, 1].
		final Vec4 in = new Vec4(
			((win.x-vp.x)/vp.width)*2.0f-1.0f,
			((win.y-vp.y)/vp.height)*2.0f-1.0f,
			(win.z*2.0f)-1.0f,
			1.0f);
		
    	Vec4 out = new Vec4();
    	imv.multiply(out, in);
    	if(out.w != 0.0f)
    	{
    		final float invW = 1.0f/out.w;
    		// Perspective divide back to world coordinates; a zero w returns false and leaves
    		// result untouched.
    		result.set(out);
    		result.multiply(invW);
    		isOk = true;
    	}
    	
    	return isOk;
    }
    
    public void set(final View that)
    {
    	this.modelview.set(that.modelview);
    	this.projection.set(that.projection);
    	this.viewport.set(that.viewport);
    }
    
    /**
     * Set the viewport into the opengl context.
     */
    public final void setViewport(final IGL gl)
    {
    	final Viewport vp = this.viewport;
    	gl.glViewport(vp.x, vp.y, vp.width, vp.height);
    }
    
    /**
     * The following method calls are helpers to change some values into
     * the opengl matrix and viewport. 
     */
    public final void setViewportAndOrthographic(final IGL gl)
    {
    	// Loads the orthographic matrix whatever mode the projection is in.
    	this.applyViewportAndMatrix(gl, this.projection.getOrthographicMatrix());
    }

    /**
     * The following method calls are helpers to change some values into
     * the opengl matrix and viewport. 
     */
    public final void setViewportAndPerspective(final IGL gl)
    {
    	// Loads the perspective matrix whatever mode the projection is in.
    	this.applyViewportAndMatrix(gl, this.projection.getPerspectiveMatrix());
    }

    /**
     * The following method calls are helpers to change some values into
     * the opengl matrix and viewport. 
     */
    public final void setViewportAndProjection(final IGL gl)
    {
    	this.applyViewportAndMatrix(gl, this.projection.getMatrix());
    }
}
