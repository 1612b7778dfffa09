package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Node of an animation graph: a fixed or growing number of input nodes, an active flag and the
 * update hooks its subclasses fill in. Only active nodes, reached through inputs their parent
 * reports active, are updated.
 */
public abstract class GraphNode {
  private String name;
  private GraphNode[] inputs;
  private String[] inputNames;
  private boolean active;

  protected GraphNode(int numInputs) {
    inputs = new GraphNode[numInputs];
    inputNames = new String[numInputs];
  }

  /**
   * A copy of this node without its inputs.
   */
  protected abstract GraphNode cloneNoInputs();

  /**
   * Copies the name and input slots (left empty) of src into dest.
   */
  protected static void cloneNoInputs(GraphNode dest, GraphNode src) {
    dest.name = src.name;
    dest.inputs = new GraphNode[src.inputs.length];
    dest.inputNames = src.inputNames.clone();
  }

  /**
   * Updates the node's own state from the graph parameters; called on active nodes before their inputs.
   */
  protected void doUpdateState(AnimGraph owner, Object resource) {
  }

  /**
   * Updates the node's own time; returns the timeline its inputs follow.
   */
  protected Timeline doUpdateTime(AnimGraph owner, Timeline timeline, long dt) {
    return timeline;
  }

  /**
   * The node's pose, from the owner's pool (the caller frees it), or null.
   */
  protected Transform[] getPose(AnimGraph owner, Model model) {
    return null;
  }

  /**
   * Adds the node's morph target weights, scaled by relativeWeight, to the targets in the map.
   */
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> targets, float relativeWeight) {
  }

  /**
   * True when the input at index takes part in the node's result.
   */
  public abstract boolean isInputActive(int index);

  public final boolean isActive() {
    return active;
  }

  /**
   * Sets the active flag; a deactivated node deactivates its inputs. A change is reported to the owner.
   */
  public final void setActive(boolean flag, AnimGraph owner) {
    if (active != flag) {
      active = flag;
      owner.onChange();
    }
    if (!flag) {
      for (GraphNode input : inputs) {
        if (input != null && input.active) {
          input.setActive(false, owner);
        }
      }
    }
  }

  /**
   * Activates this node, updates its state, then activates the inputs it reports active and
   * deactivates the others.
   */
  public final void updateActive(AnimGraph owner, Object resource, AnimGraph graph) {
    setActive(true, graph);
    doUpdateState(owner, resource);
    for (int i = 0; i < inputs.length; i++) {
      GraphNode input = inputs[i];
      if (input != null) {
        if (isInputActive(i)) {
          input.updateActive(owner, resource, graph);
        } else {
          input.setActive(false, graph);
        }
      }
    }
  }

  /**
   * Updates the time of this node and of its active inputs.
   */
  public final void updateTime(AnimGraph owner, Timeline timeline, long dt) {
    if (active) {
      Timeline inputTimeline = doUpdateTime(owner, timeline, dt);
      for (GraphNode input : inputs) {
        if (input != null && input.active) {
          input.updateTime(owner, inputTimeline, dt);
        }
      }
    }
  }

  public final int getNumInputs() {
    return inputs.length;
  }

  /**
   * Grows or shrinks the input slots, keeping the first ones.
   */
  protected void setNumInputs(int count) {
    inputs = Arrays.copyOf(inputs, count);
    inputNames = Arrays.copyOf(inputNames, count);
  }

  public final GraphNode getInput(int index) {
    return inputs[index];
  }

  public final void setInput(int index, GraphNode input) {
    inputs[index] = input;
  }

  public final void setInputName(int index, String name) {
    inputNames[index] = name;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }
}
