package com.ixledex.renderer;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

/**
 * Renderer which puts the joint names onto the projected joint positions
 * of a model and its children.
 * 
 */
public class JointNameRenderer {
	/**
	 * These scratch objects are reused on every call, so one instance must not render from two
	 * threads at once.
	 */
	private final Transform transform = new Transform();

	private final Mat4x4 matrix = new Mat4x4();

	private final Vec3 translation = new Vec3();

	private final MatrixStack matrixStack = new MatrixStack();

	private final BatchProfile batchProfile = new BatchProfile();

	private final float[] color = { 1f, 1f, 1f, 1f };

	/**
	 * FontPackets are pooled and reused across calls instead of being allocated for every joint
	 * each frame.
	 */
	private final Array packetPool = new Array(64);

	/** Renders the joint names of the model and its children. */
	private final void renderJointNames(final IGL gl, final IFont font, final View view, final Model model) {
		if ( font == null ) { return; }

		// A model with no meshes from getMeshes(0) is processed even when it is not visible, so
		// its children are still visited. Children of a hidden model that has meshes are skipped.
		if ( model.isVisibleAndNotCulled() || model.getMeshes(0).isEmpty() ) {
			final Skeleton skeleton = model.skeleton;

			if ( skeleton != null ) {
				final JointMotion bindPose = skeleton.getBindPose();
				final Mat4x4[] skeletonAbsoluteMatrices = model.skeletonAbsoluteMatrices;

				if ( skeletonAbsoluteMatrices != null ) {
					model.getTransform(transform);
					// The push happens only for a non-identity transform, and the pop below must
					// use the same condition.
					final boolean applyTransform = !transform.isIdentity();

					if ( applyTransform ) {
						matrixStack.push();
						matrixStack.multiply3x4(transform.getMatrix(matrix));
					}

					final Joint[] joints = bindPose.joints;
					final FontPacket[] packets = new FontPacket[joints.length];
					int numIndices = 0;
					int numVertices = 0;
					for (int i = 0; i < joints.length; i++) {
						final Joint joint = joints[i];
						// skeletonAbsoluteMatrices is indexed in the same order as the bind-pose
						// joints, so it needs at least joints.length entries.
						final Mat4x4 jointMatrix = skeletonAbsoluteMatrices[i];

						FontPacket fontPacket = packetPool.isEmpty() ? new FontPacket(null, null, new Vec3()) : (FontPacket)packetPool.removeLast();
						Vec3 jointPosition = fontPacket.getPos();

						jointMatrix.getTranslationWorld(this.translation);
						matrixStack.peek().transform(this.translation, this.translation);
						view.project(translation, jointPosition);
						// Shifts the label 4 pixels to the right of the joint and makes it
						// relative to the viewport origin. z is flattened to 0.
						jointPosition.set(jointPosition.x + 4f - view.viewport.x, jointPosition.y - view.viewport.y, 0f);

						fontPacket.set(joint.getName(), Anchor.Left, jointPosition, null, -1, color, false, false);

						packets[i] = fontPacket;
						// -- estimated geometry of the rendered name
						numIndices += (joint.getName().length() << 1) * 3;
						numVertices += (joint.getName().length() << 1) + 2;
					}
					font.render(gl, packets, false);
					// The packets go back to the pool right after font.render, so the font must
					// not keep them past the call.
					for (FontPacket packet : packets) {
						packetPool.add(packet);
					}
					batchProfile.newBatch(numIndices, numVertices);

					if ( applyTransform ) {
						matrixStack.pop();
					}
				}
			}

			for (Model subModel : (Iterable<Model>)model.getChilds()) {
				renderJointNames(gl, font, view, subModel);
			}
		}
	}

	/**
	 * Renders the joints names of the specified {@link Model}.
	 * 
	 * @param iglApi
	 *            IGL api
	 * @param font
	 *            font to use for rendering the text.
	 * @param view
	 *            {@link View} to use to project the model space into viewport
	 *            space.
	 * @param model
	 *            model to render
	 * @return a {@link BatchProfile batch profile} giving an overview what was
	 *         rendered.
	 */
	public final BatchProfile render(final IGLApi iglApi, final IFont font, final SceneView view, final Model model) {
		// The same profile object is returned on every call and reset here, so callers must copy
		// it (for example with add) before rendering again.
		batchProfile.reset();

		matrixStack.clear();
		// An identity base matrix keeps peek() valid when no model transform is pushed.
		matrixStack.push(matrix.setIdentity());

		final View cameraView = view.getView();
		// -- Setup view
		ViewHelper.beginOrtho(iglApi, cameraView.viewport);

		renderJointNames(iglApi.getGL(), font, cameraView, model);

		ViewHelper.endOrtho(iglApi);

		return batchProfile;
	}
}
