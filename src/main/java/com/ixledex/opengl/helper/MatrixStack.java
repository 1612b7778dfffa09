package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;

/**
 * A stack of matrices as glPushMatrix and glPopMatrix keep it. The matrices are kept for reuse,
 * so a matrix returned by peek or push changes with later pushes after a pop.
 */
public final class MatrixStack
{
	private Mat4x4[] matrices = new Mat4x4[0];
	private int depth;
	
	/**
	 * Pushes a copy of the top, or identity when the stack is empty.
	 * 
	 * @return the new top.
	 */
	public final Mat4x4 push()
	{
		final Mat4x4 top = grow();
		if (this.depth > 1)
			top.set(this.matrices[this.depth - 2]);
		else
			top.setIdentity();
		return top;
	}
	
	/**
	 * Pushes a copy of m.
	 */
	public final void push(final Mat4x4 m)
	{
		grow().set(m);
	}
	
	public final void pop()
	{
		this.depth--;
	}
	
	/**
	 * @return the number of matrices on the stack.
	 */
	public final int depth()
	{
		return this.depth;
	}
	
	/**
	 * @return the top, or <code>null</code> when the stack is empty.
	 */
	public final Mat4x4 peek()
	{
		return this.depth > 0 ? this.matrices[this.depth - 1] : null;
	}
	
	/**
	 * Replaces the top with a copy of m, as glLoadMatrix does; an empty stack gets it pushed.
	 */
	public final void set(final Mat4x4 m)
	{
		if (this.depth == 0)
			push(m);
		else
			this.matrices[this.depth - 1].set(m);
	}
	
	public final void clear()
	{
		this.depth = 0;
	}
	
	/**
	 * top = top * m.
	 */
	public final void multiply(final Mat4x4 m)
	{
		final Mat4x4 top = this.matrices[this.depth - 1];
		top.multiply(top, m);
	}
	
	/**
	 * top = top * m, with both taken as affine (see {@link Mat4x4#multiply3x4(Mat4x4, Mat4x4)}).
	 */
	public final void multiply3x4(final Mat4x4 m)
	{
		final Mat4x4 top = this.matrices[this.depth - 1];
		top.multiply3x4(top, m);
	}
	
	private final Mat4x4 grow()
	{
		if (this.depth == this.matrices.length)
		{
			final Mat4x4[] larger = new Mat4x4[this.depth * 2 + 4];
			System.arraycopy(this.matrices, 0, larger, 0, this.depth);
			for (int i = this.depth; i < larger.length; i++)
				larger[i] = new Mat4x4();
			this.matrices = larger;
		}
		return this.matrices[this.depth++];
	}
}
