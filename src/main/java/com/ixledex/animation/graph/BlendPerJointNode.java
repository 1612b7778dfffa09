/*
 * Blends a second pose into a first one only over the subtree rooted at a named joint, so other
 * joints keep the first pose. Without a start joint, or when that joint is not in the bind pose,
 * it falls back to a whole-pose blend. Morph targets always use the plain two-input blend,
 * whatever the joint.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;

import java.util.HashMap;

/**
 * Blends from joint index downwards.
 */
public class BlendPerJointNode extends GraphNode {

  /**
   * Joint name looked up in the model's bind pose at each pose query; null means the whole pose is
   * blended.
   */
  private String startJoint;

  private final ParamFloat amountParam;

  public BlendPerJointNode() {
    super(2);
    amountParam = new ParamFloat(0);
  }

  @Override
  protected GraphNode cloneNoInputs() {
    // Duplicate instance.
    BlendPerJointNode result = new BlendPerJointNode();
    cloneNoInputs(result, this);
    result.setStartJoint(this.startJoint);
    result.amountParam.set(amountParam);
    return result;
  }

  @Override
  protected void doUpdateState(AnimGraph owner, Object resource) {
    // Apply inputs.
    amountParam.update(owner);
  }

  public final float getAmount() {
    return amountParam.get();
  }

  public final String getAmountRef() {
    // Simple direct bind accessor.
    return amountParam.getRef();
  }

  @Override
  protected final Transform[] getPose(AnimGraph owner, Model instance) {
    Transform[] result = null;

    float amount = amountParam.get();
    // Values above 1 are capped at 1. There is no lower clamp, but amounts of 0 or less are caught
    // below.
    amount = MathFunc.min(amount, 1.0f);

    if (startJoint == null) {
      result = BlendNode.skinBlend(owner, this, instance, 0, 1, amount);
    } else {
      String startJoint = this.startJoint;
      GraphNode fromNode = getInput(0);
      GraphNode toNode = getInput(1);

      // There is no shortcut at 1, because joints outside the subtree must still come from input
      // 0, so the masked blend runs even at full amount.
      if (amount <= 0) {
        if (fromNode != null) {
          result = fromNode.getPose(owner, instance);
        }
      } else if (fromNode == toNode && fromNode != null) {
        result = fromNode.getPose(owner, instance);
      } else {
        Transform[] data1 = fromNode != null ? fromNode.getPose(owner, instance) : null;
        Transform[] data2 = toNode != null ? toNode.getPose(owner, instance) : null;
        if (data1 != null) {
          if (data2 != null) {
            // Compute joint mask.
            Skeleton skeleton = instance.skeleton;
            JointMotion bindPose = skeleton.getBindPose();
            int startJointIndex = bindPose.indexOf(startJoint);
            if (startJointIndex >= 0) {
              int numJoints = bindPose.getNumJoints();
              boolean[] check = owner.allocBooleans(numJoints);
              // A joint is masked when it is the start joint or its parent is masked, so this
              // relies on each parent index being lower than its child's; check[i] is written
              // before any child reads it. For joints root 0, spine 1 (parent 0), arm 2 (parent 1)
              // and leg 3 (parent 0), with spine as the start joint, check becomes false, true,
              // true, false.
              for (int i = 0; i < numJoints; i++) {
                int parentIndex = bindPose.joints[i].getParent();
                boolean v = i == startJointIndex;
                if (!v && parentIndex >= 0) {
                  v = check[parentIndex];
                }
                check[i] = v;
                if (v) {
                  Transform left = data1[i];
                  Transform right = data2[i];
                  // Interpolates in place into data1, so the returned array carries the masked
                  // result.
                  left.interpolate(left, right, amount);
                }
              }
              // Clean up memory.
              owner.free(check);
            } else {
              // Blend full-pose.
              Transform.slerp(data1, data2, amount);
            }
            // Clean up memory used by the 'to' pose.
            owner.free(data2);
          }
          result = data1;
        } else {
          result = data2;
        }
      }
    }

    // Return result.
    return result;
  }

  public final String getStartJoint() {
    return startJoint;
  }

  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> resultMap, float relativeWeight) {
    float amount = amountParam.get();
    BlendNode.morphBlend(owner, this, model, 0, 1, amount, resultMap, relativeWeight);
  }

  @Override
  public boolean isInputActive(int index) {
    boolean active = true;
    float amount = amountParam.get();
    if (amount <= 0 && index != 0) {
      active = false;
    } else if (startJoint == null && amount >= 1 && index != 1) {
      active = false;
    }
    return active;
  }

  public final void setAmount(float value) {
    amountParam.set(value);
  }

  public final void setAmountRef(String value) {
    amountParam.setRef(value);
  }

  public final void setStartJoint(String startJoint) {
    this.startJoint = startJoint;
  }
}
