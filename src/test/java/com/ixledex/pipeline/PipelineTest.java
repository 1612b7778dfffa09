/*
 * Builds one-stage pipelines that render through a GL which records its calls, and checks two
 * things: a stage issues its commands to the GL, and a plugin command that calls abort keeps the
 * commands after it from running. The IGLApi gives out the recording GL and no scene target.
 * take() is read after each render as the list of calls made since the last take.
 */
package com.ixledex.pipeline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest
{
	/**
	 * Both renders share this recording, so each render's calls are taken right after it and the
	 * second check sees only the second render.
	 */
	private final RecordingGL recording = new RecordingGL(20, 0);
	private final IGLApi api = new IGLApi()
	{
		@Override
		public IGL getGL()
		{
			return recording.gl;
		}
		
		@Override
		public ISceneTarget getSceneTarget()
		{
			return null;
		}
	};
	
	/**
	 * Puts the given commands, in order, into a single stage of a new pipeline whose renderable is
	 * a DelegatePipelineRenderable.
	 */
	private Pipeline pipeline(final Command... commands)
	{
		final Pipeline pipeline = new Pipeline("test");
		pipeline.setRenderable(new DelegatePipelineRenderable());
		final Stage stage = new Stage("stage");
		for (final Command command : commands)
			stage.addCommand(command);
		pipeline.addStage(stage);
		return pipeline;
	}
	
	@Test
	public void aStageRunsItsCommandsUntilAPluginAborts()
	{
		pipeline(Command.clear(Attachment.Color0, Attachment.Depth)).render(api, new SceneView());
		// 16640 is the colour and depth clear bits together, so both attachments were cleared in
		// one call.
		assertTrue(recording.take().contains("glClear(16640)"));
		final ICommandPlugin abort = new ICommandPlugin()
		{
			@Override
			public void register(final PipelinePluginApi pluginApi)
			{
			}
			
			@Override
			public void execute(final PipelinePluginApi pluginApi)
			{
				pluginApi.abort();
			}
		};
		// The aborting plugin comes first, so the colour-only clear after it, mask 16384, must not
		// reach the GL.
		pipeline(Command.plugin(abort), Command.clear(Attachment.Color0)).render(api, new SceneView());
		assertFalse(recording.take().contains("glClear(16384)"));
	}
}
