package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Mixes any number of inputs, each weighted by its track weight when it is an AnimNode (other inputs
 * weigh 1).
 */
public class MultiTrackNode extends GraphNode {
  public MultiTrackNode() {
    super(0);
  }

  @Override
  protected GraphNode cloneNoInputs() {
    MultiTrackNode result = new MultiTrackNode();
    cloneNoInputs(result, this);
    return result;
  }

  /**
   * One more input slot (called by the graph reader).
   */
  public void addInput() {
    setNumInputs(getNumInputs() + 1);
  }

  @Override
  public void setNumInputs(int count) {
    super.setNumInputs(count);
  }

  private float getInputWeight(int index) {
    GraphNode input = getInput(index);
    return input instanceof AnimNode ? ((AnimNode) input).getCurrentWeight() : 1;
  }

  /**
   * The weighted mean of the active inputs' poses.
   */
  @Override
  protected Transform[] getPose(AnimGraph owner, Model model) {
    Transform[] result = null;
    float total = 0;
    for (int i = 0; i < getNumInputs(); i++) {
      GraphNode input = getInput(i);
      float weight = getInputWeight(i);
      if (input == null || weight <= 0) {
        continue;
      }
      Transform[] pose = input.getPose(owner, model);
      if (pose == null) {
        continue;
      }
      total += weight;
      if (result == null) {
        result = pose;
      } else {
        Transform.slerp(result, pose, weight / total);
        owner.free(pose);
      }
    }
    return result;
  }

  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> targets, float relativeWeight) {
    for (int i = 0; i < getNumInputs(); i++) {
      GraphNode input = getInput(i);
      if (input != null) {
        input.getTargets(owner, model, targets, relativeWeight);
      }
    }
  }

  /**
   * Every input stays active, so each track keeps its time; weights decide what the mix takes.
   */
  @Override
  public boolean isInputActive(int index) {
    return true;
  }
}
