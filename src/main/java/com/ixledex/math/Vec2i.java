/*
 * Mutable integer 2D vector whose arithmetic methods change this instance and return it, so calls
 * can be chained. Equality and hashing use both components, and the IData and IValueCopy overloads
 * cast their arguments to Vec2i before delegating to the typed methods, so other types throw
 * ClassCastException.
 */
package com.ixledex.math;

import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public class Vec2i implements IData
{
    public int x, y;

    public Vec2i()
    {
        this(0, 0);
    }

    public Vec2i(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final Vec2i add(Vec2i a)
    {
        this.x += a.x;
        this.y += a.y;
        return this;
    }
    public final Vec2i clone()
    {
        return new Vec2i(x, y);
    }
    public final float distance(Vec2i a)
    {
        int x = this.x - a.x;
        int y = this.y - a.y;
        // The sum of squares is computed in int before the square root, so large differences can
        // overflow.
        return MathFunc.sqrt(x * x + y * y);
    }
    public final Vec2i divide(float a)
    {
        // Multiplies by the reciprocal, and compound assignment casts back to int, truncating
        // toward zero: (7, 5) divided by 2 becomes (3, 2).
        a = 1f / a;
        this.x *= a;
        this.y *= a;
        return this;
    }
    public final Vec2i divide(Vec2i a)
    {
        // Integer division per component, truncating toward zero; a zero component in a throws
        // ArithmeticException.
        this.x /= a.x;
        this.y /= a.y;
        return this;
    }
    public final int dot(Vec2i a)
    {
        return x * a.x + y * a.y;
    }
    @Override
    public final boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        Vec2i vector = (Vec2i) o;

        if(vector.x != x)
            return false;
        if(vector.y != y)
            return false;

        return true;
    }
    public final int[] get()
    {
        return new int[] { this.x, this.y };
    }
    public final int getX()
    {
        return this.x;
    }
    public final int getY()
    {
        return this.y;
    }
    @Override
    public final int hashCode()
    {
        // Combines both components in a long: x = 1, y = 2 gives (1 + 31) * 31 + 2 = 994, and for
        // small values the upper half folded in by the shift is zero.
        long h = (x + 31L) * 31L + y;

        return (int) (h ^ (h >> 32));
    }
    @Override
    public IData interpolate(IData a, IData b, float interp)
    {
        return interpolate((Vec2i)a, (Vec2i)b, interp);
    }
    @Override
    public Object interpolate(Object a, Object b, float interp)
    {
        return interpolate((Vec2i)a, (Vec2i)b, interp);
    }
    public Vec2i interpolate(Vec2i a, Vec2i b, float interp)
    {
        // A null endpoint falls back to the other; if both are null this is zeroed but null is
        // returned. Interp of exactly 0 or 1 copies an endpoint, and any other blend is truncated
        // toward zero, so a = (0, 0), b = (10, 5) at 0.25 gives (2, 1).
        if(a == null)
        {
            if(b == null)
            {
                setZero();
                return null;
            }
            return set(b);
        }
        if(b == null || interp == 0)
            return set(a);
        if(interp == 1)
            return set(b);

        x = (int) (a.x + ((b.x - a.x) * interp));
        y = (int) (a.y + ((b.y - a.y) * interp));

        return this;
    }
    public final boolean isUnitVector()
    {
        // True only when both components equal 1, the value setUnit writes.
        return this.x == 1 && this.y == 1;
    }
    public final boolean isZeroVector()
    {
        return this.x == 0 && this.y == 0;
    }
    public final float magnitude()
    {
        return MathFunc.sqrt(magnitudeSqr());
    }
    public final float magnitudeSqr()
    {
        // The int products are widened to float only on return, so the sum itself can overflow.
        return this.x * this.x + this.y * this.y;
    }
    public final Vec2i multiply(int a)
    {
        this.x *= a;
        this.y *= a;
        return this;
    }
    public final Vec2i multiply(Vec2i a)
    {
        this.x *= a.x;
        this.y *= a.y;
        return this;
    }
    public final Vec2i set(int x, int y)
    {
        this.x = x;
        this.y = y;
        return this;
    }
    public final Vec2i set(Vec2i a)
    {
        x = a.x;
        y = a.y;
        return this;
    }
    @Override
    public IValueCopy set(IValueCopy a)
    {
        return set((Vec2i)a);
    }
    public final Vec2i setUnit()
    {
        x = 1;
        y = 1;
        return this;
    }
    public final Vec2i setX(int x)
    {
        this.x = x;
        return this;
    }
    public final Vec2i setY(int y)
    {
        this.y = y;
        return this;
    }
    public final Vec2i setZero()
    {
        x = 0;
        y = 0;
        return this;
    }
    public final Vec2i subtract(Vec2i a)
    {
        x -= a.x;
        y -= a.y;
        return this;
    }
    public final String toString()
    {
        return "Vec2i(" + x + ", " + y + ")";
    }
}
