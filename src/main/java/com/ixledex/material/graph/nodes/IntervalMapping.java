/*
 * Offsets a vec2 texture coordinate in the fragment stage by tracing the view ray through a height
 * map. getBlock validates the settings held in the fields and registers the height texture and the
 * eye vector, plus the view-space position, projPlanes uniform and depth output when depth
 * correction is on. getCode looks up the same texture unit and variables and emits shader code:
 * SteepParallax's linear search, followed by a bounded loop that refines the hit between two
 * bracketing samples. A bumpScale of zero reduces the node to a plain copy of its input.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Interval Mapping uses a texture to displace <code>uv</code>, using ray
 * intersection algorithm.
 */
public class IntervalMapping extends GraphNode implements LazyCode {
	/**
	 * Emits the secant intersection of the lower and upper bracket samples, then moves outUv along
	 * Duv by (pointD - 1). Example: lowerH 0.6, lowerD 0.5, upperH 0.3, upperD 0.7 give dH 0.3, dD
	 * 0.2 and pointD (0.12 + 0.15) / 0.5 = 0.54, which lies between the two depths.
	 */
	protected static final String intervalMappingIntersection(String outUv,
			String Duv) {
		return("\t\t" + ShaderPrecision.HIGHP + " float dH = (lowerH - upperH);\n"
				+ "\t\t" + ShaderPrecision.HIGHP + " float dD = (upperD - lowerD);\n" + "\t\t"
				+ ShaderPrecision.HIGHP + " float pointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n" + "\t\t"
				+ outUv + " += " + Duv + " * (pointD - 1.0);\n");
	}

	private Map.MapType heightMap; 
	/**
	 * Channel index 0 to 3, translated in getCode to r, g, b or a of the height texture sample.
	 */
	private int heightMapChannel; 
	/**
	 * When false, getCode divides the offset Deye by EYE.z, so the offset grows as the view
	 * becomes more grazing.
	 */
	private boolean offsetLimiting; 
	/**
	 * When true, the search starts from uv + Deye instead of uv itself.
	 */
	private boolean upward; 
	private boolean inverseHeight; 
	private int linearSteps; 
	private int binarySteps; 
	/**
	 * Scales the maximum offset. Zero disables the effect, and a negative value is rejected in
	 * getBlock.
	 */
	private float bumpScale; 
	/**
	 * Values above 0.01 enable distance fading; lodFadeRange is the width of that fade.
	 */
	private float lodDistance; 
	private float lodFadeRange; 
	private boolean depthCorrection;

	public IntervalMapping() {
		super("uv");
		GraphInput uv = new GraphInput("uv");
		this.setInputs(new GraphInput[] { uv });
		this.heightMap = Map.MapType.Height;
		this.heightMapChannel = 0;
		this.offsetLimiting = true;
		this.upward = false;
		this.inverseHeight = false;
		this.linearSteps = 10;
		this.binarySteps = 3;
		this.bumpScale = .12f;
		this.lodDistance = 0.0f;
		this.lodFadeRange = 0.0f;
		this.depthCorrection = false;
	}

	@Override
	public ShaderScope getResultScope() 
	{
		return ShaderScope.Fragment;
	}
	
	@Override
	public ShaderScope getBestScope() 
	{
		return this.getResultScope();
	}
	
	public final int getBinarySteps() 
	{
		return this.binarySteps;
	}

	@Override
	public final Block getBlock(Compiler c, ShaderScope scope) 
	{
		// The node only produces fragment code, matching getResultScope.
		if(scope != this.getResultScope())
		{
			throw new WrongShaderScopeException(this);
		}
		Block block = new Block();
		String left = c.getInputVariableName(this, 0, false);
		String out = c.getOutputVariableName(this);
		String texUnit;
		CodeBlock code;
		
		if(bumpScale < 0.0f)
			throw new WrongFieldValueException(this, "bumpScale");
		if(linearSteps <= 0)
			throw new WrongFieldValueException(this, "linearSteps");
		if(binarySteps <= 0)
			throw new WrongFieldValueException(this, "binarySteps");
		if(heightMapChannel < 0 || heightMapChannel > 3)
			throw new WrongFieldValueException(this, "heightMapChannel");
		
		// A null unit means no texture is available for heightMap, which is treated as a bad field
		// value.
		texUnit = c.getTexture2DUnit(block, heightMap);
		if(texUnit == null)
			throw new WrongFieldValueException(this, "heightMap");
		
		code = new CodeBlock(this);
		// With bumpScale at zero, getCode emits only a copy of the input, so no texture, eye
		// vector or depth dependencies are registered.
		if(bumpScale != 0.0f)
		{
			code.dependsOn(c, c.vEyeFrag);
			code.uniforms.put(texUnit, null);
			if (depthCorrection)
			{
				code.dependsOn(c, c.vMvFrag);
				// Depth correction needs the model-view position and the projPlanes uniform, and
				// it asks SteepParallax to register depth output.
				code.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
				SteepParallax.outputDepth(code);
			}
		}
		
		code.variables.add(left);
		code.declarations.add(out);
		
		block.fragment = code;
		return block;
	}
	public final float getBumpScale() 
	{
		return this.bumpScale;
	}
	

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) 
	{
		Variable left = c.getInputVariable(this, 0, false);
		if(left.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		
		Variable res = c.getOrCreateOutputVariable(this, ShaderType.vec2, left.precision);
		// Mirrors getBlock: a zero scale copies the input, and none of the dependencies that were
		// skipped are read.
		if(bumpScale == 0.0f)
			return "\t" + res.declaration() + " = " + left + "; \n";
		
		String heightChannel;
		Variable eyeVec = c.getVariable(c.vEyeFrag);
		Variable vertexPos = null;
		if (depthCorrection)
			vertexPos = c.getVariable(c.vMvFrag);
		String texUnit = c.getTexture2DUnit(block, this.heightMap);
		// Repeats the channel range check from getBlock, because getCode builds the channel suffix
		// itself.
		switch(heightMapChannel)
		{
		case 0:
			heightChannel = "r";
			break;
		case 1:
			heightChannel = "g";
			break;
		case 2:
			heightChannel = "b";
			break;
		case 3:
			heightChannel = "a";
			break;
		default:
			throw new WrongFieldValueException(this, "heightMapChannel");
		}
		String heightInverse;
		if(inverseHeight)
			heightInverse = "1.0 - ";
		
		else
			heightInverse = "";
		
		// lodFactor is 1 - smoothstep(lodDistance, lodDistance + lodFadeRange, eye distance). With
		// 10 and 5, a fragment at distance 8 gets 1, and one at 15 or beyond gets 0, which scales
		// Deye to nothing.
		boolean lod = lodDistance > 0.01f;
		String lodCorrection = "";
		if(lod)
			lodCorrection = "lodFactor * ";
		
		// Declares the output first, then opens a brace so temporaries stay local. The lower/upper
		// H, D and Uv values read by the loop are not declared here; they come from the
		// linearSearch code emitted before it. Each iteration intersects the bracket, samples the
		// height at uv + Deye * (pointD - 1), and replaces the lower bracket if the ray is still
		// above the surface (pointD < pointH), otherwise the upper one. The loop stops after
		// binarySteps iterations or once the error reaches 0.01. Under lod, the search sits inside
		// if(lodFactor > 0.0), and the depth write follows after that block.
		return "\t" + res.declaration() + "; {\n" + 
				(lod ? "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - "
									+ "smoothstep(" + lodDistance + ", " + (lodDistance + lodFadeRange)
									+ ", length(" + eyeVec + "));\n": "") +
				(depthCorrection ? "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vertexPos + ".z;\n" : "") +
				"\t" + ShaderPrecision.HIGHP + " vec3 EYE = -normalize(" + eyeVec + ");\n\t" + ShaderPrecision.HIGHP + " vec2 Deye = EYE.xy * " 
				+ lodCorrection + bumpScale + ";\n" + 
				(offsetLimiting ? "" : "\tDeye /= EYE.z;\n") +
				
				(upward ? "\t\t" + res + " = " + left + " + Deye;\n" : "\t\t" + res + " = " + left + ";\n") +
				
				(lod ? "\tif(lodFactor > 0.0) {;\n" : "") +
				SteepParallax.linearSearch(c, linearSteps, texUnit, heightChannel, heightInverse, res.name, "Deye", true) + 
				
				// Calculate ray-intervals
				"\t" + ShaderPrecision.HIGHP + " float aView = -Deye.y;\n" +
				"\t" + ShaderPrecision.HIGHP + " float bView = Deye.x;\n" +
				"\t" + ShaderPrecision.HIGHP + " float slopeView = -bView / aView;\n" +
				"\t" + ShaderPrecision.HIGHP + " vec2 vecForIntersect = vec2(bView, -aView);\n" +
				
				"\t" + ShaderPrecision.HIGHP + " float pointH = 1.0;\n" +
				"\t" + ShaderPrecision.HIGHP + " float pointD = 0.0;\n" +
				"\t" + ShaderPrecision.HIGHP + " float pointErr = 1.0;\n" +
				"\t" + ShaderPrecision.HIGHP + " vec2 pointUv = " + res.name + ";\n" + 
				"\tfor(int i = 0; (i < " + this.binarySteps + ") && (pointErr > 0.01); i++) {\n" + 
				"\t\t" + ShaderPrecision.HIGHP + " float dH = (lowerH - upperH);\n" +
				"\t\t" + ShaderPrecision.HIGHP + " float dD = (upperD - lowerD);\n" +
				"\t\tpointD = (dD * lowerH + dH * lowerD) / (dD + dH);\n" +
				"\t\tpointUv = " + res.name + " + Deye * (pointD - 1.0);\n" +
						"\t\tpointH = " + heightInverse + c.texture2DFunc() + "(" + texUnit + ", pointUv)." + heightChannel + ";\n" +
						"\t\tif(pointD < pointH) {\n" +
						"\t\t\tlowerH = pointH;\n" + 
						"\t\t\tlowerD = pointD;\n" + 
						"\t\t\tpointErr = (pointH - pointD);\n" + 
						"\t\t\tlowerUv = pointUv;\n" +
						"\t\t}\n\t\telse {\n" + 
						"\t\t\tupperH = pointH;\n" + 
						"\t\t\tupperD = pointD;\n" + 
						"\t\t\tpointErr = (pointD - pointH);\n" + 
						"\t\t\tupperUv = pointUv;\n" +
						"\t\t}\n" +
						"\t}\n" +
				
				"\t" + res.name + " = pointUv;\n" +
				(depthCorrection ? SteepParallax.correctDepth("vertexEyeZ", vertexPos.name, "EYE", lodCorrection + "(1.0 - pointD)", bumpScale) : "") +
				(lod ? "\t}\n" : "") + 
				(depthCorrection ? SteepParallax.writeDepth("vertexEyeZ") : "") +
				"\t}";
	}

	public final Map.MapType getHeightMap() 
	{
		return this.heightMap;
	}

	public final int getHeightMapChannel() 
	{
		return heightMapChannel;
	}
	
	public final int getLinearSteps() 
	{
		return this.linearSteps;
	}

	public final float getLodDistance() 
	{
		return this.lodDistance;
	}

	public final float getLodFadeRange() 
	{
		return this.lodFadeRange;
	}
	
	public final boolean isDepthCorrection()
	{
		return this.depthCorrection;
	}
	
	public final boolean isInverseHeight() 
	{
		return this.inverseHeight;
	}

	public final boolean isOffsetLimiting() 
	{
		return this.offsetLimiting;
	}
	
	public final boolean isUpward() 
	{
		return this.upward;
	}

	/**
	 * The setters do not validate; out-of-range values are only caught when getBlock or getCode
	 * runs.
	 */
	public final void setBinarySteps(int binarySteps) 
	{
		this.binarySteps = binarySteps;
	}

	public final void setBumpScale(float bumpScale) 
	{
		this.bumpScale = bumpScale;
	}

	public final void setDepthCorrection(boolean depthCorrection) 
	{
		this.depthCorrection = depthCorrection;
	}

	public final void setHeightMap(Map.MapType heightMap) 
	{
		this.heightMap = heightMap;
	}

	public final void setHeightMapChannel(int heightMapChannel) 
	{
		this.heightMapChannel = heightMapChannel;
	}

	public final void setInverseHeight(boolean inverseHeight) 
	{
		this.inverseHeight = inverseHeight;
	}
	
	public final void setLinearSteps(int linearSteps) 
	{
		this.linearSteps = linearSteps;
	}

	public final void setLodDistance(float lodDistance) 
	{
		this.lodDistance = lodDistance;
	}

	public final void setLodFadeRange(float lodFadeRange) 
	{
		this.lodFadeRange = lodFadeRange;
	}

	public final void setOffsetLimiting(boolean offsetLimiting) 
	{
		this.offsetLimiting = offsetLimiting;
	}

	public final void setUpward(boolean upward) 
	{
		this.upward = upward;
	}
	
}
