package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;

import app.render.DrawingBatch;
import app.render.DxfLoader;
import app.render.DxfLoader.DxfDocument;
import app.render.DxfLoader.DxfReader;

import com.ixledex.IxleDex;
import com.ixledex.drawing.Drawing;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.scene.ISceneTarget;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingRendererTest
{
	/** A DXF drawing (a line, a block inserted at 5,6, a quarter arc) is drawn as one batch of coloured lines, the insert's points moved by its transform. */
	@Test
	public void drawingIsDrawnAsOneLineBatch() throws Exception
	{
		final String dxf = String.join("\n",
			"0", "SECTION", "2", "BLOCKS",
			"0", "BLOCK", "2", "B1", "0", "LINE", "62", "0", "10", "0", "20", "0", "11", "1", "21", "0", "0", "ENDBLK",
			"0", "ENDSEC",
			"0", "SECTION", "2", "ENTITIES",
			"0", "LINE", "62", "1", "10", "0", "20", "0", "11", "1", "21", "2",
			"0", "INSERT", "2", "B1", "62", "3", "10", "5", "20", "6",
			"0", "ARC", "62", "2", "10", "0", "20", "0", "40", "1", "50", "0", "51", "90",
			"0", "ENDSEC", "0", "EOF", "");
		final DxfLoader loader = new DxfLoader();
		loader.document = new DxfDocument();
		loader.document.readChildren(new DxfReader(new ByteArrayInputStream(dxf.getBytes(StandardCharsets.ISO_8859_1))));
		loader.palette = new Color4[256];
		for (int i = 0; i < 256; i++)
			loader.palette[i] = new Color4(i / 255f, 0, 0, 1);
		final Drawing drawing = new Drawing();
		loader.populate(drawing);

		final IGL gl = new AndroidGL(30);
		final Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(new IGLApi()
		{
			public IGL getGL() { return gl; }
			public ISceneTarget getSceneTarget() { return null; }
		});
		try
		{
			gl.getGLc().getModelview().push();
			renderer.stats.reset();
			DrawingRenderer.render(renderer, drawing);
			assertEquals(1, renderer.stats.getNumBatches());
			// 2 + 2 line points and 33 arc points; 1 + 1 + 32 segments
			assertEquals(37, renderer.stats.getNumVertices());
			assertEquals(68, renderer.stats.getNumIndices());

			final Batch batch = ((DrawingBatch) drawing.hwData).batch;
			assertEquals(1, batch.primitiveMode);
			// The inserted line starts at the insert point, takes the insert's colour and is indexed after the first line
			assertEquals(5f, batch.vertexBuffer.get(2 * 3), 1e-5f);
			assertEquals(6f, batch.vertexBuffer.get(2 * 3 + 1), 1e-5f);
			assertEquals(3, batch.vertexData.get(batch.colorOffset + 2 * 4));
			assertEquals(2, batch.indexData.getShort(2 * 2));
			assertEquals(3, batch.indexData.getShort(3 * 2));
			// The arc ends a quarter turn on, at 0,1
			assertEquals(0f, batch.vertexBuffer.get(36 * 3), 1e-5f);
			assertEquals(1f, batch.vertexBuffer.get(36 * 3 + 1), 1e-5f);
		}
		finally
		{
			renderer.end();
		}
	}
}
