/*
 * Holds the reader flags and copies them from another instance through set. Equality and hashing
 * go through the flags array, which lists all ten flags in a fixed order. Two instances are equal
 * exactly when every flag matches. A new flag has to be added to set and to flags, or copies will
 * drop it and equality will ignore it.
 */
package com.ixledex.model.reader;

import java.util.Arrays;

/**
 * Reader-specific flags of {@link ModelReaderSettings}: material fixes applied by postProcess and
 * switches read by single format readers. All are off by default.
 */
public final class Options {
	public boolean ignoreBlackMaterialFix;
	public boolean useDiffuseAlpha;
	public boolean forceAlphaTest;
	public boolean twoSided;
	public boolean cullBackFace;
	public boolean reader3dsSwapPosition;
	public boolean readerMd3SwapPosition;
	public boolean readerDaeNormals;
	public boolean readerDaeFixBadsidedNormals;
	public boolean readerFbxExtractTexture;

	/**
	 * Copies each flag by value, so changing o afterwards leaves this instance as it is.
	 */
	public void set (Options o) {
		ignoreBlackMaterialFix = o.ignoreBlackMaterialFix;
		useDiffuseAlpha = o.useDiffuseAlpha;
		forceAlphaTest = o.forceAlphaTest;
		twoSided = o.twoSided;
		cullBackFace = o.cullBackFace;
		reader3dsSwapPosition = o.reader3dsSwapPosition;
		readerMd3SwapPosition = o.readerMd3SwapPosition;
		readerDaeNormals = o.readerDaeNormals;
		readerDaeFixBadsidedNormals = o.readerDaeFixBadsidedNormals;
		readerFbxExtractTexture = o.readerFbxExtractTexture;
	}

	public boolean isIgnoreBlackMaterialFix () {
		return ignoreBlackMaterialFix;
	}

	public boolean isUseDiffuseAlpha () {
		return useDiffuseAlpha;
	}

	public boolean isForceAlphaTest () {
		return forceAlphaTest;
	}

	public boolean isTwoSided () {
		return twoSided;
	}

	public boolean isCullBackFace () {
		return cullBackFace;
	}

	public boolean isReader3dsSwapPosition () {
		return reader3dsSwapPosition;
	}

	public boolean isReaderMd3SwapPosition () {
		return readerMd3SwapPosition;
	}

	public boolean isReaderDaeNormals () {
		return readerDaeNormals;
	}

	public boolean isReaderDaeFixBadsidedNormals () {
		return readerDaeFixBadsidedNormals;
	}

	public boolean isReaderFbxExtractTexture () {
		return readerFbxExtractTexture;
	}

	/**
	 * Builds a new array on each call; equals compares it position by position, and hashCode uses
	 * the same array so it agrees with equals.
	 */
	private boolean[] flags () {
		return new boolean[] {ignoreBlackMaterialFix, useDiffuseAlpha, forceAlphaTest, twoSided, cullBackFace,
			reader3dsSwapPosition, readerMd3SwapPosition, readerDaeNormals, readerDaeFixBadsidedNormals,
			readerFbxExtractTexture};
	}

	@Override
	public boolean equals (Object o) {
		return o instanceof Options && Arrays.equals(flags(), ((Options)o).flags());
	}

	@Override
	public int hashCode () {
		return Arrays.hashCode(flags());
	}
}
