package com.ixledex.visibility;

/**
 * How a volume lies against a frustum or another volume.
 */
public enum IntersectTest
{
	Inside,
	Outside,
	Intersect
}
