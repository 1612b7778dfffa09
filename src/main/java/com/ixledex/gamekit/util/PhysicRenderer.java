package com.ixledex.gamekit.util;

import app.render.ContactDebugCallback;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;

/**
 * Draws collision shapes and contacts for debugging: each box, sphere, capsule and cylinder as its
 * bounding volume, compound shapes through their children, placed by the collision object's
 * transform. Convex hulls, triangle meshes and planes are not drawn.
 */
public final class PhysicRenderer {
	private static final int SEGMENTS = 12;
	
	private final boolean filled;
	private final Batch batch;
	private final Box box = new Box(new Vec3(), new Vec3());
	private final Sphere sphere = new Sphere(new Vec3(), 0f);
	private final Capsule capsule = new Capsule(new Vec3(), 0f, 0f);
	private final Cylinder cylinder = new Cylinder(new Vec3(), 0f, 0f);
	private final Transform transform = new Transform();
	private final Mat4x4 matrix = new Mat4x4();
	
	/**
	 * @param filled draw solid volumes instead of outlines.
	 * @param batch the batch to build each shape in, or null for a new one per shape.
	 */
	public PhysicRenderer(boolean filled, Batch batch) {
		this.filled = filled;
		this.batch = batch;
	}
	
	/**
	 * Draws the contact points of the last step, each as a line along its impulse.
	 */
	public static void drawCollisionContactsDebug(Renderer renderer, PhysicWorld world) {
		world.getContactPoints(new ContactDebugCallback(renderer));
	}
	
	/**
	 * @param renderState the state to draw with.
	 * @param placed place the shape by the object's world transform, else draw it at the origin.
	 * @param scale scale of the drawn shape.
	 * @param color the colour, or null for green while the object is active and blue while it
	 *            sleeps.
	 * @param children draw the children of compound shapes.
	 */
	public void drawCollisionObjectDebug(Renderer renderer, CollisionObject object, RenderState renderState, boolean placed,
			float scale, Color4 color, boolean children) {
		final CollisionShape shape = object.getCollisionShape();
		if(shape == null) {
			return;
		}
		renderer.setRenderState(renderState);
		final GLc glc = renderer.getCurrentContext().getGL().getGLc();
		glc.setColor(color != null ? color : object.isActive() ? Color4.green : Color4.blue);
		final MatrixStack modelview = glc.getModelview();
		modelview.push();
		if(placed) {
			modelview.multiply(object.getWorldTransform(transform).getMatrix(matrix));
		}
		modelview.peek().scale(new Vec3(scale, scale, scale));
		drawShape(renderer, shape, modelview, children);
		modelview.pop();
		glc.setColor(Color4.white);
	}
	
	private void drawShape(Renderer renderer, CollisionShape shape, MatrixStack modelview, boolean children) {
		final IVolume volume;
		switch(shape.getType()) {
		case box:
			shape.getBox(box);
			volume = box;
			break;
		case sphere:
			shape.getSphere(sphere);
			volume = sphere;
			break;
		case capsule:
			shape.getCapsule(capsule);
			volume = capsule;
			break;
		case cylinder:
			shape.getCylinder(cylinder);
			volume = cylinder;
			break;
		case compound:
			for(int i = 0;children && i < shape.getNumChildShapes();i++) {
				modelview.push();
				shape.getChildTransform(i, transform);
				modelview.multiply(transform.getMatrix(matrix));
				drawShape(renderer, shape.getChildShape(i), modelview, true);
				modelview.pop();
			}
			return;
		default:
			return;
		}
		Shapes.renderOnce(renderer, Shapes.createBoundingVolume(batch, volume, filled, SEGMENTS, null));
	}
}
