package com.ixledex.renderer;

import com.ixledex.drawing.Drawing;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import app.render.DrawingBatch;

import java.nio.Buffer;

/**
 * Renderer for a {@link Drawing}
 * 
 */
public final class DrawingRenderer {

	private DrawingRenderer() {
	}

	/**
	 * Creates a DrawingBatch the first time it is needed. The cast assumes hwData holds a
	 * DrawingBatch if it was already set.
	 */
	private static DrawingBatch getOrAllocHwData(final Drawing drawing) {
		// -- Obtain or create __HW data
		if ( drawing.hwData == null ) {
			drawing.hwData = new DrawingBatch();
		}

		return (DrawingBatch)drawing.hwData;
	}

	/**
	 * Computes the oriented volumes of the Drawing when requested.
	 * 
	 * @param drawing
	 * @param requestedTypes
	 *            the {@link VolumeType} to calculate.
	 */
	public static void computeOrientedVolumes(final Drawing drawing, final int requestedTypes) {
		final boolean isBox = VolumeOptions.isOfType(requestedTypes, VolumeType.BOX);
		final boolean isSphere = VolumeOptions.isOfType(requestedTypes, VolumeType.SPHERE);
		final boolean isCylinder = VolumeOptions.isOfType(requestedTypes, VolumeType.CYLINDER);
		final boolean isCapsule = VolumeOptions.isOfType(requestedTypes, VolumeType.CAPSULE);
		// The batch is fetched only when at least one volume type was requested. Otherwise no
		// hardware data is created.
		if ( isBox || isSphere || isCylinder || isCapsule ) {
			final DrawingBatch drawingBatch = getOrAllocHwData(drawing);
			final Object batchObject = drawingBatch.getBatch(drawing);
			if ( batchObject != null ) {
				final Batch batch = (Batch)batchObject;
				// The array is sized from batch.numVertices, and the bulk get fills raw() from the
				// buffer's current position.
				final Vec3Array vertices = new Vec3Array(batch.numVertices);
				// The bulk get advances the position, so the old position is restored for later
				// readers of the same buffer. The Buffer cast calls the base-class position(int).
				final int currentPos = batch.vertexBuffer.position();
				batch.vertexBuffer.get(vertices.raw());
				((Buffer)batch.vertexBuffer).position(currentPos);

				if ( isBox ) {
					drawing.setOrientedVolume(VolumeType.BOX, VolumeComputer.compute(VolumeType.BOX, vertices));
				}
				if ( isSphere ) {
					drawing.setOrientedVolume(VolumeType.SPHERE, VolumeComputer.compute(VolumeType.SPHERE, vertices));
				}
				if ( isCylinder ) {
					drawing.setOrientedVolume(VolumeType.CYLINDER, VolumeComputer.compute(VolumeType.CYLINDER, vertices));
				}
				if ( isCapsule ) {
					drawing.setOrientedVolume(VolumeType.CAPSULE, VolumeComputer.compute(VolumeType.CAPSULE, vertices));
				}
			}
		}
	}

	/**
	 * Renders the specified {@link Drawing} object via the specified
	 * {@link Renderer renderer}.
	 * <p>
	 * This method automatically creates {@link Drawing#hwData hardware data}
	 * specific for this renderer.
	 * 
	 * @param renderer
	 *            {@link Renderer to render the Drawing fragment}.
	 * @param drawing
	 *            {@link Drawing} object to render.
	 */
	public static void render(final Renderer renderer, final Drawing drawing) {
		// Hardware data is attached even when the drawing is hidden or culled.
		final DrawingBatch drawingBatch = getOrAllocHwData(drawing);
		if ( drawing.isVisibleAndNotCulled() ) {
			// The return value is not used here. Rendering reads the batch field afterwards and
			// draws nothing while it is null.
			drawingBatch.getBatch(drawing);
			if ( drawingBatch.batch != null ) {
				renderer.render(drawingBatch.batch, drawing.getTransform(), false, false, null, 1);
			}
		}
	}
}
