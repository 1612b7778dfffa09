/*
 * Mutable 3D float vector used both as a value and as scratch storage: most operations write their
 * result into this instance and return it, taking their operands as arguments. Shared constant
 * instances are public, angleOriented borrows a temporary from MemoryAllocator and frees it before
 * returning, and the IData and IValueCopy overloads cast to Vec3 and delegate to the typed
 * methods. Equality compares components with ==, and hashing folds negative zero into positive
 * zero so the two agree.
 */
package com.ixledex.math;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public class Vec3 implements IData
{
    // Shared Vec3s, DO NOT MODIFY, use clone instead if needed
    public static final Vec3 zero = new Vec3(0f, 0f, 0f), one = new Vec3(1f, 1f, 1f), minus_one = new Vec3(-1f, -1f, -1f),
            axisX = new Vec3(1f, 0f, 0f), axisY = new Vec3(0f, 1f, 0f), axisZ = new Vec3(0f, 0f, 1f),
            maxPoint = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE),
            minPoint = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    public float x, y, z;

    public Vec3()
    {
        this(0f, 0f, 0f);
    }
    public Vec3(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 v3()
    {
        return new Vec3();
    }

    public Vec3 add(float x, float y, float z)
    {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }
    public final Vec3 add(Vec3 a)
    {
        x += a.x;
        y += a.y;
        z += a.z;
        return this;
    }
    public final Vec3 add(Vec3 a, Vec3 b)
    {
        x = a.x + b.x;
        y = a.y + b.y;
        z = a.z + b.z;
        return this;
    }
    public final Vec3 addScale(Vec3 a, Vec3 b, float scale)
    {
        // Example: a = (1, 0, 0), b = (0, 2, 0) and scale 0.5 give (1, 1, 0).
        x = a.x + b.x * scale;
        y = a.y + b.y * scale;
        z = a.z + b.z * scale;
        return this;
    }
    public final Vec3 addScale(Vec3 a, Vec3 b, Vec3 scale)
    {
        x = a.x + b.x * scale.x;
        y = a.y + b.y * scale.y;
        z = a.z + b.z * scale.z;
        return this;
    }
    public final float angle(Vec3 a) // Angle between two vectors
    {
        // The cosine is clamped to [-1, 1] because rounding can push it just outside the range
        // acos accepts; if either vector has zero length the ratio is 0/0, NaN passes through
        // Math.min and Math.max unchanged, and a NaN result is reported as 0.
        float dot = dot(a) / (magnitude() * a.magnitude());
        dot = Math.max(-1f, Math.min(1f, dot));
        float result = MathFunc.acos(dot);

        return Float.isNaN(result) ? 0f : result;
    }
    public final float angleOriented(Vec3 a, Vec3 up)
    {
        float result = 0f;

        // The unsigned angle is multiplied by the sign of the cross product's dot with up, so it
        // turns negative when that cross points away from up. A zero angle skips the allocation,
        // and the borrowed vector is handed back to MemoryAllocator before returning.
        float angle = angle(a);

        if(angle != 0f)
        {
            Vec3 cross = MemoryAllocator.allocVec3();
            cross.cross(this, a);
            result = MathFunc.sign(cross.dot(up)) * angle;
            MemoryAllocator.free(cross);
        }

        return result;
    }
    public final Vec3 clone()
    {
        return new Vec3(x, y, z);
    }
    public final Vec3 cross(Vec3 a, Vec3 b)
    {
        // All three components go into locals before assignment, so this may be a or b without
        // corrupting the inputs.
        float x = a.y * b.z - a.z * b.y;
        float y = a.z * b.x - a.x * b.z;
        float z = a.x * b.y - a.y * b.x;

        this.x = x;
        this.y = y;
        this.z = z;

        return this;
    }
    public final float distance(Vec3 a)
    {
        return MathFunc.sqrt(distanceSqr(a));
    }
    public final float distanceSqr(Vec3 a)
    {
        float x = this.x - a.x;
        float y = this.y - a.y;
        float z = this.z - a.z;

        return x * x + y * y + z * z;
    }
    public final Vec3 divide(Vec3 a, float b)
    {
        // Multiplies by the reciprocal of b; a b of 0 yields infinite or NaN components under
        // float rules.
        b = 1f / b;

        x = a.x * b;
        y = a.y * b;
        z = a.z * b;

        return this;
    }
    public final Vec3 divide(Vec3 a, Vec3 b)
    {
        x = a.x / b.x;
        y = a.y / b.y;
        z = a.z / b.z;
        return this;
    }
    public final float dot(Vec3 a)
    {
        return x * a.x + y * a.y + z * a.z;
    }
    @Override
    public final boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        Vec3 vector = (Vec3) o;

        if(vector.x != x)
            return false;
        if(vector.y != y)
            return false;
        if(vector.z != z)
            return false;

        return true;
    }
    public final float get(int axis)
    {
        switch(axis)
        {
            case 0:
                return x;
            case 1:
                return y;
            case 2:
                return z;
            default:
                throw new IllegalArgumentException(Integer.toString(axis));
        }
    }
    public final void get(float[] data)
    {
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }
    public final float getX()
    {
        return x;
    }
    public final float getY()
    {
        return y;
    }
    public final float getZ()
    {
        return z;
    }
    @Override
    public final int hashCode()
    {
        // Adding 0f turns -0f into +0f, so vectors that equals treats as equal (since -0f == 0f)
        // also hash the same.
        long h = 1L + (Float.floatToIntBits(x + 0f) + 31L);

        h += 31L * h + Float.floatToIntBits(y + 0f);
        h += 31L * h + Float.floatToIntBits(z + 0f);

        return (int) (h ^ (h >> 32));
    }
    public final Vec3 interpolate(Vec3 a, Vec3 b, float interp)
    {
        // A null endpoint is replaced by the other, both null zeroes this and returns null, and
        // interp of exactly 0 or 1 copies an endpoint exactly instead of computing a blend.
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
        return interpolateNoCheck(a, b, interp);
    }
    @Override
    public IData interpolate(IData a, IData b, float interp)
    {
        return interpolate((Vec3)a, (Vec3)b, interp);
    }
    @Override
    public Object interpolate(Object a, Object b, float interp)
    {
        return interpolate((Vec3)a, (Vec3)b, interp);
    }
    public final Vec3 interpolateNoCheck(Vec3 a, Vec3 b, float interp)
    {
        // No null or range checks; interp outside 0 to 1 extrapolates, so a = 0, b = 10 at 1.5
        // gives 15 per component.
        x = a.x + ((b.x - a.x) * interp);
        y = a.y + ((b.y - a.y) * interp);
        z = a.z + ((b.z - a.z) * interp);
        return this;
    }
    public final void interpolateNoCheck(Vec3 a, float interp, float[] dest, int index)
    {
        // Blends from this toward a and writes the results to dest at index, index + 1 and index +
        // 2, leaving this unchanged.
        dest[index] = x + ((a.x - x) * interp);
        dest[index + 1] = y + ((a.y - y) * interp);
        dest[index + 2] = z + ((a.z - z) * interp);
    }
    public final Vec3 invert(Vec3 a)
    {
        // Reciprocal per component; a zero component becomes infinite.
        x = 1f / a.x;
        y = 1f / a.y;
        z = 1f / a.z;
        return this;
    }
    public final boolean isUnitVector()
    {
        // True only when all three components equal 1, the value setUnit writes.
        return x == 1 && y == 1 && z == 1;
    }
    public final boolean isZeroVector()
    {
        return x == 0 && y == 0 && z == 0;
    }
    public final float magnitude()
    {
        return MathFunc.sqrt(x * x + y * y + z * z);
    }
    public final Vec3 magnitude(float magnitude)
    {
        // Rescales to the given length. A zero vector stays zero.
        float length = magnitude();
        if(length != 0f)
            multiply(magnitude / length);
        return this;
    }
    public final float magnitudeSqr()
    {
        return x * x + y * y + z * z;
    }
    public final Vec3 max(Vec3 a, Vec3 b)
    {
        x = MathFunc.max(a.x, b.x);
        y = MathFunc.max(a.y, b.y);
        z = MathFunc.max(a.z, b.z);
        return this;
    }
    public final Vec3 min(Vec3 a, Vec3 b)
    {
        x = MathFunc.min(a.x, b.x);
        y = MathFunc.min(a.y, b.y);
        z = MathFunc.min(a.z, b.z);
        return this;
    }
    public final Vec3 multiply(float a)
    {
        x *= a;
        y *= a;
        z *= a;
        return this;
    }
    public final Vec3 multiply(Vec3 a)
    {
        x *= a.x;
        y *= a.y;
        z *= a.z;
        return this;
    }
    public final Vec3 multiply(Vec3 a, float b)
    {
        x = a.x * b;
        y = a.y * b;
        z = a.z * b;
        return this;
    }
    public final Vec3 multiply(Vec3 a, Vec3 b)
    {
        x = a.x * b.x;
        y = a.y * b.y;
        z = a.z * b.z;
        return this;
    }
    public final float normalize()
    {
        return normalize(this);
    }
    public final float normalize(Vec3 a)
    {
        // Stores a scaled to length 1 in this and returns a's original length: (3, 0, 4) becomes
        // (0.6, 0, 0.8) and 5 is returned. A zero vector is copied unchanged rather than divided
        // by zero.
        float magnitude = a.magnitude();

        if(magnitude == 0f)
            set(a);
        else
        {
            float inverse = 1f / magnitude;
            x = a.x * inverse;
            y = a.y * inverse;
            z = a.z * inverse;
        }

        return magnitude;
    }
    public Vec3 project(Vec3 a, Vec3 b)
    {
        // After normalize, dot(b) uses the unit vector now held here, so the result is the part of
        // b along a: a = (2, 0, 0), b = (3, 4, 0) gives (3, 0, 0). A zero a leaves this zero.
        normalize(a);
        multiply(dot(b));
        return this;
    }
    public Vec3 set(float x)
    {
        this.x = x;
        this.y = x;
        this.z = x;
        return this;
    }
    public Vec3 set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
    public final Vec3 set(Vec3 a)
    {
        this.x = a.x;
        this.y = a.y;
        this.z = a.z;
        return this;
    }
    public final Vec3 set(Vec4 a)
    {
        this.x = a.x;
        this.y = a.y;
        this.z = a.z;
        return this;
    }
    public final Vec3 set(float[] a)
    {
        x = a[0];
        y = a[1];
        z = a[2];
        return this;
    }
    @Override
    public IValueCopy set(IValueCopy a)
    {
        return set((Vec3)a);
    }
    public final void set(int axis, float value)
    {
        // Axes 0, 1 and 2 select x, y and z, matching get(int); any other axis throws with the
        // axis number as its message.
        switch(axis)
        {
            case 0:
                x = value;
                break;
            case 1:
                y = value;
                break;
            case 2:
                z = value;
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(axis));
        }
    }
    public final Vec3 setUnit()
    {
        x = 1;
        y = 1;
        z = 1;
        return this;
    }
    public final Vec3 setX(float x)
    {
        this.x = x;
        return this;
    }
    public final Vec3 setY(float y)
    {
        this.y = y;
        return this;
    }
    public final Vec3 setZ(float z)
    {
        this.z = z;
        return this;
    }
    public final Vec3 setZero()
    {
        x = 0;
        y = 0;
        z = 0;
        return this;
    }
    public final Vec3 subtract(Vec3 a)
    {
        x -= a.x;
        y -= a.y;
        z -= a.z;
        return this;
    }
    public final Vec3 subtract(Vec3 a, Vec3 b)
    {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
        return this;
    }
    public final String toString()
    {
        return "Vec3(" + x + ", " + y + ", " + z + ")";
    }
}
