/*
 * Parses a DXF text held in memory into a `DxfDocument`, gives the loader a 256-entry palette,
 * then has it populate a `Drawing`, and checks the resulting shape groups one by one. Each test
 * must read the document and set the palette before calling `populate`. Colours are checked with
 * `assertSame`, so each palette slot needs its own `Color4` object for a check to show which index
 * was used.
 */
package com.ixledex.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.render.DxfLoader;
import app.render.DxfLoader.DxfDocument;
import app.render.DxfLoader.DxfReader;

import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DxfDrawingTest
{
	/** A text DXF becomes shape groups: a coloured line, an inserted block taking the insert's colour (BYBLOCK), a closed polyline (flag bit 1 among others), a full ellipse (parameters in radians), a hidden circle left out, a coloured circle, an open polyline, a turned ellipse. */
	@Test
	public void textDxfBecomesShapeGroups() throws IOException
	{
		// Lines alternate between DXF group codes and values: 0 starts an entity, 62 is the colour
		// index, 60 the visibility, 10/20/30 the first point and 11/21/31 the second. The trailing
		// empty string makes the text end with a newline after EOF.
		final String dxf = String.join("\n",
			"0", "SECTION", "2", "BLOCKS",
			"0", "BLOCK", "2", "B1", "0", "LINE", "62", "0", "10", "0", "20", "0", "11", "1", "21", "0", "0", "ENDBLK",
			"0", "ENDSEC",
			"0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "62", "1", "10", "0", "20", "0", "30", "0", "11", "1", "21", "2", "31", "0",
			"0", "CIRCLE", "60", "1", "10", "1", "20", "1", "40", "2",
			"0", "INSERT", "2", "B1", "62", "3", "10", "5", "20", "6", "30", "0",
			"0", "LWPOLYLINE", "62", "2", "90", "2", "70", "129", "10", "0", "20", "0", "10", "1", "20", "1",
			"0", "ELLIPSE", "62", "4", "10", "0", "20", "0", "11", "2", "21", "0", "40", "0.5", "41", "0", "42", "6.2831853",
			"0", "CIRCLE", "62", "1", "10", "1", "20", "1", "40", "2",
			"0", "POLYLINE", "62", "5", "66", "1", "70", "0", "0", "VERTEX", "10", "0", "20", "0", "0", "VERTEX", "10", "1", "20", "0", "0", "SEQEND",
			"0", "ELLIPSE", "62", "6", "10", "3", "20", "0", "11", "0", "21", "2", "40", "0.5",
			"0", "ENDSEC", "0", "EOF", "");
		final DxfLoader loader = new DxfLoader();
		loader.document = new DxfDocument();
		// The bytes are encoded as ISO-8859-1, and `readChildren` fills the document before
		// anything else touches it.
		loader.document.readChildren(new DxfReader(new ByteArrayInputStream(dxf.getBytes(StandardCharsets.ISO_8859_1))));
		// Slot i gets red i/255, so every index has a distinct object and `assertSame` tells the
		// slots apart.
		loader.palette = new Color4[256];
		for (int i = 0; i < 256; i++)
			loader.palette[i] = new Color4(i / 255f, 0, 0, 1);

		final Drawing drawing = new Drawing();
		loader.populate(drawing);

		// Eight entities are in ENTITIES and the circle with 60 set to 1 is dropped, which leaves
		// seven groups.
		assertEquals(7, drawing.getGroups().size());
		final ShapeGroup line = drawing.getGroups().get(0);
		// Of the groups checked, only the INSERT group carries a transform.
		assertNull(line.getTransform());
		assertEquals(1, line.getNumShapes());
		final Lines lines = (Lines) line.getShapes().get(0);
		assertSame(loader.palette[1], lines.color);
		// Pair point 1 is the line's end point, whose y comes from group 21, value 2.
		assertEquals(2f, lines.pointPairs.get(1, new Vec3()).y, 0f);

		final ShapeGroup insert = drawing.getGroups().get(1);
		assertEquals("B1", insert.name);
		// The insert's x comes from its group 10 value, 5.
		assertEquals(5f, insert.getTransform().getPosition(new Vec3()).x, 0f);
		assertTrue(insert.getShapes().get(0) instanceof Lines);
		// The block's line has colour 0 (BYBLOCK), so it takes the insert's colour index 3.
		assertSame(loader.palette[3], ((AbstractShape) insert.getShapes().get(0)).color);

		// Flag 70 is 129, which is 128 + 1; bit 1 makes the polyline closed.
		assertTrue(((LineStrip) drawing.getGroups().get(2).getShapes().get(0)).closed);
		final Ellipse ellipse = (Ellipse) drawing.getGroups().get(3).getShapes().get(0);
		// The minor length is the major axis length, 2 from (2, 0), times the ratio 0.5 from group
		// 40, which gives 1.
		assertEquals(1f, ellipse.minorLen, 0f);
		// Group 42 gives 6.2831853, which is within 1e-6 of 2π.
		assertEquals(2 * Math.PI, ellipse.endRad, 1e-6);

		assertSame(loader.palette[1], ((Circle) drawing.getGroups().get(4).getShapes().get(0)).color);
		// The old-style POLYLINE has flag 70 set to 0, so it stays open.
		assertEquals(false, ((LineStrip) drawing.getGroups().get(5).getShapes().get(0)).closed);
		// the major axis points along Y: the first point is the centre plus the axis
		final Vec3 turned = ((Ellipse) drawing.getGroups().get(6).getShapes().get(0)).getPoint(0, new Vec3());
		// Centre (3, 0) plus the major axis (0, 2) gives the point (3, 2).
		assertEquals(3f, turned.x, 1e-5f);
		assertEquals(2f, turned.y, 1e-5f);
	}

	/** Without a TABLES section, an entity on the by-layer colour has no colour and is left out; the next one is kept. */
	@Test
	public void byLayerEntityWithoutTablesIsLeftOut() throws IOException
	{
		// The LINE is on layer 0 and has no group 62; the CIRCLE names colour 1 explicitly.
		final String dxf = String.join("\n",
			"0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "8", "0", "10", "0", "20", "0", "11", "1", "21", "2",
			"0", "CIRCLE", "8", "0", "62", "1", "10", "1", "20", "1", "40", "2",
			"0", "ENDSEC", "0", "EOF", "");
		final DxfLoader loader = new DxfLoader();
		loader.document = new DxfDocument();
		loader.document.readChildren(new DxfReader(new ByteArrayInputStream(dxf.getBytes(StandardCharsets.ISO_8859_1))));
		loader.palette = new Color4[256];
		// Only slot 1 is filled; every other slot stays null.
		loader.palette[1] = new Color4(1, 0, 0, 1);

		final Drawing drawing = new Drawing();
		loader.populate(drawing);

		// Only the explicitly coloured circle makes a group.
		assertEquals(1, drawing.getGroups().size());
		assertSame(loader.palette[1], ((Circle) drawing.getGroups().get(0).getShapes().get(0)).color);
	}
}
