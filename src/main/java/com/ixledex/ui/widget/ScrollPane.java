package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

/**
 * Shows one contents widget through a window, with a vertical and a horizontal scroll bar shown
 * while the contents do not fit. Vertical values count in pixels from the bottom of the contents
 * (y points up), so a vertical percent of 1 shows their top.
 */
public class ScrollPane extends Panel implements ChangeListener
{
	private final ScrollPaneContainer container = new ScrollPaneContainer(this);
	private final ScrollBar verticalScroll = new ScrollBar();
	private final ScrollBar horizontalScroll = new ScrollBar();
	private Widget contents;
	private float verticalPercent = -1;

	public ScrollPane()
	{
		horizontalScroll.setVertical(false);
		verticalScroll.addChangeListener(this);
		horizontalScroll.addChangeListener(this);
		add(container, false);
		add(verticalScroll, false);
		add(horizontalScroll, true);
	}

	public final ScrollPaneContainer getContainter()
	{
		return container;
	}

	public final ScrollBar getVerticalScroll()
	{
		return verticalScroll;
	}

	public final ScrollBar getHorizontalScroll()
	{
		return horizontalScroll;
	}

	public final void setContents(Widget contents)
	{
		if (this.contents != null)
			container.remove(this.contents);
		this.contents = contents;
		if (contents != null)
			container.add(contents);
	}

	/** The widget becomes the contents. */
	@Override
	public boolean add(Widget widget)
	{
		setContents(widget);
		return widget != null;
	}

	@Override
	public boolean remove(Widget widget)
	{
		if (widget != contents)
			return false;
		setContents(null);
		return true;
	}

	@Override
	public void removeAll()
	{
		setContents(null);
	}

	/** 0 shows the bottom of the contents, 1 their top; kept until the contents are laid out. */
	public final void setVerticalScrollPercent(float percent)
	{
		verticalPercent = percent;
		verticalScroll.setValue(Math.round(verticalScroll.getMaximum() * percent));
	}

	public final void setVerticalScrollStep(int step)
	{
		verticalScroll.setStep(step);
	}

	public final void setHorizontalScrollStep(int step)
	{
		horizontalScroll.setStep(step);
	}

	/** Scrolls so that the step-high band starting this many pixels above the contents' bottom is in view. */
	public final void ensureValueVisible(int value)
	{
		final int top = value + verticalScroll.getStep();
		final int view = container.getHeightOnScreen();
		if (value < verticalScroll.getValue())
			verticalScroll.setValue(value);
		else if (top > verticalScroll.getValue() + view)
			verticalScroll.setValue(top - view);
	}

	/** Scrolls the widget, inside the contents, into view. */
	public final void ensureVisible(Widget widget)
	{
		if (contents == null)
			return;
		final int bottom = widget.getLocationYOnScreen() - contents.getLocationYOnScreen();
		final int view = container.getHeightOnScreen();
		if (bottom < verticalScroll.getValue())
			verticalScroll.setValue(bottom);
		else if (bottom + widget.getHeightOnScreen() > verticalScroll.getValue() + view)
			verticalScroll.setValue(bottom + widget.getHeightOnScreen() - view);
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		placeContents();
	}

	private int barSize()
	{
		return UI.scale(10);
	}

	/** Sizes the window and the bars in the internal viewport, then the contents. */
	private void arrange()
	{
		final Viewport inner = getViewportInternal();
		final int cw = contents != null ? contents.getMinWidthWidget() : 0;
		final int ch = contents != null ? contents.getMinHeightWidget() : 0;
		final int bar = barSize();
		boolean needV = ch > inner.height;
		final boolean needH = cw > inner.width - (needV ? bar : 0);
		needV = ch > inner.height - (needH ? bar : 0);
		final int vw = MathFunc.max(inner.width - (needV ? bar : 0), 0);
		final int vh = MathFunc.max(inner.height - (needH ? bar : 0), 0);
		final int y = needH ? bar : 0;
		container.forceSize(vw, vh);
		container.setLocation(0, y);
		verticalScroll.setVisible(needV);
		horizontalScroll.setVisible(needH);
		verticalScroll.forceSize(bar, vh);
		verticalScroll.setLocation(vw, y);
		horizontalScroll.forceSize(vw, bar);
		horizontalScroll.setLocation(0, 0);
		if (contents != null)
		{
			final int w = MathFunc.max(cw, vw), h = MathFunc.max(ch, vh);
			contents.forceSize(w, h);
			verticalScroll.setVisiblePortion(vh);
			verticalScroll.setMaximum(h - vh);
			horizontalScroll.setVisiblePortion(vw);
			horizontalScroll.setMaximum(w - vw);
			if (verticalPercent >= 0 && h > vh)
			{
				verticalScroll.setValue(Math.round((h - vh) * verticalPercent));
				verticalPercent = -1;
			}
		}
		placeContents();
	}

	private void placeContents()
	{
		if (contents != null)
			contents.setLocation(-horizontalScroll.getValue(), -verticalScroll.getValue());
	}

	@Override
	public void update(UI ui, long timeFrame)
	{
		if (isVisibleHerited())
			arrange();
		super.update(ui, timeFrame);
	}

	/** Contents width, plus a bar when the requested height is too low for them. */
	@Override
	protected void updateMinViewport(Viewport viewport)
	{
		final int cw = contents != null ? contents.getMinWidthWidget() : 0;
		final int ch = contents != null ? contents.getMinHeightWidget() : 0;
		final int h = container.requestedHeight >= 0 ? container.requestedHeight : ch;
		viewport.set(0, 0, cw + (ch > h ? barSize() : 0), h);
	}
}
