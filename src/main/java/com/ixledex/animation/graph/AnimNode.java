package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Leaf node with no inputs that plays the animation named animationName through its track.
 */
public class AnimNode extends GraphNode {
  private String animationName;
  private boolean animationPending;
  private Animation currentAnimation;
  private double currentTime;
  private float currentWeight;
  private float currentSpeed;
  private AnimationTrack track;

  public AnimNode() {
    super(0);
    // Each new node starts with its own track.
    setTrack(new AnimationTrack());
  }

  @Override
  protected GraphNode cloneNoInputs() {
    AnimNode result = new AnimNode();
    cloneNoInputs(result, this);
    result.setAnimationName(this.animationName);
    // The clone shares this node's track instance rather than getting a new one.
    result.setTrack(this.track);
    return result;
  }
  
  @Override
  protected void doUpdateState(AnimGraph owner, Object resource) {
    // Update effective animation.
    if (animationPending) {
      animationPending = false;
      // Resolved only once per name change; a null result stays until the next syncAnimation.
      currentAnimation = owner.getAnimation(resource, animationName);
    }
  }
  
  @Override
  protected final Timeline doUpdateTime(AnimGraph owner, Timeline timeline, long dt) {
    // Update current animation reference.
    if (track != null && this.currentAnimation != null) {
      // Dynamically update effective track timeline.
      Animation animation = this.currentAnimation;
      // Local time is derived from the shared graph timeline each update, not accumulated from dt.
      currentTime = track.getTime(timeline, animation);

      // Dynamically update speed and blend-weight of animation.
      currentSpeed = track.getSpeed(timeline, currentTime);
      currentWeight = track.getWeight(timeline, currentTime);
    } else {
      // No animation bound
      currentTime = -1.0;
      currentWeight = currentSpeed = 0;
    }
    
    return timeline; 
  }
  
  /**
   * Name of the animation to play.
   */
  public final String getAnimationName() {
    return animationName;
  }

  /**
   * Current animation as result of our last update call.
   * Might be out off sync if setAnimationName(String value) was just called.
   */
  public Animation getCurrentAnimation() {
    return currentAnimation;
  }

  public final float getCurrentSpeed() {
    return currentSpeed;
  }

  /**
   * Current animation time line.
   */
  public final double getCurrentTime() {
    return currentTime;
  }
  
  public final float getCurrentWeight() {
    return currentWeight;
  }

  /**
   * Instanced transform information.
   */
  @Override
  protected final Transform[] getPose(AnimGraph owner, Model model) {
    Transform[] result = null;

    // Simple key-frame query.
    Animation animation = currentAnimation;
    if (animation != null && isActive()) {
      Skeleton skeleton = model.skeleton;
      String motionId = animation.skeletonMotion;
      JointMotion motion = skeleton.getMotion(motionId);
      // A motion id equal to the bind pose name falls back to the bind pose itself.
      if (motion == null && Objects.equals(skeleton.getBindPose().getName(), motionId)) {
        motion = skeleton.getBindPose();
      }
      if (motion != null) {
        // Sized to the bind pose joint count and taken from the owner's pool; the caller must free
        // it.
        result = owner.allocTransforms(skeleton.getBindPose().getNumJoints());
        motion.getRelativeKeys(result, this);
      }
    }
    
    // Return result.
    return result;
  }

  /**
   * Instanced morph targets.
   */
  @Override
  protected void getTargets(AnimGraph owner, Model model, HashMap<String, Percent> targets, float relativeWeight) {
    if (this.currentAnimation != null && isActive()) {
      float fuse = currentWeight * relativeWeight;
      // Zero weight skips the lookup entirely.
      if (fuse != 0.0f) {
        KeyRange key = owner.keyRange;
        Percent fuseP = owner.weightP;

        // Locate targets.
        Animation animation = this.currentAnimation;
        for (String id : animation.morphMotions) {
          // Collect key's from target bind.
          MorphMotion motion = model.getMorphMotion(id);
          if (motion != null) {
            for (Map.Entry<String, KeyFrame> e : motion.targetKeys.entrySet()) {
              String name = e.getKey();
              KeyFrame frame = e.getValue();
              frame.getKeyRange(key, this);
              key.getValue(fuseP);
              // Example: key value 0.5, currentWeight 0.8, relativeWeight 0.5 gives fuse 0.4 and a
              // contribution of 0.2. Values of zero or below are dropped.
              float value = fuseP.get() * fuse;

              // Only targets already present in the map are accumulated.
              Percent morphFuse = targets.get(name);
              if (morphFuse != null && value > 0.0f) {
                morphFuse.add(value);
              }
            }
          }
        }
      }
    }
  }
  
  public double getTimelineTime(float frameTime) {
    // Zero when no animation or track is set.
    Animation anim = this.currentAnimation;
    double result = 0.0f;
    if (anim != null && this.track != null) {
      result = this.track.toTimelineTime(anim, frameTime);
    }
    return result;
  }

  /**
   * Active animation track
   */
  public final AnimationTrack getTrack() {
    return track;
  }

  @Override
  public boolean isInputActive(int index) {
    // A leaf has no inputs, so asking about one is an error.
    throw new IllegalStateException();
  }
  
  public final boolean isTrackActive() {
    // Active only with an animation bound and a weight above zero.
    return this.currentTime != -1.0 && this.currentWeight > 0.0f;
  }

  public void setAnimationName(String value) {
    // Setting the same name again keeps the resolved animation instead of forcing a reload.
    if (!Objects.equals(this.animationName, value)) {
      this.animationName = value;
      syncAnimation();
    }
  }

  public final void setTrack(AnimationTrack value) {
    // Simple setter.
    this.track = value;
  }

  /**
   * Flagged for resync.
   */
  protected final void syncAnimation() {
    // Reset animation handle.
    this.currentAnimation = null;

    // Flag for reload (during next update call)
    this.animationPending = true;
  }
}
