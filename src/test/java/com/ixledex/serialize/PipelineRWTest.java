/*
 * Builds a deferred pipeline with a two-target framebuffer, a post-process shader and one stage of
 * three commands. It writes the pipeline with PipelineRW as XML and as JSON and parses each back
 * with the matching tag parser, using a new PipelineRW as the handler. The read pipeline must keep
 * its id, the target type of each attachment, the shader source, and the commands in order with
 * none extra.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.XmlTagParser;
import com.ixledex.opengl.GLEnums;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.junit.Test;

public class PipelineRWTest
{
	@Test
	public void pipelineComesBackFromXmlAndJson() throws Exception
	{
		final Pipeline pipeline = new Pipeline("deferred");
		final Framebuffer gbuffer = new Framebuffer();
		gbuffer.addRenderTarget(new RenderTarget(), GLEnums.Attachment.Color0);
		// Depth is given a renderbuffer. Color0 keeps the default RenderTarget, which the
		// read-back check expects to be a texture.
		gbuffer.addRenderTarget(new RenderTarget(RenderTarget.Type.Renderbuffer, GLEnums.Format.RGBA, GLEnums.DataType.UByte), GLEnums.Attachment.Depth);
		pipeline.addFramebuffer("gbuffer", gbuffer);
		pipeline.addPostProcessShader("blur", "void main() {}");
		final Stage stage = new Stage("geometry");
		stage.addCommand(Command.framebuffer("gbuffer"));
		stage.addCommand(Command.clear(GLEnums.Attachment.Color0, GLEnums.Attachment.Depth));
		stage.addCommand(Command.drawScreenQuad("blur"));
		pipeline.addStage(stage);

		for (boolean xml : new boolean[] { true, false })
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			PipelineRW.writePipeline(out, xml, pipeline);
			// A new reader for each format keeps anything from the XML pass out of the JSON one.
			final PipelineRW reader = new PipelineRW();
			if (xml)
				XmlTagParser.parse(reader, new ByteArrayInputStream(out.toByteArray()));
			else
				JsonTagParser.parse(reader, new ByteArrayInputStream(out.toByteArray()));

			// get() returns the parsed result, whose pipeline field holds what was read.
			final Pipeline back = reader.get().pipeline;
			assertEquals("deferred", back.getId());
			final Framebuffer fb = back.getFramebuffer("gbuffer");
			assertEquals(RenderTarget.Type.Renderbuffer, fb.getRenderTarget(GLEnums.Attachment.Depth).type);
			assertEquals(RenderTarget.Type.Texture, fb.getRenderTarget(GLEnums.Attachment.Color0).type);
			assertEquals("void main() {}", back.getPostProcessShader("blur").getCode());
			// The raw Iterator needs the casts below. hasNext being false after three proves no
			// command was added or repeated.
			final Iterator commands = back.getStage("geometry").getCommands().iterator();
			assertEquals(Command.Type.Framebuffer, ((Command) commands.next()).getType());
			assertEquals(Command.Type.Clear, ((Command) commands.next()).getType());
			assertEquals(Command.Type.DrawScreenQuad, ((Command) commands.next()).getType());
			assertFalse(commands.hasNext());
		}
	}
}
