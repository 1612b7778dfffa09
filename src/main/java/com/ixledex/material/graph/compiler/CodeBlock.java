/*
 * Holds the shader source for one stage of a Block, either fixed text or a LazyCode producer asked
 * at compile time, together with the symbols that text needs: structures, functions, declarations,
 * uniforms, attributes, varyings, outputs, extensions, versions and the blocks it depends on.
 * dependsOn records a dependency with the compiler variable that holds its result, withCode copies
 * every collection around new fixed text, and the declaration getters feed Block's declaration
 * gathering.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.util.Array;

import java.util.HashMap;

@SuppressWarnings("all")
public final class CodeBlock {
	private final String staticCode;
	private final LazyCode lazyCode;
	public final Array structures;
	public final Array functions;
	public final Array declarations;
	public final Array blocks;
	public final Array variables;
	public final HashMap attributes;
	public final HashMap uniforms;
	public final Array varyings;
	public final Array outputs;
	public final Array extensions;
	public final Array versions;
	public CodeBlock(LazyCode lazyCode) {
		this(lazyCode, null);
	}
	/**
	 * The public constructors set exactly one of lazyCode and staticCode; getCode checks lazyCode
	 * first.
	 */
	private CodeBlock(LazyCode lazyCode, String staticCode) {
		this.staticCode = staticCode;
		this.lazyCode = lazyCode;
		this.structures = new Array();
		this.functions = new Array();
		this.declarations = new Array(0);
		this.blocks = new Array(0);
		this.variables = new Array(0);
		this.attributes = new HashMap(0);
		this.uniforms = new HashMap(0);
		this.varyings = new Array(0);
		this.outputs = new Array(0);
		this.extensions = new Array(0);
		this.versions = new Array(0);
		
	}
	public CodeBlock(String staticCode) {
		this(null, staticCode);
	}
	public final void dependsOn(Compiler compiler, Block block) {
		if(block == null)
			throw new IllegalArgumentException();
		this.blocks.add(block);
		// The dependency's variable name is added right after the block, so blocks and variables
		// stay index-aligned.
		Variable variable = compiler.getVariable(block);
		this.variables.add(variable.name);
	}
	public final String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		String result;
		if(lazyCode != null) {
			// Lazy code can only be produced for a single stage, so Both or None throws, while
			// fixed text is returned for any scope.
			if(scope != ShaderScope.Vertex && scope != ShaderScope.Fragment)
				throw new IllegalArgumentException();
			result = lazyCode.getCode(compiler, block, scope);
		} else {
			result = staticCode;
		}
		return result;
	}
	protected final void getGlobalDeclarations(Array result)
	{
		result.addAll(varyings);
	}
	protected final void getLocalDeclarations(Array result)
	{
		result.addAll(varyings);
		// Only the uniform map's keys are added, not its values.
		result.addAll(uniforms.keySet());
		result.addAll(declarations);
	}
	public final String varying()
	{
		// Used where exactly one value crosses stages; zero or several varyings is reported as an
		// internal error.
		if(varyings.size() != 1)
			throw new CompilerException("Internal error");
		return (String)varyings.get(0);
	}
	public final CodeBlock withCode(String code) {
		CodeBlock copy = new CodeBlock(code);
		copy.structures.addAll(structures);
		copy.functions.addAll(functions);
		copy.declarations.addAll(declarations);
		copy.blocks.addAll(blocks);
		copy.variables.addAll(variables);
		copy.attributes.putAll(attributes);
		copy.uniforms.putAll(uniforms);
		copy.varyings.addAll(varyings);
		copy.outputs.addAll(outputs);
		copy.extensions.addAll(extensions);
		copy.versions.addAll(versions);
		return copy;
	}
}
