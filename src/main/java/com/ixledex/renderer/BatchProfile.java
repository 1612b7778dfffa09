/*
 * Accumulates rendering statistics. Each newBatch call counts one batch, optionally as
 * transparent, and adds its index and vertex counts; add merges another profile's totals into this
 * one, and reset zeroes every counter so the profile can be reused.
 */
package com.ixledex.renderer;

/**
 * Receives and counts the number of batches rendered.
 *
 */
public class BatchProfile {

	private int numBatches = 0;
	private int numBatchesTransparent = 0;
	private int numIndices = 0;
	private int numVertices = 0;

	public final void add(final BatchProfile other) {
		this.numBatches += other.numBatches;
		this.numBatchesTransparent += other.numBatchesTransparent;
		this.numIndices += other.numIndices;
		this.numVertices += other.numVertices;
	}

	public final int getNumBatches() {
		return numBatches;
	}

	public final int getNumBatchesTransparent() {
		return numBatchesTransparent;
	}

	public final int getNumIndices() {
		return numIndices;
	}

	public final int getNumVertices() {
		return numVertices;
	}

	/**
	 * Records an opaque batch; for example, newBatch(6, 4) adds 1 batch, 0 transparent batches, 6
	 * indices and 4 vertices.
	 */
	public final void newBatch(final int numIndices, final int numVertices) {
		newBatch(numIndices, numVertices, false);
	}

	public final void newBatch(final int numIndices, final int numVertices, final boolean transparent) {
		this.numBatches++;
		this.numBatchesTransparent += transparent ? 1 : 0;
		this.numIndices += numIndices;
		this.numVertices += numVertices;
	}

	public final void reset() {
		this.numBatches = 0;
		this.numBatchesTransparent = 0;
		this.numIndices = 0;
		this.numVertices = 0;
	}

}
