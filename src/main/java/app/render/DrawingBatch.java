/*
 * Builds and caches a persistent batch of the active line shapes in a drawing's active groups.
 * getBatch walks the groups twice: the first walk only sums index and vertex counts to size the
 * batch, and the second writes the shapes, applying each group's matrix through a private matrix
 * stack. The same batch is returned until destroy frees it.
 */
package app.render;

import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.IShape;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.drawing.ShapeType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;

public final class DrawingBatch implements IDestroyable {

	public Batch batch;
	private int indexCount;
	private int vertexCount;

	private MatrixStack activeStack;
	private final MatrixStack debugStack = new MatrixStack();

	/**
	 * Pass 0 adds a matching shape's index and vertex counts to the totals. Pass 1 writes the
	 * shape into batch with the stack top, or with null when nothing is pushed, so it needs
	 * activeStack set, as getBatch does. A null shapeType matches any type.
	 */
	private void visitShapes(final Drawing drawing, final int pass, final ShapeType shapeType) {
		for (final ShapeGroup g : (Iterable<ShapeGroup>) drawing.getGroups()) {
			if (!g.isActive()) {
				continue;
			}
			final Mat4x4 matrix = g.getMatrix();
			final Transform transform = g.getTransform();
			final boolean canPush = this.activeStack != null && matrix != null && transform != null;
			if (canPush) {
				this.activeStack.push();
				this.activeStack.multiply3x4(matrix);
			}
			for (final IShape s : (Iterable<IShape>) g.getShapes()) {
				if (s.isActive() && (s.getType() == shapeType || shapeType == null)) {
					switch (pass) {
					case 0:
						this.indexCount += s.getNumIndices();
						this.vertexCount += s.getNumVertices();
						break;
					case 1:
						s.fill(this.batch, this.activeStack.depth() == 0 ? null : this.activeStack.peek());
						break;
					}
				}
			}
			if (canPush) {
				this.activeStack.pop();
			}
		}
	}

	public final Object getBatch(final Drawing drawing) {
		if (this.batch != null)
			return this.batch;

		this.indexCount = 0;
		this.vertexCount = 0;

		visitShapes(drawing, 0, ShapeType.Line);
		// With no line indices or vertices, batch stays null and the next call walks the drawing
		// again.
		if (this.indexCount > 0 && this.vertexCount > 0) {
			this.batch = Batch.newPersistent();
			this.batch.reserve(this.vertexCount, this.indexCount, 1);
			this.batch.alloc(false, false, true);

			this.activeStack = this.debugStack;
			visitShapes(drawing, 1, ShapeType.Line);
			this.activeStack = null;
			this.batch.rewind();
		}
		return this.batch;
	}

	@Override
	public final void destroy(final IGL gl) {
		if (this.batch != null) {
			this.batch.destroy(gl);
			this.batch = null;
		}
	}
}
