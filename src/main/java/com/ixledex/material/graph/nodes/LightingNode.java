package com.ixledex.material.graph.nodes;

import com.ixledex.light.AttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Color that one light (lightMaterial0 to 3) gives the surface, as a vec3: ambient, diffuse and
 * specular terms of the light's premultiplied colors, attenuated by distance (for positional
 * lights) and by the spot cone. The code only runs when the shader variant has more lights than
 * the index (IXLEDEX_NUM_LIGHTS), else the color is black. Light, half and normal vectors are
 * taken in the vertex stage in eye space, in the fragment stage in the compiler's lighting space
 * (tangent space where the graph has a tangent-space normal).
 */
public abstract class LightingNode extends GraphNode implements LazyCode
{
	private boolean twoSided;
	private int lightIndex;
	private boolean ambient = true;
	boolean diffuse = true;
	boolean specular = true;
	private boolean attenuateDistance = true;
	private boolean attenuateSpot = true;
	private AttenuationFunction attenuationFunction = AttenuationFunction.Standard;
	LightingNode()
	{
		super("color");
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	/**
	 * Adds the variables or blocks that the inputs and the normal come from.
	 */
	abstract void readInputs(Compiler c, CodeBlock code);
	/**
	 * Variable of the normal, once the inputs' code is written.
	 */
	abstract String normal(Compiler c);
	/**
	 * Diffuse factor from max(dot(N, L), 0.0), named NdotL in the code.
	 */
	String diffuseFactor()
	{
		return "NdotL";
	}
	/**
	 * Factor of the specular term, or null for none.
	 */
	String specularFactor(Compiler c)
	{
		return null;
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		if(lightIndex < 0 || lightIndex >= ShaderUniform.BuiltIn.MAX_NUM_LIGHTS)
			throw new WrongFieldValueException(this, "lightIndex");
		c.registerLight(lightIndex);
		boolean vertex = scope == ShaderScope.Vertex;
		CodeBlock code = new CodeBlock(this);
		readInputs(c, code);
		code.dependsOn(c, vertex ? c.lightsDirMvVert[lightIndex] : c.lightsDirEye[lightIndex]);
		if(specular)
			code.dependsOn(c, vertex ? c.halfVectorsMvVert[lightIndex] : c.halfVectorsEyeFrag[lightIndex]);
		if(attenuateSpot && !vertex)
			code.dependsOn(c, c.lightsDirMv[lightIndex]);
		if(twoSided)
			code.dependsOn(c, c.faceSide);
		code.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);
		code.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		code.declarations.add(c.getOutputVariableName(this));
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		boolean vertex = scope == ShaderScope.Vertex;
		String m = "lightMaterial" + lightIndex + "_";
		String hp = "\t\t" + ShaderPrecision.HIGHP;
		String mp = "\t\t" + ShaderPrecision.MEDIUMP;
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);
		StringBuilder s = new StringBuilder();
		s.append("\t").append(out.declaration()).append(";\n").append(Compiler.LIGHT_START(lightIndex)).append("\t{\n");
		s.append(hp).append(" vec3 L = ").append(c.getVariable(vertex ? c.lightsDirMvVert[lightIndex] : c.lightsDirEye[lightIndex])).append(";\n");
		s.append(hp).append(" float dist = length(L);\n\t\tL /= dist;\n");
		s.append(mp).append(" vec3 N = normalize(").append(normal(c)).append(");\n");
		if(twoSided)
			s.append("\t\tif(").append(c.getVariable(c.faceSide)).append(" < 0.0)\n\t\t\tN = -N;\n");
		s.append(mp).append(" float NdotL = max(dot(N, L), 0.0);\n");
		s.append(mp).append(" vec3 color = ").append(ambient ? m + "ambient" : "vec3(0.0)").append(";\n");
		if(diffuse)
			s.append("\t\tcolor += ").append(m).append("diffuse * ").append(diffuseFactor()).append(";\n");
		if(specular)
		{
			String factor = specularFactor(c);
			s.append("\t\tif(NdotL > 0.0)\n\t\t\tcolor += ").append(m).append("specular * pow(max(dot(N, normalize(").append(c.getVariable(vertex ? c.halfVectorsMvVert[lightIndex] : c.halfVectorsEyeFrag[lightIndex])).append(")), 0.0), ").append(m).append("shininess)").append(factor == null ? "" : " * " + factor).append(";\n");
		}
		// Directional lights (position w 0) are not attenuated by distance.
		s.append(hp).append(" float attenuation = ").append(attenuateDistance ? "mix(1.0, " + attenuationFunction.glsl(m + "attenuation", "dist") + ", " + m + "position.w)" : "1.0").append(";\n");
		if(attenuateSpot)
		{
			// The spot direction is in eye space, so the eye-space light vector is compared.
			Variable eyeDir = c.getVariable(vertex ? c.lightsDirMvVert[lightIndex] : c.lightsDirMv[lightIndex]);
			s.append("\t\tif(").append(m).append("spot > 0.0) {\n");
			s.append("\t").append(hp).append(" float spotDot = dot(-normalize(").append(eyeDir).append("), ").append(m).append("spotDirection);\n");
			s.append("\t\t\tattenuation *= spotDot >= ").append(m).append("spotCosCutoff ? pow(max(spotDot, 0.0), ").append(m).append("spotExponent) : 0.0;\n\t\t}\n");
		}
		s.append("\t\t").append(out).append(" = color * attenuation;\n\t}\n").append(Compiler.LIGHT_ELSE);
		s.append("\t").append(out).append(" = vec3(0.0);\n").append(Compiler.LIGHT_END);
		return s.toString();
	}
	public final AttenuationFunction getAttenuationFunction()
	{
		return attenuationFunction;
	}
	public final int getLightIndex()
	{
		return lightIndex;
	}
	public final boolean isAmbient()
	{
		return ambient;
	}
	public final boolean isAttenuateDistance()
	{
		return attenuateDistance;
	}
	public final boolean isAttenuateSpot()
	{
		return attenuateSpot;
	}
	public final boolean isTwoSided()
	{
		return twoSided;
	}
	public final void setAmbient(boolean ambient)
	{
		this.ambient = ambient;
	}
	public final void setAttenuateDistance(boolean attenuateDistance)
	{
		this.attenuateDistance = attenuateDistance;
	}
	public final void setAttenuationFunction(AttenuationFunction attenuationFunction)
	{
		this.attenuationFunction = attenuationFunction;
	}
	public final void setAttenuateSpot(boolean attenuateSpot)
	{
		this.attenuateSpot = attenuateSpot;
	}
	public final void setLightIndex(int lightIndex)
	{
		this.lightIndex = lightIndex;
	}
	public final void setTwoSided(boolean twoSided)
	{
		this.twoSided = twoSided;
	}
}
