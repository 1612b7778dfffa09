package com.ixledex.pipeline;

/**
 * Code that a pipeline runs as one of its commands ({@link Command#plugin}).
 */
public interface ICommandPlugin
{
	/**
	 * Called once when the plugin is added to a pipeline.
	 */
	void register(PipelinePluginApi api);
	
	void execute(PipelinePluginApi api);
}
