package com.ixledex.serialize;

import com.ixledex.pipeline.Pipeline;

/**
 * The pipeline that a {@link PipelineRW} read from a pipeline description.
 */
public final class PipelineIO {

  public final Pipeline pipeline;

  public PipelineIO(Pipeline pipeline) {
    this.pipeline = pipeline;
  }
}
