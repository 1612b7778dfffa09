/*
 * Blends two input nodes by an amount parameter and holds the static blend helpers that the
 * directional and per-joint nodes also call. Skin poses are fetched from the inputs and mixed into
 * the first input's array, and the second array goes back to the owner's pool. Morph targets are
 * gathered by splitting the parent's weight between the inputs.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendNode extends GraphNode {
  /**
   * Passes relativeWeight scaled by 1 - value to from and by value to to. For example, weight 1
   * and value 0.25 give from 0.75 and to 0.25, so the two shares add back up to the parent weight.
   */
  protected static final void morphBlend(AnimGraph owner, GraphNode from, GraphNode to, Model instance, float value, HashMap<String, Percent> resultMap, float relativeWeight) {
    if (relativeWeight <= 0) {
      // No contribution when relative parent weight is zero.
      return;
    }
    
    // Collect nodes.
    if (from != null) {
      from.getTargets(owner, instance, resultMap, relativeWeight * (1 - value));
    }
    if (to != null) {
      to.getTargets(owner, instance, resultMap, relativeWeight * value);
    }
  }

  protected static final void morphBlend(AnimGraph owner, GraphNode node, Model instance, int from, int to, float value, HashMap<String, Percent> resultMap, float relativeWeight) {
    GraphNode nodeFrom = node.getInput(from);
    GraphNode nodeTo = node.getInput(to);
    morphBlend(owner, nodeFrom, nodeTo, instance, value, resultMap, relativeWeight);
  }

  /**
   * The returned array comes from the owner's pool and belongs to the caller, which hands it back
   * with owner.free once it is copied, as AnimGraph.getPose does. Null is returned when the chosen
   * inputs give no pose.
   */
  protected static final Transform[] skinBlend(AnimGraph owner, GraphNode from, GraphNode to, Model instance, float blend) {
    Transform[] result = null;
    
    if (blend <= 0) {
      // Only the first input contributes.
      if (from != null) {
        result = from.getPose(owner, instance);
      }
    } else if (blend >= 1) {
      // Only the second input contributes.
      if (to != null) {
        result = to.getPose(owner, instance);
      }
    } else if (from == to && from != null) {
      // Both inputs are the same node.
      result = from.getPose(owner, instance);
    } else {
      // Calculate blend result.
      Transform[] data1 = from != null ? from.getPose(owner, instance) : null;
      Transform[] data2 = to != null ? to.getPose(owner, instance) : null;
      if (data1 != null) {
        if (data2 != null) {
          // The blend lands in data1, which is returned, so only data2 goes back to the pool.
          Transform.slerp(data1, data2, blend);
          owner.free(data2); // Return data to cache.
        }
        result = data1;
      } else {
        result = data2;
      }
    }

    // Return result.
    return result;
  }

  /**
   * Resolves input slots to nodes; a null input is handled by the overload above.
   */
  protected static final Transform[] skinBlend(AnimGraph owner, GraphNode node, Model instance, int from, int to, float blend) {
    GraphNode nodeFrom = node.getInput(from);
    GraphNode nodeTo = node.getInput(to);
    return skinBlend(owner, nodeFrom, nodeTo, instance, blend);
  }

  private final ParamFloat amountParam;

  public BlendNode() {
    super(2);
    amountParam = new ParamFloat(0);
  }

  @Override
  protected GraphNode cloneNoInputs() {
    // Duplicate instance.
    BlendNode result = new BlendNode();
    cloneNoInputs(result, this);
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
    return skinBlend(owner, this, instance, 0, 1, getAmount());
  }
  
  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> resultMap, float relativeWeight) {
    float amount = getAmount();
    morphBlend(owner, this, model, 0, 1, amount, resultMap, relativeWeight);
  }
  
  @Override
  public boolean isInputActive(int index) {
    boolean active = true;
    float amount = getAmount();
    // Mirrors skinBlend's cut-offs: at 0 or less only input 0 is read, at 1 or more only input 1,
    // and in between both.
    if (amount <= 0 && index != 0) {
      active = false;
    } else if (amount >= 1 && index != 1) {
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
}
