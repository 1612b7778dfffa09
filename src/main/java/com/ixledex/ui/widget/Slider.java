package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

/**
 * Value between 0 and a maximum, set by pressing or dragging along the bar. The knob covers the
 * visible portion of the range, so a scroll bar shows how much of its contents is in view.
 * Change listeners hear each new value.
 */
public class Slider extends Widget
{
	private static final float[] knobColor = { 0.55f, 0.6f, 0.7f, 1f };

	private final boolean scrollBar;
	private boolean vertical;
	private int value, maximum, visiblePortion, step = 1;

	/** A slider (not a scroll bar), as a UI file declares one. */
	public Slider()
	{
		this(false);
	}

	/** @param scrollBar takes the scroll bar styles instead of the slider ones */
	public Slider(boolean scrollBar)
	{
		this.scrollBar = scrollBar;
		setVertical(true);
	}

	public final void setVertical(boolean vertical)
	{
		this.vertical = vertical;
		setStyle(scrollBar ? (vertical ? "scrollBarV-default" : "scrollBarH-default")
				: (vertical ? "sliderVertical-default" : "sliderHorizontal-default"));
	}

	public int getVisiblePortion()
	{
		return visiblePortion;
	}

	public void setVisiblePortion(int visiblePortion)
	{
		this.visiblePortion = MathFunc.max(visiblePortion, 0);
	}

	public final int getStep()
	{
		return step;
	}

	public final void setStep(int step)
	{
		this.step = MathFunc.max(step, 1);
	}

	public final int getMaximum()
	{
		return maximum;
	}

	/** The value is clamped into the new range. */
	public final void setMaximum(int maximum)
	{
		this.maximum = MathFunc.max(maximum, 0);
		setValue(value);
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}

	public final int getValue()
	{
		return value;
	}

	/** Clamps to [0, maximum] and tells the change listeners when the value moves. */
	public final void setValue(int value)
	{
		value = MathFunc.clamp(value, 0, maximum);
		if (this.value != value)
		{
			this.value = value;
			fireChange();
		}
	}

	/** Length in pixels of the knob along the bar. */
	private int knobLength(int length)
	{
		final int total = maximum + visiblePortion;
		return total <= 0 ? length : MathFunc.max(length * MathFunc.max(visiblePortion, step) / total, MathFunc.min(length, UI.scale(8)));
	}

	/** Puts the knob's centre under the pointer. */
	private void moveTo(MouseEvent e)
	{
		final int length = vertical ? getHeightOnScreen() : getWidthOnScreen();
		final int pos = vertical ? e.getY() - getLocationYOnScreen() : e.getX() - getLocationXOnScreen();
		final int free = length - knobLength(length);
		if (free > 0)
			setValue((int)((long)(pos - (length - free) / 2) * maximum / free));
	}

	@Override
	protected boolean onMousePressed(UI ui, MouseEvent e)
	{
		moveTo(e);
		return true;
	}

	@Override
	protected boolean onMouseDragged(UI ui, MouseEvent e)
	{
		moveTo(e);
		return true;
	}

	@Override
	protected void renderGL(UI ui)
	{
		super.renderGL(ui);
		final int length = vertical ? getHeightOnScreen() : getWidthOnScreen();
		final int knob = knobLength(length);
		final int at = maximum == 0 ? 0 : (int)((long)(length - knob) * value / maximum);
		final int x = getLocationXOnScreen(), y = getLocationYOnScreen();
		if (vertical)
			ui.getSpriteRenderer().renderRect(x, y + at, getWidthOnScreen(), knob, knobColor, isEnabledHerited() ? 1 : getDisableFade());
		else
			ui.getSpriteRenderer().renderRect(x + at, y, knob, getHeightOnScreen(), knobColor, isEnabledHerited() ? 1 : getDisableFade());
	}
}
