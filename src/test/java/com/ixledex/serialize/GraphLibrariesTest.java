/*
 * Writes spline, animation-graph and material-graph libraries to XML and to JSON in memory and
 * reads each one back. written() reopens the written bytes as a Stream named with the chosen
 * extension. The material check is the strictest: the graph read back must write out as the same
 * text as the original and compile to the same fragment shader.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.texture.TextureUncompress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class GraphLibrariesTest
{
	private static Stream written(app.render.XmlEntryGroup library, String ext) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return new Stream(new ByteArrayInputStream(out.toByteArray()), "lib." + ext);
	}

	/**
	 * Builds a control point on the x axis; the spline below runs from x 0 to x 4.
	 */
	private static ControlPoint at(float x)
	{
		final Transform t = new Transform();
		t.setPosition(new Vec3(x, 0, 0));
		return new ControlPoint(t, new Vec3(1, 0, 0));
	}

	@Test
	public void librariesComeBackFromXmlAndJson() throws Exception
	{
		// Each pass builds new libraries, so the XML and JSON passes share no objects.
		for (boolean xml : new boolean[] { true, false })
		{
			final SplineLibraryIO splines = new SplineLibraryIO("paths");
			final Spline spline = new Spline();
			spline.add(at(0), 0);
			spline.add(at(4), 1);
			splines.add(new XmlEntry("road", spline));
			final Spline back = (Spline) SplineLibraryIO.read(written(splines, xml ? SplineLibraryIO.XML_EXT : SplineLibraryIO.JSON_EXT)).find("road");
			assertEquals(2, back.getNumControlPoints());
			// At parameter 1 the transform lies on the second point, at x 4.
			assertEquals(4, back.getTransform(new Transform(), 1).getPosition(new Vec3()).x, 1e-4f);

			final AnimGraphLibraryIO anims = new AnimGraphLibraryIO("anims");
			anims.add(new XmlEntry("walk", new AnimGraph()));
			assertTrue(AnimGraphLibraryIO.read(written(anims, xml ? AnimGraphLibraryIO.XML_EXT : AnimGraphLibraryIO.JSON_EXT)).find("walk") instanceof AnimGraph);

			// rgb = (0.9, 0.5, 0.25) * 0.1 + normal map, alpha 0.1: the added nodes keep their fields
			final ConstantFloat tenth = new ConstantFloat(0.1f);
			final Texture2d normals = new Texture2d(MapType.Normal, new PixelUv());
			normals.setTextureUncompress(TextureUncompress.normalGr);
			final MaterialGraph graph = new MaterialGraph();
			// The same tenth node feeds both the multiply and the alpha of the concatenation, so
			// the graph holds one node that two others refer to.
			graph.setFragColor(new FieldConcatenate(MathFunction.add.create(MathFunction.multiply.create(new ConstantVec3(new Vec3(0.9f, 0.5f, 0.25f)), tenth),
					new FieldGetter(normals, "rgb")), tenth));
			final MaterialGraphLibraryIO materials = new MaterialGraphLibraryIO("materials");
			materials.add(new XmlEntry("normals", graph));
			final String ext = xml ? MaterialGraphLibraryIO.XML_EXT : MaterialGraphLibraryIO.JSON_EXT;
			final MaterialGraph read = (MaterialGraph) MaterialGraphLibraryIO.read(written(materials, ext)).find("normals");
			final MaterialGraphLibraryIO again = new MaterialGraphLibraryIO("materials");
			again.add(new XmlEntry("normals", read));
			// The original and the read graph must write out as identical text, so every node
			// field survived reading.
			assertEquals(Stream.streamToString(written(materials, ext)), Stream.streamToString(written(again, ext)));
			// Both compilers get the same 100, so only the graphs can make the shaders differ.
			assertEquals(new Compiler(graph, 100).compile().getFragmentShaderCode(), new Compiler(read, 100).compile().getFragmentShaderCode());
		}
	}
}
