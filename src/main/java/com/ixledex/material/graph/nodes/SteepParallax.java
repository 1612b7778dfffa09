package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * GLSL pieces of steep parallax mapping, shared by the parallax nodes: the linear search of the
 * view ray through the height map and the depth written for the displaced surface.
 * <p>
 * Along the ray, a depth D of 1 is the surface at the original uv and 0 the bottom of the height
 * field, reached at uv - duv. The ray is under the surface where D is below the height sample.
 */
public final class SteepParallax
{
	private SteepParallax()
	{
	}
	/**
	 * The fragment stage writes gl_FragDepth, or gl_FragDepthEXT on GL ES where the extension
	 * exists.
	 */
	public static final void outputDepth(CodeBlock code)
	{
		code.outputs.add(new Output(ShaderType.Float, ShaderPrecision.HIGHP, -1, "gl_FragDepth", null));
		code.extensions.add("GL_EXT_frag_depth");
	}
	/**
	 * Walks the ray from D = 1 down in steps of 1 / steps until it is under the surface. Declares
	 * lowerD, lowerH and lowerUv for the first sample under the surface, and upperD, upperH and
	 * upperUv for the one before it, the interval the refinement searches. Without intervals, uv
	 * takes lowerUv.
	 */
	public static final String linearSearch(Compiler c, int steps, String texUnit, String channel, String heightInverse, String uv, String duv, boolean intervals)
	{
		String hp = "\t" + ShaderPrecision.HIGHP;
		String sample = heightInverse + c.texture2DFunc() + "(" + texUnit + ", ";
		return hp + " float linearStep = 1.0 / " + (float)steps + ";\n"
				+ hp + " float lowerD = 1.0;\n"
				+ hp + " vec2 lowerUv = " + uv + ";\n"
				+ hp + " float lowerH = " + sample + "lowerUv)." + channel + ";\n"
				+ hp + " float upperD = lowerD;\n"
				+ hp + " float upperH = lowerH;\n"
				+ hp + " vec2 upperUv = lowerUv;\n"
				+ "\tfor(int i = 0; i < " + steps + "; i++) {\n"
				+ "\t\tif(lowerD < lowerH)\n"
				+ "\t\t\tbreak;\n"
				+ "\t\tupperD = lowerD;\n"
				+ "\t\tupperH = lowerH;\n"
				+ "\t\tupperUv = lowerUv;\n"
				+ "\t\tlowerD -= linearStep;\n"
				+ "\t\tlowerUv = " + uv + " + " + duv + " * (lowerD - 1.0);\n"
				+ "\t\tlowerH = " + sample + "lowerUv)." + channel + ";\n"
				+ "\t}\n"
				+ (intervals ? "" : "\t" + uv + " = lowerUv;\n");
	}
	/**
	 * Moves the eye-space depth along the view ray by the depth of the hit under the surface,
	 * depth * bumpScale along the normal, which is that divided by the view cosine along the ray.
	 * eye is the normalized direction to the eye in the space of the uv offset, position the
	 * eye-space position of the fragment.
	 */
	public static final String correctDepth(String eyeZ, String position, String eye, String depth, float bumpScale)
	{
		return "\t" + eyeZ + " += normalize(" + position + ").z * " + depth + " * " + bumpScale + " / max(" + eye + ".z, 0.1);\n";
	}
	/**
	 * Window depth of an eye-space z for a perspective projection, from projPlanes (near, far,
	 * far / (far - near)): 0 at the near plane, 1 at the far plane.
	 */
	public static final String writeDepth(String eyeZ)
	{
		String planes = ShaderUniform.BuiltIn.projPlanes.name();
		String depth = planes + ".z * (1.0 + " + planes + ".x / " + eyeZ + ")";
		return "#ifdef GL_ES\n"
				+ "#ifdef GL_EXT_frag_depth\n"
				+ "\tgl_FragDepthEXT = " + depth + ";\n"
				+ "#endif\n"
				+ "#else\n"
				+ "\tgl_FragDepth = " + depth + ";\n"
				+ "#endif\n";
	}
}
