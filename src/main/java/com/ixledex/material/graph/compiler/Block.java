/*
 * Pairs the vertex and fragment code of one compiled node with the user uniforms and attributes it
 * adds, and gathers the declarations those code blocks need.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

public final class Block {
	public CodeBlock vertex = null, fragment = null;
	public final Array userUniforms = new Array(0), userAttributes = new Array(0);
	protected Block alternative = null;
	public Block() {
	}
	protected final void getDeclarations(Compiler compiler, Array result, boolean forDeclarationBlock) {
		// Both declaration methods throw if the compiler reports this block's alternative as
		// active, so they may only be called while that alternative is not in use.
		if(compiler.isBlockActif(this.alternative))
			throw new IllegalStateException();
		// The flag swaps which side contributes fully: true takes the vertex side's varyings,
		// uniform keys and declarations plus only the fragment varyings; false does the reverse.
		if(forDeclarationBlock) {
			if(vertex != null)
				vertex.getLocalDeclarations(result);
			if(fragment != null)
				fragment.getGlobalDeclarations(result);
		} else {
			if(vertex != null)
				vertex.getGlobalDeclarations(result);
			if(fragment != null)
				fragment.getLocalDeclarations(result);
		}
	}
	protected final void getGlobalDeclarations(Compiler compiler, Array result) {
		if(compiler.isBlockActif(this.alternative))
			throw new IllegalStateException();
		if(vertex != null)
			vertex.getGlobalDeclarations(result);
		if(fragment != null)
			fragment.getGlobalDeclarations(result);
	}
	public final Block withCode(String vertexCode, String fragmentCode) {
		Block block = new Block();
		// Only a side whose new code is given is copied, through CodeBlock.withCode; a null code
		// leaves that side null in the copy, and a non-null code needs the matching side here to
		// be non-null.
		if(vertexCode != null)
			block.vertex = this.vertex.withCode(vertexCode);
		if(fragmentCode != null)
			block.fragment = this.fragment.withCode(fragmentCode);
		block.userUniforms.addAll(userUniforms);
		block.userAttributes.addAll(userAttributes);
		return block;
	}
}
