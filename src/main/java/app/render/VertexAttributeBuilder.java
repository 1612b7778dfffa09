/*
 * Two methods must agree on the same four flags: createBlock registers declarations, attributes
 * and uniforms on one vertex CodeBlock, and code writes the GLSL that uses them. Each attribute or
 * uniform is registered with the define it depends on, or null when every variant reads it. The
 * generated source first declares the inputs, then applies each deformation in place on those
 * variables, so a later stage works on the output of the earlier one.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;

/**
 * Builds the vertex block that reads the vertex attributes into the compiler's positionVar,
 * normalVar, tangentVar, uvVar and uvSet2Var. The position is always read; the others only when
 * some block uses them. Key-frame morphing, morph targets and skinning are applied in that order,
 * each under the define that {@link com.ixledex.material.MaterialShader} sets for a geometry, so
 * one source serves every variant.
 */
public final class VertexAttributeBuilder
{
	/**
	 * Each flag controls both a declaration in createBlock and the matching line in code; changing
	 * one without the other would emit GLSL that uses an undeclared variable or attribute.
	 */
	private final boolean normal;
	private final boolean tangent;
	private final boolean uv;
	private final boolean uvSet2;
	public VertexAttributeBuilder(boolean normal, boolean tangent, boolean uv, boolean uvSet2)
	{
		this.normal = normal;
		this.tangent = tangent;
		this.uv = uv;
		this.uvSet2 = uvSet2;
	}
	public final Block createBlock(Compiler compiler)
	{
		Block block = new Block();
		CodeBlock vertex = new CodeBlock(code(compiler));
		vertex.declarations.add(compiler.positionVar.name);
		// A null define marks the base position attribute as read in every variant.
		vertex.attributes.put(ShaderIn.vertex.name(), null);
		if(normal)
			declare(vertex, compiler.normalVar, ShaderIn.normal);
		if(tangent)
			declare(vertex, compiler.tangentVar, ShaderIn.tangent);
		if(uv)
			declare(vertex, compiler.uvVar, ShaderIn.uv);
		if(uvSet2)
			declare(vertex, compiler.uvSet2Var, ShaderIn.uvSet2);
		// vertex2 and t are registered whatever the flags are, because the MORPH branch of code
		// always mixes the position.
		vertex.attributes.put(ShaderIn.vertex2.name(), Compiler.MORPH);
		vertex.uniforms.put(ShaderUniform.BuiltIn.t.name(), Compiler.MORPH);
		if(normal)
			vertex.attributes.put(ShaderIn.normal2.name(), Compiler.MORPH_NRMTAN);
		if(tangent)
			vertex.attributes.put(ShaderIn.tangent2.name(), Compiler.MORPH_NRMTAN);
		if(uv)
			vertex.attributes.put(ShaderIn.uv2.name(), Compiler.MORPH_UV);
		// Four morph targets, matching the loop in appendTargets; for example, i = 2 registers
		// targetPos2 and targetWeight2.
		for(int i = 0; i < 4; i++)
		{
			vertex.attributes.put(target("Pos", i), Compiler.MORPHTARGETS);
			vertex.uniforms.put(weight(i), Compiler.MORPHTARGETS);
			if(normal)
				vertex.attributes.put(target("Nrm", i), Compiler.MORPHTARGETS_NRMTAN);
			if(tangent)
				vertex.attributes.put(target("Tan", i), Compiler.MORPHTARGETS_NRMTAN);
		}
		vertex.attributes.put(ShaderIn.skinIDs.name(), Compiler.SKIN);
		vertex.attributes.put(ShaderIn.skinWeights.name(), Compiler.SKIN);
		vertex.uniforms.put(ShaderUniform.BuiltIn.skinMatrices.name(), Compiler.SKIN);
		block.vertex = vertex;
		return block;
	}
	/**
	 * Pairs the variable's declaration with the attribute it is read from, which is always needed
	 * and so has a null define.
	 */
	private static void declare(CodeBlock vertex, Variable variable, ShaderIn in)
	{
		vertex.declarations.add(variable.name);
		vertex.attributes.put(in.name(), null);
	}
	/**
	 * For example, target("Nrm", 3) gives "targetNrm3".
	 */
	private static String target(String kind, int i)
	{
		return "target" + kind + i;
	}
	private static String weight(int i)
	{
		return "targetWeight" + i;
	}
	/**
	 * Morph targets hold whole positions, normals and tangents; each adds its weighted difference
	 * from the base vertex. Normals and tangents are blended only under the *_NRMTAN defines, set
	 * when the shader reads the normal. Skin weights are sent as unsigned bytes without
	 * normalization, so they are divided by their sum. mat3(mat4) is not GLSL ES 1.00, so normals
	 * are transformed as vec4 with w 0.
	 */
	private String code(Compiler compiler)
	{
		StringBuilder code = new StringBuilder();
		Variable position = compiler.positionVar;
		Variable normalVar = compiler.normalVar;
		Variable tangentVar = compiler.tangentVar;
		Variable uvVar = compiler.uvVar;
		// The position is widened with w 1.0 so that the skin matrix later applies its
		// translation.
		code.append("\t").append(position.declaration()).append(" = vec4(").append(ShaderIn.vertex).append(", 1.0);\n");
		if(normal)
			code.append("\t").append(normalVar.declaration()).append(" = ").append(ShaderIn.normal).append(";\n");
		if(tangent)
			code.append("\t").append(tangentVar.declaration()).append(" = ").append(ShaderIn.tangent).append(";\n");
		if(uv)
			code.append("\t").append(uvVar.declaration()).append(" = ").append(ShaderIn.uv).append(";\n");
		if(uvSet2)
			code.append("\t").append(compiler.uvSet2Var.declaration()).append(" = ").append(ShaderIn.uvSet2).append(";\n");
		String t = ShaderUniform.BuiltIn.t.name();
		code.append("#ifdef ").append(Compiler.MORPH).append("\n");
		// With t = 0 the position is the base vertex and with t = 1 it is vertex2; at t = 0.25 it
		// is 75% base and 25% vertex2. Only xyz is written, so w stays 1.0.
		code.append("\t").append(position).append(".xyz = mix(").append(ShaderIn.vertex).append(", ").append(ShaderIn.vertex2).append(", ").append(t).append(");\n");
		if(normal || tangent)
		{
			code.append("#ifdef ").append(Compiler.MORPH_NRMTAN).append("\n");
			if(normal)
				code.append("\t").append(normalVar).append(" = mix(").append(ShaderIn.normal).append(", ").append(ShaderIn.normal2).append(", ").append(t).append(");\n");
			if(tangent)
				code.append("\t").append(tangentVar).append(" = mix(").append(ShaderIn.tangent).append(", ").append(ShaderIn.tangent2).append(", ").append(t).append(");\n");
			code.append("#endif\n");
		}
		if(uv)
		{
			code.append("#ifdef ").append(Compiler.MORPH_UV).append("\n");
			code.append("\t").append(uvVar).append(" = mix(").append(ShaderIn.uv).append(", ").append(ShaderIn.uv2).append(", ").append(t).append(");\n");
			code.append("#endif\n");
		}
		code.append("#endif\n");
		code.append("#ifdef ").append(Compiler.MORPHTARGETS).append("\n");
		// The target offsets are taken from the base attribute but added to the variable, so under
		// both MORPH and MORPHTARGETS they stack on the key-frame result.
		appendTargets(code, position + ".xyz", "Pos", ShaderIn.vertex);
		if(normal || tangent)
		{
			code.append("#ifdef ").append(Compiler.MORPHTARGETS_NRMTAN).append("\n");
			if(normal)
				appendTargets(code, normalVar.name, "Nrm", ShaderIn.normal);
			if(tangent)
				appendTargets(code, tangentVar.name, "Tan", ShaderIn.tangent);
			code.append("#endif\n");
		}
		code.append("#endif\n");
		code.append("#ifdef ").append(Compiler.SKIN).append("\n\t{\n");
		// Weights 128, 64, 64, 0 have sum 256 and become 0.5, 0.25, 0.25, 0, so the bone matrices
		// blend to a total weight of 1.
		code.append("\t\t").append(ShaderIn.skinWeights.precision).append(" vec4 skinWeight = ").append(ShaderIn.skinWeights).append(" / dot(").append(ShaderIn.skinWeights).append(", vec4(1.0));\n");
		code.append("\t\t").append(position.precision).append(" mat4 skinMatrix =");
		String[] components = { "x", "y", "z", "w" };
		// The matrix is the sum over the four bone indices in skinIDs, each bone's matrix scaled
		// by its weight.
		for(int i = 0; i < 4; i++)
			code.append(i == 0 ? " " : " + ").append(ShaderUniform.BuiltIn.skinMatrices).append("[int(").append(ShaderIn.skinIDs).append(".").append(components[i]).append(")] * skinWeight.").append(components[i]);
		code.append(";\n");
		// Skinning comes after both morphs, so bones move the already morphed shape.
		code.append("\t\t").append(position).append(" = skinMatrix * ").append(position).append(";\n");
		if(normal || tangent)
		{
			code.append("#ifdef ").append(Compiler.SKIN_NRMTAN).append("\n");
			if(normal)
				code.append("\t\t").append(normalVar).append(" = vec3(skinMatrix * vec4(").append(normalVar).append(", 0.0));\n");
			if(tangent)
				code.append("\t\t").append(tangentVar).append(" = vec3(skinMatrix * vec4(").append(tangentVar).append(", 0.0));\n");
			code.append("#endif\n");
		}
		// The braces scope skinWeight and skinMatrix locally, so those names cannot clash with
		// other code in the same function.
		code.append("\t}\n#endif\n");
		return code.toString();
	}
	private static void appendTargets(StringBuilder code, String dest, String kind, ShaderIn base)
	{
		// Adds four weighted differences per kind; a weight of 0 leaves that target without
		// effect.
		for(int i = 0; i < 4; i++)
			code.append("\t").append(dest).append(" += ").append(weight(i)).append(" * (").append(target(kind, i)).append(" - ").append(base).append(");\n");
	}
}
