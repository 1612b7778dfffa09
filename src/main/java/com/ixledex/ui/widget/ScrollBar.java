package com.ixledex.ui.widget;

/**
 * A slider built by passing true to the Slider constructor, with its visible-portion accessors
 * made final.
 */
public class ScrollBar extends Slider {

	public ScrollBar() {
		super(true);
	}

	@Override
	public final int getVisiblePortion() {
		return super.getVisiblePortion();
	}

	@Override
	public final void setVisiblePortion(int visiblePortion) {
		super.setVisiblePortion(visiblePortion);
	}
	
	
}
