package com.ixledex.gamekit.component;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.LightModel;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;

/**
 * The pipeline of a screen that has none of its own: into the default framebuffer, it clears
 * colour and depth, draws the scene with the camera's view and the models' materials, then the UI
 * layer.
 */
public class DefaultPipelineComponent extends PipelineComponent {
	public DefaultPipelineComponent() {
		super(createPipeline(), new LightModel(), null);
	}
	
	private static Pipeline createPipeline() {
		final Stage stage = new Stage("default");
		stage.addCommand(Command.framebuffer(null));
		stage.addCommand(Command.drawExt("viewport"));
		stage.addCommand(Command.clear(Attachment.Color0, Attachment.Depth));
		stage.addCommand(Command.view("camera"));
		stage.addCommand(Command.draw("scene"));
		stage.addCommand(Command.drawExt("ui"));
		final Pipeline pipeline = new Pipeline("default");
		pipeline.addStage(stage);
		return pipeline;
	}
}
