/*
 * Holds the outputs of a material: an optional node that modifies vertex position, with a flag for
 * whether it works in eye space, a screen-space flag, and one or more nodes that feed the fragment
 * outputs. The first fragment node doubles as the fragment colour, so setFragColor stores a
 * one-element array and getFragColor reads slot 0.
 */
package com.ixledex.material.graph;

public class MaterialGraph extends Object {
	private GraphNode positionModifier;
	private boolean positionModifierInEyeSpace;
	private boolean screenSpace;
	private GraphNode[] fragDatas;
	public MaterialGraph()
	{
	}
	public final GraphNode getFragColor()
	{
		return fragDatas == null ? null : fragDatas[0];
	}
	public final GraphNode[] getFragDatas()
	{
		return fragDatas;
	}
	public final GraphNode getPositionModifier()
	{
		return positionModifier;
	}
	public final boolean isPositionModifierInEyeSpace()
	{
		return positionModifierInEyeSpace;
	}
	public boolean isScreenSpace()
	{
		return screenSpace;
	}
	public final void setFragColor(GraphNode node)
	{
		setFragDatas(node == null ? null : new GraphNode[] { node });
	}
	public final void setFragDatas(GraphNode[] fragDatas)
	{
		// A null array clears the outputs, but an empty one is rejected so that slot 0 exists
		// whenever the array is non-null.
		if(fragDatas != null && fragDatas.length == 0)
			throw new java.lang.IllegalArgumentException();
		this.fragDatas = fragDatas;
	}
	public final void setPositionModifier(GraphNode positionModifier)
	{
		this.positionModifier = positionModifier;
	}
	public final void setPositionModifierInEyeSpace(boolean positionModifierInEyeSpace)
	{
		this.positionModifierInEyeSpace = positionModifierInEyeSpace;
	}
	public void setScreenSpace(boolean screenSpace)
	{
		this.screenSpace = screenSpace;
	}
}
