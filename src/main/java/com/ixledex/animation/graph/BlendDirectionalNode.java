/*
 * Blends two of four direction inputs chosen by a float angle parameter. Each state update
 * refreshes the parameter from the owning graph and, only when the angle changed, maps it in
 * updateBlend to a from input, a to input and a weight. Pose and morph queries pass that pair to
 * the shared BlendNode helpers, and isInputActive reports just those two inputs.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Blends between the forward, backward, left and right inputs based on an angle in degrees.
 */
public class BlendDirectionalNode extends GraphNode {
  public static final int FORWARD_INDEX = 0;
  public static final int BACKWARD_INDEX = 1;
  public static final int LEFT_INDEX = 2;
  public static final int RIGHT_INDEX = 3;

  /**
   * Input indices and weight chosen by updateBlend; a weight of 0 means only fromIndex
   * contributes.
   */
  private int fromIndex;
  private int toIndex;
  private float blendWeight;
  private final ParamFloat angleParam;
  /**
   * Angle that the current fromIndex, toIndex and blendWeight were computed for.
   */
  private float lastAngle;
  
  public BlendDirectionalNode() {
    super(4);
    setInputName(FORWARD_INDEX, "Forward");
    setInputName(BACKWARD_INDEX, "Backward");
    setInputName(LEFT_INDEX, "Left");
    setInputName(RIGHT_INDEX, "Right");
    angleParam = new ParamFloat(0);
    // NaN differs from every angle, so the first state update always recomputes the blend.
    lastAngle = Float.NaN;
    updateBlend();
  }
  
  /**
   * Splits the circle into 90-degree zones and weights linearly inside each. For example 45 gives
   * FORWARD to RIGHT at 0.5, and -135 gives LEFT to BACKWARD with zone -45 and weight 0.5. At -100
   * the zone is -10 and the weight about 0.11, so the pose is mostly left. Exact multiples of 90
   * pick a single input with weight 0, and a NaN angle fails every comparison and lands in the
   * final backward branch.
   */
  private final void updateBlend() {
    float angle = angleParam.get();
    if (angle <= -180) {
      fromIndex = toIndex = BACKWARD_INDEX;
      blendWeight = 0;
    } else if (angle < -90) {
      // left/backward
      fromIndex = LEFT_INDEX;
      toIndex = BACKWARD_INDEX;
      float zone = angle + 90;
      float zoneRange = 90;
      blendWeight = -zone / zoneRange;
    } else if (angle == -90) {
      // -> left dominant
      fromIndex = LEFT_INDEX;
      toIndex = LEFT_INDEX;
      blendWeight = 0;
    } else if (angle < 0) {
      // -> left/forward
      fromIndex = FORWARD_INDEX;
      toIndex = LEFT_INDEX;
      float zone = angle;
      float zoneRange = 90;
      blendWeight = -zone / zoneRange;
    } else if (angle == 0) {
      // -> forward dominant
      fromIndex = FORWARD_INDEX;
      toIndex = FORWARD_INDEX;
      blendWeight = 0;
    } else if (angle < 90) {
      // -> forward/right
      fromIndex = FORWARD_INDEX;
      toIndex = RIGHT_INDEX;
      float zone = angle;
      float zoneRange = 90;
      blendWeight = zone / zoneRange;
    } else if (angle == 90) {
      // -> right dominant
      fromIndex = RIGHT_INDEX;
      toIndex = RIGHT_INDEX;
      blendWeight = 0;
    } else if (angle < 180) {
      // -> right/backward
      fromIndex = RIGHT_INDEX;
      toIndex = BACKWARD_INDEX;
      float zone = angle - 90;
      float zoneRange = 90;
      blendWeight = zone / zoneRange;
    } else {
      // -> backward dominant
      fromIndex = toIndex = BACKWARD_INDEX; 
      blendWeight = 0;
    }
  }

  @Override
  protected GraphNode cloneNoInputs() {
    // The new node's lastAngle is NaN, so its indices are rebuilt from the copied angle at its
    // first state update rather than copied.
    BlendDirectionalNode result = new BlendDirectionalNode();
    cloneNoInputs(result, this);
    result.angleParam.set(angleParam);
    return result;
  }

  @Override
  protected void doUpdateState(AnimGraph owner, Object resource) {
    // Apply inputs.
    angleParam.update(owner);
    
    float angle = this.getAngle();
    // Skipping the recompute keeps updateBlend off the per-frame path while the angle stays the
    // same.
    if (lastAngle != angle) {
      lastAngle = angle;
      updateBlend();
    }
  }

  public final float getAngle() {
    return angleParam.get();
  }

  public final String getAngleRef() {
    return angleParam.getRef();
  }

  @Override
  protected final Transform[] getPose(AnimGraph owner, Model instance) {
    return BlendNode.skinBlend(owner, this, instance, fromIndex, toIndex, blendWeight);
  }

  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> resultMap, float relativeWeight) {
    BlendNode.morphBlend(owner, this, model, fromIndex, toIndex, blendWeight, resultMap, relativeWeight);
  }

  @Override
  public boolean isInputActive(int index) {
    // When fromIndex equals toIndex, only one input is active.
    return index == fromIndex || index == toIndex;
  }

  /**
   * Only the parameter changes here; the blend indices follow at the next state update.
   */
  public final void setAngle(float value) {
    // Simple setter.
    angleParam.set(value);
  }

  public final void setAngleRef(String value) {
    // Simple setter.
    angleParam.setRef(value);
  }
}
