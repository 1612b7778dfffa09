/*
 * Stores a fixed number of 2D points in one float array, interleaved as x0, y0, x1, y1, so element
 * i sits in slots 2i and 2i + 1, and every indexed method shifts the index left by one to reach
 * them. Values move in and out through caller-supplied Vec2 objects, other Vec2Arrays or raw float
 * arrays. The arithmetic and copy methods change this array in place, while clone and filter
 * return new arrays.
 */
package com.ixledex.math;

import java.util.Arrays;

public final class Vec2Array implements Cloneable
{
    /**
     * Count of points, not floats; the backing array holds twice this many values.
     */
    public final int length;
    private final float[] coords;

    public Vec2Array(int length)
    {
        this.length = length;
        coords = new float[(length << 1)];
    }
    /**
     * Wraps the given array without copying it, so writes through either reference are seen by
     * both; an odd length throws because the last x would have no y.
     */
    public Vec2Array(float[] coords)
    {
        if((coords.length % 2) != 0)
            throw new IllegalArgumentException();
        this.length = coords.length / 2;
        this.coords = coords;
    }

    public final void add(int index, Vec2 a)
    {
        index <<= 1;

        coords[index] += a.x;
        coords[index + 1] += a.y;
    }
    /**
     * Adds b times each element of a to the matching element here; a must hold at least length
     * elements, and any extra are ignored.
     */
    public final void addScale(Vec2Array a, float b)
    {
        for(int i = 0; i < length; ++i)
        {
            int index = (i << 1);
            coords[index] += a.coords[index] * b;
            coords[index + 1] += a.coords[index + 1] * b;
        }
    }
    public final Vec2Array clone()
    {
        Vec2Array clone = new Vec2Array(length);

        System.arraycopy(coords, 0, clone.coords, 0, coords.length);

        return clone;
    }
    /**
     * Copies the elements whose flag is true, in order, into a new array of the given length,
     * which must equal the number of true flags; flags {true, false, true} with length 2 put
     * elements 0 and 2 into slots 0 and 1.
     */
    public final Vec2Array filter(boolean[] filter, int length)
    {
        Vec2Array filtered = new Vec2Array(length);
        int offset = 0;
        Vec2 item = new Vec2();

        for(int i = 0; i < this.length; ++i)
        {
            if(filter[i])
            {
                get(i, item);
                filtered.set(offset++, item);
            }
        }

        return filtered;
    }
    public final Vec2 get(int index, Vec2 item)
    {
        index <<= 1;
        item.x = coords[index];
        item.y = coords[index + 1];
        return item;
    }
    /**
     * Reuses two scratch Vec2s for the whole loop, which runs over a.length elements; when a and b
     * are the same object there is nothing to blend, so its coordinates are copied unless this
     * already is a.
     */
    public final Vec2Array interpolate(Vec2Array a, Vec2Array b, float interp)
    {
        if(a == b)
        {
            if(this != a)
                setElements(a.coords);
        }
        else
        {
            Vec2 aItem = new Vec2();
            Vec2 bItem = new Vec2();

            for(int i = 0; i < a.length; ++i)
            {
                a.get(i, aItem);
                b.get(i, bItem);
                aItem.interpolate(aItem, bItem, interp);
                set(i, aItem);
            }
        }
        return this;
    }
    /**
     * Alternative to getter for when performance is of the essence.
     * Note: Manipulating the values of the returned array changes this array's coordinates directly!
     * @return The backing array with coordinate data (do not modify the array, use setters instead)
     */
    public final float[] raw()
    {
        return coords;
    }
    public final void set(int index, Vec2 coords)
    {
        index <<= 1;

        this.coords[index] = coords.x;
        this.coords[index + 1] = coords.y;
    }
    public final void set(Vec2Array source, int src, int dest)
    {
        src <<= 1;
        dest <<= 1;

        this.coords[dest] = source.coords[src];
        this.coords[dest + 1] = source.coords[src + 1];
    }
    public final void setElements(Vec2Array source, int src, int dest)
    {
        // The count copied is source.length elements, starting at element src of source and at
        // element dest here.
        System.arraycopy(source.coords, (src << 1), coords, (dest << 1), (source.length << 1));
    }
    public final void setElements(Iterable<Vec2> coords)
    {
        // Items are written in iteration order from element 0; elements past the last item keep
        // their values, and more items than length throws.
        int i = 0;
        for (Vec2 item : coords)
        {
            int elem = (i++) << 1;
            this.coords[elem] = item.x;
            this.coords[elem + 1] = item.y;
        }
    }
    public final void setElements(float[] coords)
    {
        System.arraycopy(coords, 0, this.coords, 0, (length << 1));
    }
    public final void setZero()
    {
        Arrays.fill(coords, 0f);
    }
    public final void setZero(int index)
    {
        index <<= 1;
        coords[index] = 0f;
        coords[index + 1] = 0f;
    }
    public final void subtract(Vec2Array a)
    {
        // Unlike addScale, both arrays must have exactly the same element count.
        if(length != a.length)
            throw new IllegalArgumentException();

        for(int i = 0; i < length; ++i)
        {
            int elem = (i << 1);
            coords[elem] -= a.coords[elem];
            coords[elem + 1] -= a.coords[elem + 1];
        }
    }
}
