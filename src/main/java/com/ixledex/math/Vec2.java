package com.ixledex.math;

import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

/**
 * 2 components vector
 *
 */
public class Vec2 implements IData {

	public Vec2() {
		this(0f, 0f);
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds x and y to this
	 */
	public Vec2 add(float x, float y) {
		this.x += x;
		this.y += y;
		return this;
	}

	/**
	 * Adds this and v
	 */
	public final Vec2 add(Vec2 v) {
		this.x += v.x;
		this.y += v.y;
		return this;
	}

	/**
	 * Adds a and b into this
	 */
	public final Vec2 add(Vec2 a, Vec2 b) {
		this.x = a.x + b.x;
		this.y = a.y + b.y;
		return this;
	}

	/**
	 * Sets this to to + from * scale
	 */
	public final Vec2 addScale(Vec2 to, Vec2 from, float scale) {
		this.x = to.x + (from.x * scale);
		this.y = to.y + (from.y * scale);
		return this;
	}

	/**
	 * Sets this to to + from * scale, component-wise
	 */
	public final Vec2 addScale(Vec2 to, Vec2 from, Vec2 scale) {
		this.x = to.x + (from.x * scale.x);
		this.y = to.y + (from.y * scale.y);
		return this;
	}

	@Override
	public final Vec2 clone() {
		return new Vec2(this.x, this.y);
	}

	/**
	 * How far this and v are positioned from each other
	 */
	public final float distance(Vec2 v) {
		return MathFunc.sqrt(distanceSqr(v));
	}

	/**
	 * Squared version of Vec2#distance(Vec2)
	 */
	public final float distanceSqr(Vec2 v) {
		float diffX = this.x - v.x, diffY = this.y - v.y;
		return (diffX * diffX) + (diffY * diffY);
	}

	/**
	 * Divides a with b
	 */
	public final Vec2 divide(Vec2 a, float b) {
		// Uses one division and two multiplications, so results can differ in the last bit from
		// dividing each component by b.
		float invB = 1f / b;
		this.x = a.x * invB;
		this.y = a.y * invB;
		return this;
	}

	/**
	 * Divides a with b
	 */
	public final Vec2 divide(Vec2 a, Vec2 b) {
		this.x = a.x / b.x;
		this.y = a.y / b.y;
		return this;
	}

	/**
	 * Returns the dot product between this and v without normalizing
	 */
	public final float dot(Vec2 v) {
		return (this.x * v.x) + (this.y * v.y);
	}

	/**
	 * Checks if this and o is equal
	 */
	public final boolean equals(Object o) {
		// Uses float ==, so 0f equals -0f, and a vector holding NaN equals only itself through the
		// identity check.
		if(this == o)
			return true;
		// Exact class match, so a subclass instance never equals a plain Vec2.
		if((o == null) || (getClass() != o.getClass()))
			return false;
		Vec2 point = (Vec2) o;
		return (point.x == this.x) && (point.y == this.y);
	}

	/**
	 * Returns a new array containing the Vec2 components in the order: x, y
	 */
	public final float[] get() {
		return new float[]{this.x, this.y,};
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	@Override
	public final int hashCode() {
		final long prime = 31;
		long result = 1;
		result += prime + Float.floatToIntBits(x + 0f);
		result += (prime * result) + Float.floatToIntBits(y + 0f);
		return (int) (result ^ (result >> 32));
	}

	/**
	 * Linearly interpolates between a and b, given the progress. (alpha is 0.0 1.0)
	 * <br>
	 * If progress is 0.0, this will be a, if progress is 1.0 this will be b
	 * <br>
	 * If both a and b are null, this is set to zero and null is returned
	 */
	public final Vec2 interpolate(Vec2 a, Vec2 b, float alpha) {
		// Returns null rather than this in this case, so callers that chain the result must check
		// it.
		if((a == null) && (b == null)) {
			setZero();
			return null;
		}
		// When only one input is present, it is copied whatever alpha is. At alpha 0 or 1 the
		// endpoint is copied exactly, with no rounding from the lerp.
		if((a == null) || (b == null) || (alpha == 0f)) {
			return set(a != null ? a : b);
		} else if(alpha == 1f) {
			return set(b);
		} else {
			return interpolateNoCheck(a, b, alpha);
		}
	}

	@Override
	public IData interpolate(IData a, IData b, float alpha) {
		// Throws ClassCastException for arguments that are not Vec2. Null arguments pass through
		// to the null handling.
		return interpolate((Vec2) a, (Vec2) b, alpha);
	}

	@Override
	public Object interpolate(Object a, Object b, float alpha) {
		return interpolate((Vec2) a, (Vec2) b, alpha);
	}

	/**
	 * Same as Vec2#interpolate(Vec2, Vec2, float) except it assumes that both a and b are not null
	 */
	public final Vec2 interpolateNoCheck(Vec2 a, Vec2 b, float alpha) {
		this.x = a.x + ((b.x - a.x) * alpha);
		this.y = a.y + ((b.y - a.y) * alpha);
		return this;
	}

	/**
	 * Linearly interpolates this and to, given the progress. (alpha is 0.0 1.0), and writes the result to output at offset
	 */
	public final void interpolateNoCheck(Vec2 to, float alpha, float[] output, int offset) {
		output[offset] = this.x + ((to.x - this.x) * alpha);
		output[offset + 1] = this.y + ((to.y - this.y) * alpha);
	}

	/**
	 * The result is lerp * scale + add. For this.x 0, to.x 10, alpha 0.5, scaleX 2 and addX 1 the
	 * result is 11.
	 */
	public final void interpolateScaleAddNoCheck(Vec2 to, float alpha, float scaleX, float scaleY, float addX, float addY, float[] output, int offset) {
		output[offset] = ((this.x + ((to.x - this.x) * alpha)) * scaleX) + addX;
		output[offset + 1] = ((this.y + ((to.y - this.y) * alpha)) * scaleY) + addY;
	}

	/**
	 * Sets this to the inversed values of a
	 */
	public final Vec2 invert(Vec2 a) {
		// Each component is inverted on its own. A zero component gives an infinity, as float
		// division does.
		this.x = 1f / a.x;
		this.y = 1f / a.y;
		return this;
	}

	/**
	 * Checks if all the components of the vector is equal to 1
	 */
	public final boolean isUnitVector() {
		return (this.x == 1f) && (this.y == 1f);
	}

	/**
	 * Checks if all the components of the vector is 0
	 */
	public final boolean isZeroVector() {
		return (this.x == 0f) && (this.y == 0f);
	}

	/**
	 * Returns the length of this, is sqrt((this.x*this.x) + (this.y*this.y))
	 */
	public final float magnitude() {
		return MathFunc.sqrt(magnitudeSqr());
	}

	/**
	 * Modifies the len to magnitude by multiplying this vector
	 */
	public final Vec2 magnitude(float len) {
		float magnitude = magnitude();
		if(magnitude != 0f)
			multiply(len / magnitude);
		return this;
	}

	/**
	 * Squared version of Vec2#magnitude()
	 */
	public final float magnitudeSqr() {
		return (this.x * this.x) + (this.y * this.y);
	}

	/**
	 * Sets this to the component-wise maximum of a and b
	 */
	public final Vec2 max(Vec2 a, Vec2 b) {
		this.x = MathFunc.max(a.x, b.x);
		this.y = MathFunc.max(a.y, b.y);
		return this;
	}

	/**
	 * Sets this to the component-wise minimum of a and b
	 */
	public final Vec2 min(Vec2 a, Vec2 b) {
		this.x = MathFunc.min(a.x, b.x);
		this.y = MathFunc.min(a.y, b.y);
		return this;
	}

	/**
	 * Multiplies this by scalar
	 */
	public final Vec2 multiply(float scalar) {
		this.x *= scalar;
		this.y *= scalar;
		return this;
	}

	/**
	 * Multiplies this by m
	 */
	public final Vec2 multiply(Vec2 m) {
		this.x *= m.x;
		this.y *= m.y;
		return this;
	}

	/**
	 * Multiplies a by scalar
	 */
	public final Vec2 multiply(Vec2 a, float scalar) {
		this.x = a.x * scalar;
		this.y = a.y * scalar;
		return this;
	}

	/**
	 * Multiplies a by b
	 */
	public final Vec2 multiply(Vec2 a, Vec2 b) {
		this.x = a.x * b.x;
		this.y = a.y * b.y;
		return this;
	}

	/**
	 * Normalizes this, returns the old length of this
	 */
	public final float normalize() {
		// A zero vector is left unchanged and 0 is returned. For (3, 4) the method returns 5 and
		// this becomes (0.6, 0.8).
		float magnitude = magnitude();
		if(magnitude != 0f) {
			float invLength = 1f / magnitude;
			this.x *= invLength;
			this.y *= invLength;
		}
		return magnitude;
	}

	/**
	 * Sets this x and y to that of x and y respectively
	 */
	public final Vec2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Sets this x and y to that of v.x and v.y respectively
	 */
	public final Vec2 set(Vec2 v) {
		this.x = v.x;
		this.y = v.y;
		return this;
	}

	@Override
	public IValueCopy set(IValueCopy value) {
		// Throws ClassCastException when value is not a Vec2.
		return set((Vec2) value);
	}

	/**
	 * Sets this to a unit vector (1f, 1f)
	 */
	public final Vec2 setUnit() {
		this.x = 1f;
		this.y = 1f;
		return this;
	}

	/**
	 * Sets the x component of this
	 */
	public final Vec2 setX(float x) {
		this.x = x;
		return this;
	}

	/**
	 * Sets the y component of this
	 */
	public final Vec2 setY(float y) {
		this.y = y;
		return this;
	}

	/**
	 * Sets this to a zero vector (0f, 0f)
	 */
	public final Vec2 setZero() {
		this.x = 0f;
		this.y = 0f;
		return this;
	}

	/**
	 * Subtracts this by v
	 */
	public final Vec2 subtract(Vec2 v) {
		this.x -= v.x;
		this.y -= v.y;
		return this;
	}

	/**
	 * Subtracts a by b
	 */
	public final Vec2 subtract(Vec2 a, Vec2 b) {
		this.x = a.x - b.x;
		this.y = a.y - b.y;
		return this;
	}

	/**
	 * Returns a string representation of this
	 */
	public final String toString() {
		return "Vec2(" + x + ", " + y + ")";
	}

	/**
	 * The first component
	 */
	public float x;

	/**
	 * The second component
	 */
	public float y;

	/**
	 * A vector where all the components is 0
	 */
	public static final Vec2 zero = new Vec2(0f, 0f);

	/**
	 * A vector where all the components is 1
	 */
	public static final Vec2 one = new Vec2(1f, 1f);

}
