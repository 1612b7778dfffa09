package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * State machine: each input is a state and only the current one plays. A condition whose from index is
 * the current state and which holds moves to its to index; the node's own timeline, which the states
 * follow, then restarts.
 */
public class StateNode extends GraphNode {
  private final Timeline timeline = new Timeline();
  private ICondition[] conditions = new ICondition[0];
  private int state;

  public StateNode() {
    super(0);
  }

  @Override
  protected GraphNode cloneNoInputs() {
    StateNode result = new StateNode();
    cloneNoInputs(result, this);
    result.timeline.set(timeline);
    result.conditions = conditions;
    result.state = state;
    return result;
  }

  /**
   * One more state (called by the graph reader).
   */
  public void addInput() {
    setNumInputs(getNumInputs() + 1);
  }

  @Override
  protected void doUpdateState(AnimGraph owner, Object resource) {
    for (ICondition condition : conditions) {
      if (condition.getFrom() == state && condition.getTo() != state && condition.evaluate(owner)) {
        state = condition.getTo();
        timeline.setTime(0.0);
        owner.onChange();
        break;
      }
    }
  }

  @Override
  protected Timeline doUpdateTime(AnimGraph owner, Timeline parent, long dt) {
    timeline.update(dt);
    return timeline;
  }

  public final ICondition[] getConditions() {
    return conditions;
  }

  public final void setConditions(ICondition[] conditions) {
    this.conditions = conditions;
  }

  /**
   * Timeline of the current state; restarts on each transition.
   */
  public final Timeline getTimeline() {
    return timeline;
  }

  @Override
  protected Transform[] getPose(AnimGraph owner, Model model) {
    GraphNode input = state < getNumInputs() ? getInput(state) : null;
    return input != null ? input.getPose(owner, model) : null;
  }

  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> targets, float relativeWeight) {
    GraphNode input = state < getNumInputs() ? getInput(state) : null;
    if (input != null) {
      input.getTargets(owner, model, targets, relativeWeight);
    }
  }

  @Override
  public boolean isInputActive(int index) {
    return index == state;
  }
}
