package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * Places each visible child in the cells its Constraint names: columns by gridX from left to
 * right, rows by gridY from bottom to top (y points up). A column is as wide as its widest child
 * at minimum width; space left over goes to the columns (rows) by their largest weightX (weightY),
 * or stays at the right (bottom) when no weight is set. A child fills its cells when asked,
 * otherwise it keeps its preferred size and sits at its constraint's anchor.
 */
public class GridLayout implements ILayout
{
	private static final Point offset = new Point();
	private static final Size cellSize = new Size();
	private static final Size childSize = new Size();

	private int minX, minY;
	private int[] widths, heights;
	private float[] weightsX, weightsY;

	public GridLayout()
	{
	}

	/** Fills the column widths, row heights and weights from the visible children. */
	private void measure(Panel panel)
	{
		int maxX = 0, maxY = 0;
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		final int n = panel.getNumWidgets();
		for (int i = 0; i < n; i++)
		{
			final Widget w = panel.getWidget(i);
			if (w == null || !w.isVisible())
				continue;
			final Constraint c = w.getConstraint();
			minX = MathFunc.min(minX, c.gridX);
			minY = MathFunc.min(minY, c.gridY);
			maxX = MathFunc.max(maxX, c.gridX + MathFunc.max(c.gridWidth, 1));
			maxY = MathFunc.max(maxY, c.gridY + MathFunc.max(c.gridHeight, 1));
		}
		if (minX == Integer.MAX_VALUE)
		{
			minX = minY = 0;
			maxX = maxY = 0;
		}
		widths = new int[maxX - minX];
		heights = new int[maxY - minY];
		weightsX = new float[widths.length];
		weightsY = new float[heights.length];
		// single cells first, then spans widen their last cell where they do not fit
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < n; i++)
			{
				final Widget w = panel.getWidget(i);
				if (w == null || !w.isVisible())
					continue;
				final Constraint c = w.getConstraint();
				final int spanX = MathFunc.max(c.gridWidth, 1), spanY = MathFunc.max(c.gridHeight, 1);
				final int x = c.gridX - minX, y = c.gridY - minY;
				if ((pass == 0) == (spanX == 1))
					widen(widths, x, spanX, w.getMinWidthWidget());
				if ((pass == 0) == (spanY == 1))
					widen(heights, y, spanY, w.getMinHeightWidget());
				weightsX[x + spanX - 1] = Math.max(weightsX[x + spanX - 1], c.weightX);
				weightsY[y + spanY - 1] = Math.max(weightsY[y + spanY - 1], c.weightY);
			}
		}
	}

	private static void widen(int[] sizes, int start, int span, int min)
	{
		final int missing = min - sum(sizes, start, span);
		if (missing > 0)
			sizes[start + span - 1] += missing;
	}

	private static int sum(int[] sizes, int start, int count)
	{
		int s = 0;
		for (int i = start; i < start + count; i++)
			s += sizes[i];
		return s;
	}

	/** Shares extra pixels out by weight; the last weighted cell takes the rounding rest. */
	private static void spread(int[] sizes, float[] weights, int extra)
	{
		float total = 0;
		int last = -1;
		for (int i = 0; i < weights.length; i++)
		{
			total += weights[i];
			if (weights[i] > 0)
				last = i;
		}
		if (extra <= 0 || total <= 0)
			return;
		int given = 0;
		for (int i = 0; i < sizes.length; i++)
		{
			final int add = i == last ? extra - given : (int)(extra * weights[i] / total);
			sizes[i] += add;
			given += add;
		}
	}

	@Override
	public void resolve(Panel panel)
	{
		measure(panel);
		final Viewport inner = panel.getViewportInternal();
		spread(widths, weightsX, inner.width - sum(widths, 0, widths.length));
		spread(heights, weightsY, inner.height - sum(heights, 0, heights.length));
		// without weight the grid keeps to the top left of the panel
		final int top = inner.y + inner.height;
		final int bottom = top - sum(heights, 0, heights.length);
		final int n = panel.getNumWidgets();
		for (int i = 0; i < n; i++)
		{
			final Widget w = panel.getWidget(i);
			if (w == null || !w.isVisible())
				continue;
			final Constraint c = w.getConstraint();
			final int x = c.gridX - minX, y = c.gridY - minY;
			final int spanX = MathFunc.max(c.gridWidth, 1), spanY = MathFunc.max(c.gridHeight, 1);
			cellSize.set(sum(widths, x, spanX), sum(heights, y, spanY));
			int cw = c.fillWidth ? cellSize.width : MathFunc.min(w.getPreferredWidth(), cellSize.width);
			int ch = c.fillHeight ? cellSize.height : MathFunc.min(w.getPreferredHeight(), cellSize.height);
			if (w.getMaxWidth() > 0)
				cw = MathFunc.min(cw, w.getMaxWidth());
			if (w.getMaxHeight() > 0)
				ch = MathFunc.min(ch, w.getMaxHeight());
			childSize.set(cw, ch);
			(c.anchor != null ? c.anchor : Anchor.BotLeft).getCenteringOffset(offset, cellSize, childSize);
			final int sx = inner.x + sum(widths, 0, x) + offset.x;
			final int sy = bottom + sum(heights, 0, y) + offset.y;
			w.setSizeOnScreen(cw, ch);
			place(w, sx, sy, inner);
		}
	}

	/** Sets the location that puts the child's corner at (sx, sy) on screen. */
	private static void place(Widget w, int sx, int sy, Viewport parent)
	{
		parent.getSize(cellSize);
		w.getLocationRefAnchor().getPositioningOffset(offset, cellSize);
		int lx = sx - parent.x + offset.x;
		int ly = sy - parent.y + offset.y;
		childSize.set(w.getWidthOnScreen(), w.getHeightOnScreen());
		w.getLocationAnchor().getPositioningOffset(offset, childSize);
		w.setLocation(lx - offset.x, ly - offset.y);
	}

	@Override
	public void resolveMinViewport(Panel panel, Viewport viewport)
	{
		measure(panel);
		viewport.set(0, 0, sum(widths, 0, widths.length), sum(heights, 0, heights.length));
	}
}
