/*
 * Asset library whose map is plain, or concurrent when requested.
 */
package com.ixledex.model.asset;

public class AnimGraphLibrary extends AssetLibrary {
    public AnimGraphLibrary() {
        this(false);
    }

    public AnimGraphLibrary(boolean concurrent) {
        super(concurrent);
    }
}
