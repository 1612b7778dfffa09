package com.ixledex.shader;

import static com.ixledex.material.graph.compiler.Compiler.C_P;
import static com.ixledex.material.graph.compiler.Compiler.N_P;
import static com.ixledex.material.graph.compiler.Compiler.UV_P;
import static com.ixledex.material.graph.compiler.Compiler.V_P;
import static com.ixledex.material.graph.compiler.Compiler.W_P;
import static com.ixledex.shader.ShaderType.vec2;
import static com.ixledex.shader.ShaderType.vec3;
import static com.ixledex.shader.ShaderType.vec4;

/**
 * Vertex attributes a shader may read. The constant's name is the attribute's name in GLSL, and
 * its ordinal indexes the attribute locations of a {@link Shader}.
 */
public enum ShaderIn
{
	vertex		(vec3, V_P),
	normal		(vec3, N_P),
	tangent		(vec3, N_P),
	uv			(vec2, UV_P),
	uvSet2		(vec2, UV_P),
	/**
	 * Four unsigned bytes, read as 0 to 1.
	 */
	color		(vec4, C_P),
	/**
	 * Four matrix indices, sent as unsigned bytes.
	 */
	skinIDs		(vec4, V_P),
	/**
	 * Four weights, sent as unsigned bytes; the skinning code divides them by their sum.
	 */
	skinWeights	(vec4, W_P),

	/**
	 * Positions, normals and tangents of the morph targets, blended by targetWeight0 to 3.
	 */
	targetPos0	(vec3, V_P),
	targetPos1	(vec3, V_P),
	targetPos2	(vec3, V_P),
	targetPos3	(vec3, V_P),
	targetNrm0	(vec3, N_P),
	targetNrm1	(vec3, N_P),
	targetNrm2	(vec3, N_P),
	targetNrm3	(vec3, N_P),
	targetTan0	(vec3, N_P),
	targetTan1	(vec3, N_P),
	targetTan2	(vec3, N_P),
	targetTan3	(vec3, N_P),

	/**
	 * The next key frame of a morphing mesh, blended with the first by the uniform t.
	 */
	vertex2		(vec3, V_P),
	uv2			(vec2, UV_P),
	normal2		(vec3, N_P),
	tangent2	(vec3, N_P),
	color2		(vec4, C_P);

	public final ShaderType type;
	public final ShaderPrecision precision;
	private ShaderIn(ShaderType type, ShaderPrecision precision)
	{
		this.type = type;
		this.precision = precision;
	}
}
