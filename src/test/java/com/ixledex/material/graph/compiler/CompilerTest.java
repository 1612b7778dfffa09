/*
 * Tests that Compiler turns a MaterialGraph into a GLSL vertex shader and fragment shader. The
 * checks look for fixed fragments in the generated text instead of comparing whole shaders. The
 * second constructor argument selects the GLSL version: 100 gives attribute and varying
 * declarations, and 130 gives in and out. Where a later check needs a name the compiler invented,
 * the name is cut out of the text first. The last test walks through graphs that compile() must
 * refuse and checks the exact CompilerException subclass each one throws.
 */
package com.ixledex.material.graph.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.IntervalMapping;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class CompilerTest
	{
	
	/**
	 * Wraps a node as the graph's fragment color, its single output.
	 */
	private static MaterialGraph graph( GraphNode color )
		{
		final MaterialGraph graph = new MaterialGraph();
		graph.setFragColor( color );
		return graph;
		}
	
	/**
	 * On a miss, the message includes the whole generated code so the failing shader can be read.
	 */
	private static void assertHas( String code, String... lines )
		{
		for( String line : lines )
			assertTrue( line + " missing in:\n" + code, code.contains( line ) );
		}
	
	/**
	 * The exception class must match exactly, so a subclass fails a base-class expectation. An
	 * expectation of CompilerException.class therefore needs the base class itself to be thrown.
	 */
	private static void assertFails( Class<? extends CompilerException> expected, MaterialGraph graph )
		{
		try
			{
			new Compiler( graph, 100 ).compile();
			fail( expected.getSimpleName() + " expected" );
			}
		catch( CompilerException e )
			{
			assertEquals( expected, e.getClass() );
			}
		}
	
	@Test
	public void compilesAGraphToGlsl()
		{
		// rgba = (uv, 1.0, 0.5), the way ShaderGenerator joins a color and an alpha
		final MaterialGraph graph = graph( new FieldConcatenate( new FieldConcatenate( new PixelUv(), new ConstantFloat( 1f ) ), new ConstantFloat( 0.5f ) ) );
		final Compiler es = new Compiler( graph, 100 ).compile();
		final String vertex = es.getVertexShaderCode(), fragment = es.getFragmentShaderCode();
		assertHas( vertex, "#define HIGHP highp", "attribute HIGHP vec3 vertex;", "attribute MEDIUMP vec2 uv;",
				"uniform HIGHP mat4 modelviewProjMatrix;", "#ifdef IXLEDEX_SKINNING\nattribute HIGHP vec4 skinIDs;",
				"void main() {\n\tHIGHP vec4 positionVar = vec4(vertex, 1.0);\n\tMEDIUMP vec2 uvVar = uv;\n",
				"gl_Position = modelviewProjMatrix * " );
		// The varying's name is generated. It is cut from the text between the 21-character prefix
		// "varying MEDIUMP vec2 " and the next semicolon, then looked up in both stages.
		final String varying = vertex.substring( vertex.indexOf( "varying MEDIUMP vec2 " ) + 21, vertex.indexOf( ";", vertex.indexOf( "varying MEDIUMP vec2 " ) ) );
		assertHas( vertex, "\t" + varying + " = uvVar;\n" );
		// Generated locals begin with l, and the last fragment relies on this to show that the
		// color in the #else branch comes from a computed local.
		assertHas( fragment, "varying MEDIUMP vec2 " + varying + ";", " = " + varying + ";\n",
				"MEDIUMP float ", " = 1.0;", " = 0.5;", "MEDIUMP vec4 ", "#else\n\tgl_FragColor = l" );
		// Version 100 emits no #version line, and attributes are declared only in the vertex
		// stage.
		assertTrue( !fragment.contains( "#version" ) && !fragment.contains( "attribute" ) );
		
		// GLSL 130 declares inputs, varyings and the color output by stage
		final Compiler gl3 = new Compiler( graph, 130 ).compile();
		// Under 130 the same varying is declared out in the vertex shader and in in the fragment
		// shader. The fragment shader also writes a declared FragColor instead of gl_FragColor.
		assertHas( gl3.getVertexShaderCode(), "#version 130\n", "in HIGHP vec3 vertex;", "out MEDIUMP vec2 " + varying + ";" );
		assertHas( gl3.getFragmentShaderCode(), "in MEDIUMP vec2 " + varying + ";", "out MEDIUMP vec4 FragColor;", "\tFragColor = l" );
		}
	
	@Test
	public void carriesVertexValuesToTheFragmentShader()
		{
		final Compiler c = new Compiler( graph( new FieldConcatenate( new VertexPosition(), new ConstantFloat( 1f ) ) ), 100 ).compile();
		// the whole sum is computed per vertex and handed on through a varying typed from it
		final String vertex = c.getVertexShaderCode(), fragment = c.getFragmentShaderCode();
		final int at = vertex.indexOf( "varying HIGHP vec4 " );
		assertTrue( vertex, at >= 0 );
		// 19 is the length of the prefix "varying HIGHP vec4 ".
		final String varying = vertex.substring( at + 19, vertex.indexOf( ";", at ) );
		// The vertex position's .xyz feeds the concatenation, and the vertex shader assigns the
		// resulting local to the varying.
		assertHas( vertex, " = positionVar.xyz;\n", "\t" + varying + " = l" );
		assertHas( fragment, "varying HIGHP vec4 " + varying + ";", "\tHIGHP vec4 l", " = " + varying + ";\n" );
		}
	
	@Test
	public void tangentSpaceTurnsTheEyeVectors()
		{
		// a reflection read with the interpolated eye-space normal
		final GraphNode eye = MathFunction.normalize.create( new PixelPosition() );
		final String plain = new Compiler( graph( new TextureCube( MapType.Reflect, MathFunction.reflect.create( eye, new PixelNormal() ) ) ), 100 ).compile().getVertexShaderCode();
		// Without a normal map, only the normal attribute and its counterpart under
		// IXLEDEX_MORPHING_NRMTAN are declared.
		assertHas( plain, "attribute MEDIUMP vec3 normal;", "#ifdef IXLEDEX_MORPHING_NRMTAN\nattribute MEDIUMP vec3 normal2;" );
		// There is no tangent attribute and no in-place multiply; the mapped variant below needs
		// both.
		assertTrue( plain, !plain.contains( "tangent" ) && !plain.contains( " *= " ) );
		// with a normal map, the tangent basis is built and the eye vector handed on in tangent space
		final TangentSpace bump = new TangentSpace();
		// The normal map's xyz is the TangentSpace input. The fragment shader expands it with *
		// 2.0 - 1.0, as checked below.
		bump.connect( 0, new FieldGetter( new Texture2d( MapType.Normal, new PixelUv() ), "xyz" ) );
		final Compiler mapped = new Compiler( graph( new TextureCube( MapType.Reflect, MathFunction.reflect.create( MathFunction.normalize.create( new PixelPosition() ), bump ) ) ), 100 ).compile();
		// tanMv is the tangent carried through normalMatrix. The " *= l2" match shows a generated
		// local being multiplied in place by another local.
		assertHas( mapped.getVertexShaderCode(), "attribute MEDIUMP vec3 tangent;", "vec3 tanMv = normalize(normalMatrix * tangentVar);", " = positionMvVar;\n\tl", " *= l2;\n" );
		// The sampler uniform names follow the map types, Normal and Reflect. The double space
		// stands where a precision qualifier would go.
		assertHas( mapped.getFragmentShaderCode(), "uniform  sampler2D normalMap;", "uniform  samplerCube reflectCubemap;", " = normalize(l", " * 2.0 - 1.0);", " = reflect(l" );
		}
	
	@Test
	public void lightsAreCountedAndGuarded()
		{
		final PerPixelLighting light = new PerPixelLighting();
		light.connect( 0, new PixelNormal() );
		// Only index 1 is used, so the maximum light count is 1 + 1 = 2, and no uniform for light
		// 0 is declared.
		light.setLightIndex( 1 );
		final Compiler c = new Compiler( graph( new FieldConcatenate( light, new ConstantFloat( 1f ) ) ), 100 ).compile();
		// the highest light index plus one, in both stages; the light's struct fields as uniforms
		assertHas( c.getVertexShaderCode(), "#define IXLEDEX_MAX_NUM_LIGHTS 2\n", "uniform HIGHP vec4 lightMaterial1_position;",
				" = vec3(lightMaterial1_position) - positionMvVar * lightMaterial1_position.w;" );
		assertHas( c.getFragmentShaderCode(), "#define IXLEDEX_MAX_NUM_LIGHTS 2\n", "uniform LOWP vec3 lightMaterial1_diffuse;",
				"#if IXLEDEX_NUM_LIGHTS > 1\n\t{\n", "color += lightMaterial1_diffuse * NdotL;", "#else\n\tl" );
		assertTrue( !c.getFragmentShaderCode().contains( "lightMaterial0" ) );
		}
	
	@Test
	public void severalOutputsWriteFragData()
		{
		final MaterialGraph graph = new MaterialGraph();
		// Two outputs: a vec3 constant and the vec2 UV.
		graph.setFragDatas( new GraphNode[] { new ConstantVec3( new Vec3( 1f, 0.5f, 0.25f ) ), new PixelUv() } );
		final String fragment = new Compiler( graph, 100 ).compile().getFragmentShaderCode();
		// Each output is padded to vec4. The vec3 gets 1.0 as w, and the vec2 gets 0.0 as z and
		// 1.0 as w.
		assertHas( fragment, " = vec3(1.0, 0.5, 0.25);", "\tgl_FragData[0] = vec4(l", ", 1.0);", "\tgl_FragData[1] = vec4(l", ", 0.0, 1.0);" );
		}
	
	@Test
	public void refusesGraphsThatCantCompile()
		{
		// An empty graph has no output and must throw the base CompilerException itself.
		assertFails( CompilerException.class, new MaterialGraph() );
		// an unconnected input
		final FieldConcatenate half = new FieldConcatenate();
		half.connect( 0, new PixelUv() );
		assertFails( MissingInputException.class, graph( half ) );
		// vec3 + vec2 has no vector type
		assertFails( CompilerNodeException.class, graph( new FieldConcatenate( new ConstantVec3( new Vec3() ), new PixelUv() ) ) );
		// a swizzle of a float
		assertFails( WrongInputTypeException.class, graph( new FieldGetter( new ConstantFloat( 1f ), "x" ) ) );
		// a fragment-only node can't move the vertex
		final MaterialGraph moved = graph( new ConstantVec3( new Vec3() ) );
		final IntervalMapping parallax = new IntervalMapping();
		parallax.connect( 0, new PixelUv() );
		// The position modifier is compiled for the vertex stage, so the IntervalMapping inside it
		// must be refused.
		moved.setPositionModifier( new FieldConcatenate( parallax, new ConstantFloat( 0f ) ) );
		assertFails( WrongShaderScopeException.class, moved );
		// an eye-space position can't feed the position modifier
		final VertexPosition eye = new VertexPosition();
		eye.setEyeSpace( true );
		moved.setPositionModifier( eye );
		// This failure is checked only as the base class, not as a subclass.
		assertFails( CompilerException.class, moved );
		}
	
	}
