package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;

/**
 * Grid of the cells of a TableModel under a title row. A cell is the model's own widget when it
 * makes one (TableModelExt), else a label of its value. Pressing a cell selects its row; rows can
 * be hidden through the row visibility array.
 */
public class Table extends Panel
{
	private boolean[] rowVisibility;
	private Widget[][] cells;
	private int selectedRow = -1;

	public Table()
	{
		setLayout(new GridLayout());
	}

	public final int getSelectedRow()
	{
		return selectedRow;
	}

	protected void setSelectedRow(int selectedRow)
	{
		this.selectedRow = selectedRow;
	}

	/** Visibility flag per row, or null without a model. Call onVisibilityChanged after a change. */
	public final boolean[] getRowVisibility()
	{
		return rowVisibility;
	}

	public final void onVisibilityChanged()
	{
		for (int row = 0; cells != null && row < cells.length; row++)
			for (Widget cell : cells[row])
				if (cell != null)
					cell.setVisible(rowVisibility[row]);
	}

	/** Rebuilds the cells from the model; null empties the table. */
	public final void setTableModel(TableModel model)
	{
		removeAll(false);
		selectedRow = -1;
		if (model == null)
		{
			rowVisibility = null;
			cells = null;
			sendNotifyEventChild();
			return;
		}
		final int rows = model.getNumRows(), columns = model.getNumColumns();
		rowVisibility = new boolean[rows];
		cells = new Widget[rows][columns];
		for (int column = 0; column < columns; column++)
		{
			final Label title = new Label(model.getTitle(column));
			title.getConstraint().setGrid(column, 1).setFill(true, true).setWeightX(1);
			add(title, false);
		}
		for (int row = 0; row < rows; row++)
		{
			rowVisibility[row] = true;
			for (int column = 0; column < columns; column++)
			{
				Widget cell = model instanceof TableModelExt ? ((TableModelExt)model).createWidget(row, column) : null;
				if (cell == null)
				{
					cell = new Label(model.getElement(row, column));
					final Object tooltip = model instanceof TableModelExt ? ((TableModelExt)model).getTooltip(row, column) : null;
					if (tooltip != null)
						cell.setTooltip(new Label(tooltip));
				}
				// rows go down from the title row
				cell.getConstraint().setGrid(column, -row);
				cell.getConstraint().setFill(true, true);
				cell.addMouseListener(new RowSelector(row));
				cells[row][column] = cell;
				add(cell, false);
			}
		}
		sendNotifyEventChild();
	}

	/** Selects its row when its cell is pressed. */
	private final class RowSelector implements MouseListener
	{
		private final int row;

		RowSelector(int row)
		{
			this.row = row;
		}

		@Override
		public boolean mousePressed(MouseEvent e)
		{
			setSelectedRow(row);
			return false;
		}

		@Override
		public boolean mouseReleased(MouseEvent e)
		{
			return false;
		}

		@Override
		public boolean mouseClicked(MouseEvent e)
		{
			return false;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}
	}
}
