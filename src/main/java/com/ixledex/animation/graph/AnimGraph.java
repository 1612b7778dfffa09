package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.util.StackGarbager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Animation graph driving key-frame, skeleton and morph target animation from a shared timeline and parameters.
 */
public class AnimGraph implements Cloneable {
  /**
   * Key-frame, skeleton and morph roots may be one and the same node; updateGraph and clone both
   * account for that sharing.
   */
  private AnimNode keyFrameNode;
  private GraphNode skeletonGraph;
  private GraphNode morphGraph;
  private final Timeline timeline = new Timeline();
  private final Params params = new Params();
  /**
   * Arrays handed out by allocTransforms and allocBooleans and given back through free are kept
   * here for reuse.
   */
  private final StackGarbager transformPool = new StackGarbager(null);
  private final StackGarbager booleanPool = new StackGarbager(null);
  private boolean dirty;

  private boolean active = true;
  
  /**
   * Scratch key range reused by nodes while evaluating morph targets.
   */
  protected final KeyRange keyRange = new KeyRange();

  protected final Percent weightP = new Percent();

  /**
   * Constructs a morph/skeleton animation graph from the given animation.
   */
  public static final AnimGraph create(Animation animation) {
    // Initialize track.
    AnimNode animNode = new AnimNode();
    animNode.setAnimationName(animation.name);
    AnimationTrack track = animNode.getTrack();
    track.useAnimation(animation);
    
    // Initialize graph
    AnimGraph graph = new AnimGraph();
    graph.setKeyFrameNode(animNode);
    graph.setSkeletonGraph(animNode);
    graph.setMorphGraph(animNode);

    // Initialize timeline.
    Timeline timeline = graph.getTimeline();
    // A looping animation gets a duration of -1.0; otherwise the duration is the animation end
    // converted to timeline time.
    double duration = animation.isLoop() ? -1.0 : track.toTimelineTime(animation, animation.end);
    timeline.setDuration(duration);
    timeline.setTime(track.toTimelineTime(animation, animation.start));
    return graph;
  }

  /**
   * Constructs an N-AnimNode, N-AnimationTrack, N-Animation animation graph from the given animations.
   */
  public static final AnimGraph create(AnimationTrack[] tracks, Animation[] animations, double duration) {
    int numTracks = tracks.length;
    // The animations array must match the tracks one to one; a null tracks array fails on its
    // length before this check.
    if (animations == null || animations.length != numTracks) {
      throw new IllegalArgumentException();
    }
    
    // Initialize graph with multi-track input.
    MultiTrackNode graphNode = new MultiTrackNode();
    graphNode.setNumInputs(numTracks);
    for (int i = 0; i < numTracks; i++) {
      AnimNode input = new AnimNode();
      input.setTrack(tracks[i]);
      input.setAnimationName(animations[i].name);
      graphNode.setInput(i, input);
    }

    AnimGraph graph = new AnimGraph();
    // Key frames follow the first track only, while skeleton and morph output come from the
    // multi-track node.
    graph.setKeyFrameNode((AnimNode) graphNode.getInput(0));
    graph.setSkeletonGraph(graphNode);
    graph.setMorphGraph(graphNode);

    // Initialize timeline.
    Timeline timeline = graph.getTimeline();
    timeline.setDuration(duration);
    timeline.setTime(0.0);
    return graph;
  }

  /**
   * Reserved memory.
   */
  protected final boolean[] allocBooleans(int length) {
    boolean[] result = null;
    // Pooled arrays are popped until one of the requested length turns up; arrays of another
    // length popped on the way are not put back.
    while ((result = (boolean[]) booleanPool.alloc()) != null) {
      if (result.length == length) {
        return result;
      }
    }
    // A new array starts all false.
    return new boolean[length];
  }

  /**
   * Reserved memory.
   */
  protected final Transform[] allocTransforms(int length) {
    Transform[] result = null;
    // Same search as allocBooleans; a fresh array is filled with new transforms so callers can
    // write into every entry.
    while ((result = (Transform[]) transformPool.alloc()) != null) {
      if (result.length == length) {
        return result;
      }
    }
    // Alloc memory.
    result = new Transform[length];
    for (int i = 0; i < length; i++) {
      result[i] = new Transform();
    }

    // Return result.
    return result;
  }

  /**
   * Creates a complete clone; all shared references are updated to new ones.
   */
  @Override
  public final AnimGraph clone() {
    // Clone current state.
    AnimGraph result = new AnimGraph();
    // Only state is copied; the pools, the dirty flag and a pending sync request start fresh in
    // the clone.
    result.params.set(params);
    result.timeline.set(timeline);
    result.active = active;

    // Clone node graph.
    HashMap<GraphNode, GraphNode> map = new HashMap<>();
    // The cast holds because AnimNode.cloneNoInputs returns an AnimNode.
    result.keyFrameNode = (AnimNode) cloneNode(map, keyFrameNode);
    result.skeletonGraph = cloneNode(map, skeletonGraph);
    result.morphGraph = cloneNode(map, morphGraph);

    // Return result.
    return result;
  }

  /**
   * Placed back for reuse.
   */
  protected final void free(Transform[] pose) {
    transformPool.free(pose);
  }

  /**
   * Placed back for reuse.
   */
  protected final void free(boolean[] values) {
    booleanPool.free(values);
  }

  public final Animation getAnimation(Object resource, String id) {
    if (resource != null && id != null) {
      Class type = resource.getClass();
      // Exact class match: instances of subclasses of Model or Animation resolve to null.
      if (type == Model.class) {
        return ((Model) resource).getAnimation(id);
      } else if (type == Animation.class) {
        Animation animation = (Animation) resource;
        if (Objects.equals(animation.name, id)) {
          return animation;
        }
      }
    }
    return null;
  }

  /**
   * The Animation node that is responsible for driving the key-frames. 
   */
  public final AnimNode getKeyFrameNode() {
    return keyFrameNode;
  }

  /**
   * The current key-frame time index. 
   */
  public final float getKeyFrameTime() {
    return keyFrameNode != null ? (float) keyFrameNode.getCurrentTime() : 0;
  }

  /**
   * The current graph for morph targets.
   */
  public final GraphNode getMorphGraph() {
    return morphGraph;
  }
  
  /**
   * The current graph parameters.
   */
  public Params getParams() {
    return params;
  }

  /**
   * The current bone transforms.
   * 
   * @return False when no skeleton graph or pose is available.
   */
  public final boolean getPose(Model model, Transform[] value) {
    boolean result = false;
    if (skeletonGraph != null) {
      Transform[] pose = skeletonGraph.getPose(this, model);
      if (pose != null) {
        // Copies value.length entries, so the pose must be at least that long. The pooled pose
        // goes back right away, so callers never hold it.
        for (int i = 0; i < value.length; i++) {
          value[i].set(pose[i]);
        }
        free(pose);
        result = true;
      }
    }
    // Return result.
    return result;
  }

  /**
   * The current graph for skeletal animation.
   */
  public final GraphNode getSkeletonGraph() {
    return skeletonGraph;
  }

  /**
   * The list of morph targets with their related fusion weight.
   */
  public final void getTargets(Model model, HashMap<String, Percent> value) {
    if (morphGraph != null) {
      // The root contributes with full weight. Nodes below only add to targets already present in
      // the map.
      morphGraph.getTargets(this, model, value, 1.0f);
    }
  }

  /**
   * Timeline.
   */
  public final Timeline getTimeline() {
    return timeline;
  }
  
  /**
   * True when the graph is eligible for time updates.
   */
  public final boolean isActive() {
    return active;
  }

  public void onChange() {
    dirty = true;
  }

  /**
   * Resets the graph timeline and the timelines of all state nodes.
   */
  public void resetTimelines() {
    timeline.setTime(0.0);

    // Search state nodes.
    HashSet<GraphNode> allNodes = new HashSet<>();
    // Besides the graph timeline, every StateNode reachable from the graph is rewound to 0.
    Utils.listNodes(this, allNodes);

    // Search node instances.
    for (GraphNode node : allNodes) {
      if (node instanceof StateNode) {
        StateNode stateNode = (StateNode) node;
        stateNode.getTimeline().setTime(0.0);
      }
    }
  }

  /**
   * Enables or disables time updates of the graph.
   */
  public final void setActive(boolean flag) {
    this.active = flag;
  }

  /**
   * Animation node responsible for driving the key-frames.
   */
  public final void setKeyFrameNode(AnimNode value) {
    // Update state.
    if (keyFrameNode != null) {
      // The replaced root is deactivated first, even when the same node is set again.
      keyFrameNode.setActive(false, this);
    }
    keyFrameNode = value;
  }

  /**
   * The current key-frame time index. 
   */
  public final void setKeyFrameTime(float value) {
    if (keyFrameNode != null) {
      // Without a resolved animation, the node returns 0.0, so the timeline jumps to the start.
      double keyFrameTime = keyFrameNode.getTimelineTime(value);
      timeline.setTime(keyFrameTime);
    }
  }

  /**
   * Root node that forms the morph target animation graph.
   */
  public final void setMorphGraph(GraphNode value) {
    // Update state.
    if (morphGraph != null) {
      morphGraph.setActive(false, this);
    }
    morphGraph = value;
  }

  /**
   * Root node that forms the skeletal animation graph.
   */
  public final void setSkeletonGraph(GraphNode value) {
    // Update state.
    if (skeletonGraph != null) {
      skeletonGraph.setActive(false, this);
    }
    skeletonGraph = value;
  }
  
  public void syncAnimation() {
    // Deferred; the next update resyncs every AnimNode in the graph.
    syncRequested = true;
  }
  
  private boolean syncRequested;

  public final boolean update(Model model, long dt) {
    return updateGraph(model, dt);
  }
  
  public final boolean update(Animation animation, long dt) {
    return updateGraph(animation, dt);
 }
  
  /**
   * Updates states, parameters and timelines.
   * 
   * @return True when any parameter, state or timeline has changed.
   */
  private final boolean updateGraph(Object resource, long dt) {
    // An inactive graph still runs the state and time passes, only with time frozen.
    if (!active) {
      dt = 0;
    }

    AnimNode animNode = keyFrameNode;
    GraphNode skeletalGraph = skeletonGraph;
    GraphNode morphTargets = morphGraph;
    boolean keyFramesActive = animNode != null;
    // A root that is the same node as one already handled is skipped, so a shared node is updated
    // once per call.
    boolean skeletonActive = skeletalGraph != null && skeletalGraph != animNode;
    boolean morphActive = morphTargets != null && morphTargets != skeletalGraph && morphTargets != animNode;

    // Resync happens before the state pass, so animations are looked up again within this same
    // update.
    if (syncRequested) {
      syncRequested = false;
      HashSet<GraphNode> nodes = new HashSet<GraphNode>();
      Utils.listNodes(AnimGraph.this, nodes);
      for (GraphNode node : nodes) {
        if (node instanceof AnimNode) {
          ((AnimNode)node).syncAnimation();
        }
      }
    }

    // Update state, track and input.
    dirty |= timeline.update(dt);
    if (keyFramesActive) animNode.updateActive(this, resource, this);
    if (skeletonActive) skeletalGraph.updateActive(this, resource, this);
    if (morphActive) morphTargets.updateActive(this, resource, this);
    if (keyFramesActive) animNode.updateTime(this, timeline, dt);
    if (skeletonActive) skeletalGraph.updateTime(this, timeline, dt);
    if (morphActive) morphTargets.updateTime(this, timeline, dt);

    // Changes flagged by onChange are reported once, then cleared.
    boolean result = dirty;
    dirty = false;
    return result;
  }

  private static GraphNode cloneNode(HashMap<GraphNode, GraphNode> hash, GraphNode from) {
    if (from == null) {
      return null;
    }

    GraphNode to = hash.get(from);
    if (to == null) {
      // The clone is mapped before its inputs are cloned, so cycles end and shared inputs are
      // cloned once.
      to = from.cloneNoInputs();
      hash.put(from, to);
      for (int i = 0; i < from.getNumInputs(); i++) {
        GraphNode input = from.getInput(i);
        to.setInput(i, cloneNode(hash, input));
      }
    }
    return to;
  }
}
