/*
 * Draws debug geometry for models: joint points, bone shapes and joint axes across a model
 * hierarchy, plus bounding volumes of skinned geometry or of any boundable. drawSkeleton recurses
 * through child models and passes each joint's absolute matrix, with its parent's, to
 * drawJointAndBones. That method fills the engine renderer's shared batch once per primitive and
 * renders it at once. The volume methods push joint matrices on the modelview stack around
 * drawVolume, and every draw is counted in the renderer's stats. The fields are scratch objects
 * shared by all calls.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class SkeletonDebugDrawer {

	/**
	 * Scratch values reused for every joint so no math objects are allocated per draw; calls share
	 * them, so one draw must finish before another starts.
	 */
	private final Transform jointTransform = new Transform();
	private final Transform parentTransform = new Transform();
	private final Vec3 axisXDir = new Vec3();
	private final Vec3 axisYDir = new Vec3();
	private final Vec3 axisZDir = new Vec3();
	private final Vec3 jointPos = new Vec3();
	private final Quat jointRotation = new Quat();
	private final Vec3 parentPos = new Vec3();
	private final Vec3 jointMid = new Vec3();
	private final Vec3 boneDir = new Vec3();
	private final Vec3 tipA = new Vec3();
	private final Vec3 tipB = new Vec3();
	private final Vec3 tipC = new Vec3();
	private final Plane boneBasePlane = new Plane();
	private final Renderer renderer;

	public SkeletonDebugDrawer(final Renderer renderer2) {
		this.renderer = renderer2;
	}

	/**
	 * A hidden or culled model is skipped together with its whole subtree. Joints are drawn only
	 * when there is both a skeleton and absolute matrices, and the render mode bits read below
	 * choose among points, bones and axes.
	 */
	final void drawSkeleton(final Model model, final int renderMode) {
		if (!model.isVisibleAndNotCulled()) {
			return;
		}
		final IGL gl = this.renderer.stateCache.gl;
		final Skeleton skel = model.skeleton;

		final MatrixStack modelViewStack = gl.getGLc().getModelview();

		if (skel != null) {
			final JointMotion pose = skel.getBindPose();
			final Mat4x4[] absoluteMatrices = model.skeletonAbsoluteMatrices;
			if (absoluteMatrices != null) {
				final Mat4x4 matrix = model.getMatrix();
				final Transform transform = model.getTransform();
				// The model matrix is pushed so joint positions land in the model's space; push
				// and pop are paired under the same condition.
				final boolean canPush = matrix != null && transform != null;
				if (canPush) {
					modelViewStack.push();
					modelViewStack.multiply3x4(matrix);
				}
				final Joint[] joints = pose.joints;
				for (int ji = 0; ji < joints.length; ++ji) {
					final Mat4x4 absoluteMatrix = absoluteMatrices[ji];
					final Joint joint = joints[ji];
					final int parentIdx = joint.getParent();
					final Mat4x4 parentAbsoluteMatrix;
					// A parent index of -1 marks a root joint, which gets a null parent matrix and
					// so no bone; absoluteMatrices is indexed in step with the bind pose joints.
					if (parentIdx == -1) {
						parentAbsoluteMatrix = null;
					} else {
						parentAbsoluteMatrix = absoluteMatrices[parentIdx];
					}
					final boolean drawBones = (renderMode & 0x2000) != 0;
					final boolean drawPoints = (renderMode & 0x4000) != 0;
					final boolean drawAxes = (renderMode & 0x8000) != 0;
					drawJointAndBones(gl, this.renderer.stateCache, this.jointTransform, absoluteMatrix, this.parentTransform, parentAbsoluteMatrix, drawBones, drawPoints, drawAxes);
				}
				if (canPush) {
					modelViewStack.pop();
				}
			}
		}

		// Children are still visited when this model has no skeleton or matrices.
		for (int i = 0; i < model.getChilds().size(); ++i) {
			final Model childModel = (Model) model.getChilds().get(i);
			drawSkeleton(childModel, renderMode);
		}
	}

	/**
	 * Reads the joint position and, if present, its rotation from the matrix, then draws up to
	 * three primitives in turn. A matrix that setMatrix rejects is logged and the joint is
	 * skipped; a rejected parent matrix also skips the axes.
	 */
	private void drawJointAndBones(final IGL gl, final GLStateCache glState, final Transform jointTransform2, final Mat4x4 jointMatrix, final Transform parentTransform2, final Mat4x4 parentJointMatrix, final boolean drawBones, final boolean drawPoints, final boolean drawAxes) {
		try {
			jointTransform2.setMatrix(jointMatrix);
		} catch (final Throwable e) {
			Log.printStack(e);
			return;
		}
		jointTransform2.getPosition(this.jointPos);
		final Quat jointQuat = this.jointTransform.hasRotation() ? jointTransform2.getRotation(this.jointRotation) : null;
		final Vec3 pos = this.jointPos;

		final IxleDex engine = IxleDex.get();
		final Renderer renderer2 = engine.getRenderer();
		final Batch tmpBatch = renderer2.getBatch();
		// axis length: 1 unless a bone was drawn, then a fifth of the bone length
		float dist = 1.0f, scale;
		if (drawPoints) {
			gl.glPointSize(5.0f);

			// Each primitive runs the same cycle on the shared batch: reserve, alloc, write
			// vertices and indices, rewind, render, count in stats, then free before the next
			// primitive reuses it.
			tmpBatch.reserve(1, 1, 0);
			tmpBatch.alloc(false, false, false);

			tmpBatch.putVertex(Batch.pos(this.jointPos), null, null, null);
			tmpBatch.putIndex(0);

			tmpBatch.rewind();
			tmpBatch.render(gl, false, false);
			this.renderer.stats.newBatch(tmpBatch.getNumIndices(), tmpBatch.getNumVertices());
			tmpBatch.free();

			gl.glPointSize(1.0f);
		}
		if (drawBones && parentJointMatrix != null) {
			try {
				parentTransform2.setMatrix(parentJointMatrix);
			} catch (final Throwable e) {
				Log.printStack(e);
				return;
			}
			parentTransform2.getPosition(this.parentPos);
			this.boneDir.subtract(this.jointPos, this.parentPos);
			// Example: a parent at (0,0,0) and a joint at (0,10,0) give boneDir (0,1,0) and a
			// length of 10, so scale is 1, jointMid is (0,1,0) and dist becomes 2 for the axes.
			dist = this.boneDir.normalize();
			scale = dist * 0.1f;
			this.jointMid.addScale(this.parentPos, this.boneDir, scale);
			dist *= 0.2f;
			this.boneBasePlane.setFromNormal(this.boneDir, this.jointMid);
			// axisXDir comes from the parent position, the X axis and the plane through jointMid
			// normal to the bone; once it is made relative to jointMid and normalized, it serves
			// as a unit side direction, and axisYDir, the cross product, is perpendicular to the
			// bone and to it.
			this.boneBasePlane.projectAlongDirection(this.axisXDir, this.parentPos, this.axisXDir.set(1.0f, 0.0f, 0.0f), true);
			this.axisXDir.subtract(this.jointMid);
			this.axisXDir.normalize();
			this.axisYDir.cross(this.boneDir, this.axisXDir);

			this.axisXDir.multiply(scale);
			this.axisYDir.multiply(scale);

			// Both side vectors now have length scale. The vertices are 0 joint, 1 parent, 2
			// jointMid+X, 3 jointMid+Y, 4 jointMid-X and 5 jointMid-Y; boneDir is reused to hold
			// vertex 2, and the fifteen indices below form five triples over them.
			this.boneDir.add(this.jointMid, this.axisXDir);
			this.tipA.add(this.jointMid, this.axisYDir);
			this.tipB.subtract(this.jointMid, this.axisXDir);
			this.tipC.subtract(this.jointMid, this.axisYDir);

			tmpBatch.reserve(6, 5 * 3, 3);
			tmpBatch.alloc(false, false, false);

			tmpBatch.putVertex(Batch.pos(this.jointPos), null, null, null);
			tmpBatch.putVertex(Batch.pos(this.parentPos), null, null, null);
			tmpBatch.putVertex(Batch.pos(this.boneDir), null, null, null);
			tmpBatch.putVertex(Batch.pos(this.tipA), null, null, null);
			tmpBatch.putVertex(Batch.pos(this.tipB), null, null, null);
			tmpBatch.putVertex(Batch.pos(this.tipC), null, null, null);

			tmpBatch.putIndex(0);
			tmpBatch.putIndex(2);
			tmpBatch.putIndex(1);

			tmpBatch.putIndex(3);
			tmpBatch.putIndex(0);
			tmpBatch.putIndex(4);

			tmpBatch.putIndex(1);
			tmpBatch.putIndex(5);
			tmpBatch.putIndex(0);

			tmpBatch.putIndex(1);
			tmpBatch.putIndex(2);
			tmpBatch.putIndex(3);

			tmpBatch.putIndex(4);
			tmpBatch.putIndex(5);
			tmpBatch.putIndex(2);

			tmpBatch.rewind();
			tmpBatch.render(gl, false, false);
			this.renderer.stats.newBatch(tmpBatch.getNumIndices(), tmpBatch.getNumVertices());
			tmpBatch.free();
		}
		// Axes are drawn only when the joint has a rotation. axisXDir and axisYDir are overwritten
		// here, and each axis is a red, green or blue line of length dist starting at the joint.
		if (drawAxes && jointQuat != null) {
			jointQuat.rotate(this.axisXDir, Vec3.axisX);
			jointQuat.rotate(this.axisYDir, Vec3.axisY);
			jointQuat.rotate(this.axisZDir, Vec3.axisZ);
			final Vec3 tipX = this.axisXDir.addScale(pos, this.axisXDir, dist);
			final Vec3 tipY = this.axisYDir.addScale(pos, this.axisYDir, dist);
			final Vec3 tipZ = this.axisZDir.addScale(pos, this.axisZDir, dist);

			tmpBatch.reserve(6, 6, 1);
			tmpBatch.alloc(false, false, true);

			tmpBatch.putVertex(Batch.pos(pos), null, null, Batch.packColor(Color4.red));
			tmpBatch.putVertex(Batch.pos(tipX), null, null, Batch.packColor(Color4.red));
			tmpBatch.putVertex(Batch.pos(pos), null, null, Batch.packColor(Color4.green));
			tmpBatch.putVertex(Batch.pos(tipY), null, null, Batch.packColor(Color4.green));
			tmpBatch.putVertex(Batch.pos(pos), null, null, Batch.packColor(Color4.blue));
			tmpBatch.putVertex(Batch.pos(tipZ), null, null, Batch.packColor(Color4.blue));
			tmpBatch.putIndices();

			tmpBatch.rewind();
			tmpBatch.render(gl, false, false);
			this.renderer.stats.newBatch(tmpBatch.getNumIndices(), tmpBatch.getNumVertices());
			tmpBatch.free();

			glState.resetColor();
		}
	}

	/**
	 * Draws skin bounds only when render mode bit 0x20000 is set, and only for geometries that are
	 * visible, skinned and not already drawing their own bounding volume.
	 */
	final void drawMeshBounds(final Mesh mesh) {
		final boolean drawSkinBounds = (this.renderer.renderOptions.getRenderMode() & 0x20000) != 0;
		if (!drawSkinBounds) {
			return;
		}
		final Array geoms = mesh.getGeometries();
		for (int g = 0; g < geoms.size(); ++g) {
			final GeometryData geom = (GeometryData) geoms.get(g);
			if (geom.isDrawBoundingVolume() || !geom.isVisibleAndNotCulled() || !geom.getVertices().hasSkinning()) {
				continue;
			}
			drawSkinBounds(geom);
		}
	}

	/**
	 * Gets per-bone volumes of the configured type for the current model's skeleton and draws each
	 * inside its skinning matrix, so renderer.currentModel must be set. The flag and skinning
	 * checks repeat those in drawMeshBounds, so direct calls are filtered as well.
	 */
	final void drawSkinBounds(final GeometryData geometry) {
		final boolean drawSkinBounds = (this.renderer.renderOptions.getRenderMode() & 0x20000) != 0;
		if (!drawSkinBounds) {
			return;
		}
		final SkinData skin = geometry.getVertices().skin;
		if (!geometry.getVertices().hasSkinning()) {
			return;
		}
		final IGL gl = this.renderer.stateCache.gl;

		final int volumeOptions = this.renderer.renderOptions.getBoundingVolumeOptions();
		final VolumeType volumeType = VolumeOptions.getType(volumeOptions);
		final IVolume[] bvs = skin.getBoneBvs(this.renderer.currentModel.skeleton, geometry, volumeType);
		if (bvs == null) {
			return;
		}
		final MatrixStack modelViewStack = gl.getGLc().getModelview();
		final Mat4x4[] skinningMatrices = this.renderer.currentModel.skinMatrices;
		for (int ji = 0; ji < bvs.length; ++ji) {
			final IVolume bv = bvs[ji];
			if (bv == null) {
				continue;
			}
			// Volumes and skinning matrices share the joint index ji; without matrices a volume is
			// drawn untransformed, and push and pop stay paired.
			final Mat4x4 jointMatrix = skinningMatrices == null ? null : skinningMatrices[ji];
			if (jointMatrix != null) {
				modelViewStack.push();
				modelViewStack.multiply(jointMatrix);

			}
			drawVolume(bv, true);
			if (jointMatrix != null) {
				modelViewStack.pop();
			}
		}
	}

	/**
	 * Lighting and blending are turned off and the color is reset before drawing; frameCounter
	 * advances on each call.
	 */
	final void drawBoundable(final IBoundable boundable) {
		final GLStateCache glState = this.renderer.stateCache;
		final int volumeOptions = this.renderer.renderOptions.getBoundingVolumeOptions();
		++this.renderer.frameCounter;

		glState.disableLighting();
		glState.disableBlend();
		glState.resetColorWithOpacity();

		drawVolume(boundable.getVolume(volumeOptions), true);
	}

	/**
	 * A null volume draws a unit axis with 4-wide lines, then restores width 1, and counts six
	 * indices and six vertices, two per axis line. Otherwise the counts come from the built volume
	 * batch.
	 */
	final void drawVolume(final IVolume volume, final boolean filled) {
		final IGL gl = this.renderer.stateCache.gl;
		final int indexCount, vertexCount;
		if (volume == null) {
			gl.glLineWidth(4.0f);
			Shapes.renderOnce(gl, Shapes.createAxis(null, 1.0f), null);
			gl.glLineWidth(1.0f);
			indexCount = 3 * 2;
			vertexCount = 2 * 3;
		} else {
			final Batch batch = Shapes.createBoundingVolume(null, volume, filled, 8, null);
			Shapes.renderOnce(gl, batch, null);
			indexCount = batch.getNumIndicesWritten();
			vertexCount = batch.getNumVerticesWritten();
		}
		this.renderer.stats.newBatch(indexCount, vertexCount, this.renderer.stateCache.blendEnabled);
	}
}
