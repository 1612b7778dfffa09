package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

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

	private static ControlPoint at(float x)
	{
		final Transform t = new Transform();
		t.setPosition(new Vec3(x, 0, 0));
		return new ControlPoint(t, new Vec3(1, 0, 0));
	}

	@Test
	public void librariesComeBackFromXmlAndJson() throws Exception
	{
		for (boolean xml : new boolean[] { true, false })
		{
			final SplineLibraryIO splines = new SplineLibraryIO("paths");
			final Spline spline = new Spline();
			spline.add(at(0), 0);
			spline.add(at(4), 1);
			splines.add(new XmlEntry("road", spline));
			final Spline back = (Spline) SplineLibraryIO.read(written(splines, xml ? SplineLibraryIO.XML_EXT : SplineLibraryIO.JSON_EXT)).find("road");
			assertEquals(2, back.getNumControlPoints());
			assertEquals(4, back.getTransform(new Transform(), 1).getPosition(new Vec3()).x, 1e-4f);

			final AnimGraphLibraryIO anims = new AnimGraphLibraryIO("anims");
			anims.add(new XmlEntry("walk", new AnimGraph()));
			assertTrue(AnimGraphLibraryIO.read(written(anims, xml ? AnimGraphLibraryIO.XML_EXT : AnimGraphLibraryIO.JSON_EXT)).find("walk") instanceof AnimGraph);

			final MaterialGraphLibraryIO materials = new MaterialGraphLibraryIO("materials");
			materials.add(new XmlEntry("plain", new MaterialGraph()));
			assertTrue(MaterialGraphLibraryIO.read(written(materials, xml ? MaterialGraphLibraryIO.XML_EXT : MaterialGraphLibraryIO.JSON_EXT)).find("plain") instanceof MaterialGraph);
		}
	}
}
