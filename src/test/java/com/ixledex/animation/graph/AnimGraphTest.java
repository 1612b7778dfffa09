package com.ixledex.animation.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.Animation;

import org.junit.Test;

public class AnimGraphTest {
  private static AnimNode walk() {
    AnimNode node = new AnimNode();
    node.setAnimationName("walk");
    return node;
  }

  @Test
  public void boolParamMovesTheStateMachineAndOnlyTheCurrentStatePlays() {
    Animation walk = new Animation();
    walk.name = "walk";
    walk.end = 10;
    StateNode states = new StateNode();
    states.addInput();
    states.addInput();
    AnimNode first = walk(), second = walk();
    states.setInput(0, first);
    states.setInput(1, second);
    states.setConditions(new ICondition[] {new ConditionBool(0, 1, "run", true)});
    AnimGraph graph = new AnimGraph();
    graph.setSkeletonGraph(states);

    graph.update(walk, 500);
    assertTrue(first.isActive());
    assertFalse(second.isActive());
    assertEquals(0.5f, states.getTimeline().getTime(), 1e-6f);

    graph.getParams().setBool("run", true);
    graph.update(walk, 100);
    assertFalse(first.isActive());
    assertTrue(second.isActive());
    // the state's own timeline restarted on the transition
    assertEquals(0.1f, states.getTimeline().getTime(), 1e-6f);
    assertEquals(0.1, second.getCurrentTime(), 1e-6);
  }

  @Test
  public void blendAmountFollowsItsFloatParam() {
    BlendNode blend = new BlendNode();
    AnimNode from = walk(), to = walk();
    blend.setInput(0, from);
    blend.setInput(1, to);
    blend.setAmountRef("amount");
    AnimGraph graph = new AnimGraph();
    graph.setSkeletonGraph(blend);
    graph.getParams().setFloat("amount", 1f);
    Animation walk = new Animation();
    walk.name = "walk";

    graph.update(walk, 16);
    assertEquals(1f, blend.getAmount(), 0f);
    assertFalse(from.isActive());
    assertTrue(to.isActive());

    // an int param of that name is not a float: the amount stays
    graph.getParams().setInt("amount", 0);
    graph.update(walk, 16);
    assertEquals(1f, blend.getAmount(), 0f);
  }
}
