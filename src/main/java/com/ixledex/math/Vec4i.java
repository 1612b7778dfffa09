package com.ixledex.math;

import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

/**
 * Represents a mutable 4 component integer vector. Its mutating methods
 * alter the internal state of the instance and return a reference to it for
 * chaining.
 *
 */
public class Vec4i implements IData {
    /**
     * Fields are public and the methods change them in place, so a shared instance is changed for
     * every holder.
     */
    public int x;
    public int y;
    public int z;
    public int w;
	
    public Vec4i() {
		this(0, 0, 0, 0);
	}
    
    /**
     * Creates a new <code>Vec4i</code> with the given component values.
     * 
     * @param x - The x component value.
     * @param y - The y component value.
     * @param z - The z component value.
     * @param w - The w component value.
     */
    public Vec4i(final int x, final int y, final int z, final int w) {
        super();
        
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    
    /**
     * Adds [vec] to [this].
     * 
     * @param vec - The vector to add.
     * @return A reference to [this] for chaining.
     */
    public final Vec4i add(final Vec4i vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        w += vec.w;
        
        return this;
    }
    
    /**
     * Creates and returns a copy of [this].
     * 
     * @return A clone of [this].
     */
    @Override
    public final Vec4i clone() {
        return new Vec4i(x, y, z, w);
    }
    
    /**
     * Measures the distance from [this] to [vec].
     * 
     * @param vec - The vector used to calculate the distance.
     * @return The measured distance.
     */
    public final float distance(final Vec4i vec) {
        final int x = this.x - vec.x;
        final int y = this.y - vec.y;
        final int z = this.z - vec.z;
        final int w = this.w - vec.w;
        return MathFunc.sqrt(x * x + y * y + z * z + w * w);
    }
    
    /**
     * Divides each of [this] components by [scalar].
     * 
     * @param scalar - The value to divide the components by.
     * @return A reference to [this] for chaining.
     */
    public final Vec4i divide(final float scalar) {
        // Each component is multiplied by the reciprocal, and the compound assignment truncates
        // back to int. For example, x = 7 and scalar 2 gives inv 0.5 and x = 3. When scalar is 0,
        // inv is Infinity: 0 becomes 0 (NaN casts to 0) and positive values become
        // Integer.MAX_VALUE.
        final float inv = 1.0f / scalar;
        x *= inv;
        y *= inv;
        z *= inv;
        w *= inv;
        return this;
    }
    
    /**
     * This is integer division, truncating toward zero. A zero component in vec throws
     * ArithmeticException, and the components before it have already changed.
     */
    public final Vec4i divide(final Vec4i vec) {
        x /= vec.x;
        y /= vec.y;
        z /= vec.z;
        w /= vec.w;
        return this;
    }
 
    /**
     * Calculates the dot product of [this] and [vec].
     * 
     * @param vec - The second operand vector.
     * @return The dot product of this two vectors.
     */
    public final int dot(final Vec4i vec) {
        return (x * vec.x) + (y * vec.y) + (z * vec.z) + (w * vec.w);
    }
    
    @Override
    public final boolean equals(final Object other) {
        // getClass is used, not instanceof, so a subclass instance is never equal to a plain
        // Vec4i.
        if (this != other) {
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            
            final Vec4i vec = (Vec4i)other;
            if (vec.x != x || vec.y != y || vec.z != z || vec.w != w) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Gets the components of [this] as an array of ints.
     * 
     * @return The component values as an array of ints.
     */
    public final int[] get() {
        return new int[] {x, y, z, w};
    }
    
    /**
     * Gets the w component.
     * 
     * @return The w component.
     */
    public final int getW() {
        return w;
    }
    
    /**
     * Gets the x component.
     * 
     * @return The x component.
     */
    public final int getX() {
        return x;
    }
    
    /**
     * Gets the y component.
     * 
     * @return The y component.
     */
    public final int getY() {
        return y;
    }
    
    /**
     * Gets the z component.
     * 
     * @return The z component.
     */
    public final int getZ() {
        return z;
    }
    
    @Override
    public final int hashCode() {
        // This must stay consistent with equals. For example, (1, 2, 3, 4) gives 32*31+2 = 994,
        // then 994*31+3 = 30817, then 30817*31+4 = 955331. The high half is 0, so the hash is
        // 955331.
        long hash = (((x + 31L) * 31L + y) * 31L + z) * 31L + w;
        return (int)(hash ^ (hash >> 32));
    }
    
    /**
     * Linearly interpolates between [start] and [end] by [percent] amount.
     * 
     * @param start - The vector associated with 0%.
     * @param end - The vector associated with an interpolation of 100%.
     * @param percent - The percent to interpolate between [start] and [end].
     * @return A reference to [this] for chaining.
     */
    public Vec4i interpolate(final Vec4i start, final Vec4i end, final float percent) {
        if (start == null) {
            if (end == null) {
                setZero();
                return this;
            }
            return set(end);
        }
        if ((end == null) || percent == 0) {
            return set(start);
        }
        if (percent == 1) {
            return set(end);
        }
        
        // The cast truncates toward zero. For example, start 0, end 10 and percent 0.25 give 2.5,
        // so the result is 2. With end -10 the result is -2. Percent is not clamped, so values
        // outside 0..1 extrapolate.
        x = (int)(start.x + ((end.x - start.x) * percent));
        y = (int)(start.y + ((end.y - start.y) * percent));
        z = (int)(start.z + ((end.z - start.z) * percent));
        w = (int)(start.w + ((end.w - start.w) * percent));
        
        return this;
    }
    
    @Override
    public IData interpolate(final IData start, final IData end, final float percent) {
        return interpolate((Vec4i)start, (Vec4i)end, percent);
    }
    
    @Override
    public Object interpolate(final Object start, final Object end, final float percent) {
        return interpolate((Vec4i)start, (Vec4i)end, percent);
    }
    
    /**
     * Whether or not this instance contains all one values.
     * 
     * @return True if the instance is a unit vector, false otherwise.
     */
    public final boolean isUnitVector() {
        return (x == 1 && y == 1 && z == 1 && w == 1);
    }
    
    /**
     * Whether or not this instance contains all zero values.
     * 
     * @return True if the instance is the zero vector, false otherwise.
     */
    public final boolean isZeroVector() {
        return (x == 0 && y == 0 && z == 0 && w == 0);
    }
    
    /**
     * Gets the length of [this] vector.
     * 
     * @return The length of [this] vector.
     */
    public final float magnitude() {
        return MathFunc.sqrt(magnitudeSqr());
    }
    
    /**
     * <p>
     * Gets the squared magnitude (length) of [this] vector.
     * </p>
     * <p>
     * This is faster than calling [magnitude] so should be used when
     * performing things like distance comparisons.
     * </p>
     * 
     * @return The squared magnitude (length) of [this] vector.
     */
    public final float magnitudeSqr() {
        // The sum is computed in int and only then widened to float, so it wraps for large
        // components before the conversion.
        return (x * x) + (y * y) + (z * z) + (w * w);
    }
    
    /**
     * Multiplies each value of [this] by [scalar].
     * 
     * @param scalar - The value to multiply each component by.
     * @return A reference to [this] for chaining.
     */
    public final Vec4i multiply(final int scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
        w *= scalar;
        return this;
    }
    
    public final Vec4i multiply(final Vec4i vec) {
        x *= vec.x;
        y *= vec.y;
        z *= vec.z;
        w *= vec.w;
        return this;
    }
    
    /**
     * Sets the components of [this].
     * 
     * @param x - The new x component value.
     * @param y - The new y component value.
     * @param z - The new z component value.
     * @param w - The new w component value.
     * @return A reference to [this] for chaining.
     */
    public final Vec4i set(final int x, final int y, final int z, final int w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        
        return this;
    }
    
    /**
     * Copies all the components of the given [vec] to [this].
     * 
     * @param vec - The given [vec] to copy.
     * @return A reference to [this] for chaining.
     */
    public final Vec4i set(final Vec4i vec) {
        x = vec.x;
        y = vec.y;
        z = vec.z;
        w = vec.w;
        
        return this;
    }
    
    @Override
    public IValueCopy set(final IValueCopy copy) {
        return set((Vec4i)copy);
    }
    
    /**
     * Sets the components of [this] to all ones.
     * 
     * @return A reference to [this] for chaining.
     */
    public final Vec4i setUnit() {
        x = 1;
        y = 1;
        z = 1;
        w = 1;
        return this;
    }
    
    /**
     * Sets the w component.
     * 
     * @param w - The new w component value.
     */
    public final Vec4i setW(final int w) {
        this.w = w;
        return this;
    }
    
    /**
     * Sets the x component.
     * 
     * @param x - The new x component value.
     */
    public final Vec4i setX(final int x) {
        this.x = x;
        return this;
    }
    
    /**
     * Sets the y component.
     * 
     * @param y - The new y component value.
     */
    public final Vec4i setY(final int y) {
        this.y = y;
        return this;
    }
    
    /**
     * Sets the z component.
     * 
     * @param z - The new z component value.
     */
    public final Vec4i setZ(final int z) {
        this.z = z;
        return this;
    }
    
    /**
     * Sets the components of [this] to all zeros.
     * 
     * @return A reference to [this] for chaining.
     */
    public final Vec4i setZero() {
        x = 0;
        y = 0;
        z = 0;
        w = 0;
        return this;
    }
    
    public final Vec4i subtract(final Vec4i vec) {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        w -= vec.w;
        return this;
    }
    
    @Override
    public final String toString() {
        return "Vec4i(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
