package com.ixledex.math;

import java.util.Arrays;

/**
 * Fixed count of 3D points packed as x,y,z triples in one float array; element i is at indices
 * 3i to 3i+2.
 */
public final class Vec3Array implements Cloneable
{
    public final int length;
    private final float[] coords;

    public Vec3Array(int length)
    {
        this.length = length;
        coords = new float[length * 3];
    }
    /**
     * The given array becomes the backing store without a copy.
     */
    public Vec3Array(float[] coords)
    {
        if((coords.length % 3) != 0)
            throw new IllegalArgumentException();
        this.length = coords.length / 3;
        this.coords = coords;
    }

    public final void add(int index, Vec3 a)
    {
        index *= 3;
        coords[index] += a.x;
        coords[index + 1] += a.y;
        coords[index + 2] += a.z;
    }
    /** Adds a to every element. */
    public final void add(Vec3 a)
    {
        for(int i = 0; i < coords.length; i += 3)
        {
            coords[i] += a.x;
            coords[i + 1] += a.y;
            coords[i + 2] += a.z;
        }
    }
    public final void addScale(Vec3Array a, float b)
    {
        for(int i = 0; i < coords.length; ++i)
            coords[i] += a.coords[i] * b;
    }
    public final Vec3Array clone()
    {
        return new Vec3Array(coords.clone());
    }
    /**
     * Keeps the elements whose flag is set; length is the number of set flags.
     */
    public final Vec3Array filter(boolean[] filter, int length)
    {
        Vec3Array filtered = new Vec3Array(length);
        int offset = 0;
        for(int i = 0; i < this.length; ++i)
        {
            if(filter[i])
                filtered.set(this, i, offset++);
        }
        return filtered;
    }
    public final Vec3 get(int index, Vec3 item)
    {
        index *= 3;
        return item.set(coords[index], coords[index + 1], coords[index + 2]);
    }
    /**
     * this[i] = a[i] + (b[i] - a[i]) * interp for the a.length elements, each brought to unit
     * length when normalize is set. a or b may be this.
     */
    public final Vec3Array interpolate(Vec3Array a, Vec3Array b, float interp, boolean normalize)
    {
        for(int i = 0; i < a.coords.length; ++i)
            coords[i] = a.coords[i] + (b.coords[i] - a.coords[i]) * interp;
        if(normalize)
            for(int i = 0; i < a.length; ++i)
                normalize(i);
        return this;
    }
    /** Multiplies every element by a, axis by axis. */
    public final void multiply(Vec3 a)
    {
        for(int i = 0; i < coords.length; i += 3)
        {
            coords[i] *= a.x;
            coords[i + 1] *= a.y;
            coords[i + 2] *= a.z;
        }
    }
    /**
     * Transforms every element by m: as a point, or as a normal (3x3 part only, then brought to
     * unit length) when asNormal is set.
     */
    public final void multiply(Mat4x4 m, boolean asNormal)
    {
        if(asNormal)
        {
            transform(m, true);
            return;
        }
        Vec3 v = new Vec3();
        for(int i = 0; i < length; ++i)
            set(i, m.multiply(v, get(i, v)));
    }
    /**
     * Transforms every element by the 3x3 part of m, as a direction, then brings it to unit length
     * when normalize is set.
     */
    public final void transform(Mat4x4 m, boolean normalize)
    {
        Vec3 v = new Vec3();
        for(int i = 0; i < length; ++i)
        {
            m.transform(v, get(i, v));
            if(normalize)
                v.normalize();
            set(i, v);
        }
    }
    public final void normalize(int index)
    {
        Vec3 v = get(index, new Vec3());
        v.normalize();
        set(index, v);
    }
    public final float[] raw()
    {
        return coords;
    }
    public final void set(int index, Vec3 v)
    {
        index *= 3;
        coords[index] = v.x;
        coords[index + 1] = v.y;
        coords[index + 2] = v.z;
    }
    public final void set(Vec3Array source, int src, int dest)
    {
        System.arraycopy(source.coords, src * 3, coords, dest * 3, 3);
    }
    /**
     * Copies all source.length elements of source from element src into this from element dest.
     */
    public final void setElements(Vec3Array source, int src, int dest)
    {
        System.arraycopy(source.coords, src * 3, coords, dest * 3, source.length * 3);
    }
    /** Needs at least 3 * length floats in the given array. */
    public final void setElements(float[] coords)
    {
        System.arraycopy(coords, 0, this.coords, 0, length * 3);
    }
    public final void setX(int index, float x)
    {
        coords[index * 3] = x;
    }
    public final void setY(int index, float y)
    {
        coords[index * 3 + 1] = y;
    }
    public final void setZ(int index, float z)
    {
        coords[index * 3 + 2] = z;
    }
    public final void setZero()
    {
        Arrays.fill(coords, 0f);
    }
    public final void setZero(int index)
    {
        index *= 3;
        coords[index] = 0f;
        coords[index + 1] = 0f;
        coords[index + 2] = 0f;
    }
    public final void subtract(Vec3Array a)
    {
        if(length != a.length)
            throw new IllegalArgumentException();
        for(int i = 0; i < coords.length; ++i)
            coords[i] -= a.coords[i];
    }
    /** Turns Z-up points to Y-up: (x, y, z) becomes (x, z, -y). */
    public final void swapAxis()
    {
        for(int i = 0; i < coords.length; i += 3)
        {
            float y = coords[i + 1];
            coords[i + 1] = coords[i + 2];
            coords[i + 2] = -y;
        }
    }
}
