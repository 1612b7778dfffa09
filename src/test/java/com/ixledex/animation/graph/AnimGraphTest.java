/*
 * Tests AnimGraph, which runs its skeleton graph against an Animation on each update(ms) and reads
 * the graph's named params. The first test loads a StateNode from an XML graph library. The second
 * builds a BlendNode in code and drives it with a float param. Each test checks which AnimNode
 * inputs are active and how the timelines advance. walk() makes an AnimNode that plays the clip
 * named "walk".
 */
package com.ixledex.animation.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.serialize.AnimGraphLibraryIO;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class AnimGraphTest {
  private static AnimNode walk() {
    AnimNode node = new AnimNode();
    node.setAnimationName("walk");
    return node;
  }

  @Test
  public void boolParamMovesTheStateMachineAndOnlyTheCurrentStatePlays() throws Exception {
    Animation walk = new Animation();
    walk.name = "walk";
    walk.end = 10;
    // the state machine comes from a graph library, as the engine reads it
    String xml = "<animGraphs name=\"anims\"><animGraph name=\"walk\">"
        + "<skeleton id=\"0\" type=\"com.ixledex.animation.graph.StateNode\">"
        + "<field name=\"conditions\" type=\"[com.ixledex.animation.graph.ICondition\" value=\"1\">"
        + "<field name=\"0\" type=\"com.ixledex.animation.graph.ConditionBool\"><field name=\"to\" type=\"Int\" value=\"1\"/>"
        + "<field name=\"valueLeftRef\" type=\"String\" value=\"run\"/><field name=\"valueRight\" type=\"Boolean\" value=\"true\"/></field></field>"
        + "<input index=\"0\" id=\"1\" type=\"com.ixledex.animation.graph.AnimNode\"><field name=\"animationName\" type=\"String\" value=\"walk\"/></input>"
        + "<input index=\"1\" id=\"2\" type=\"com.ixledex.animation.graph.AnimNode\"><field name=\"animationName\" type=\"String\" value=\"walk\"/></input>"
        + "</skeleton></animGraph></animGraphs>";
    // The stream name's XML_EXT suffix selects the XML reader, and find picks the graph named
    // "walk" from the library.
    AnimGraph graph = (AnimGraph) AnimGraphLibraryIO.read(
        new Stream(new ByteArrayInputStream(xml.getBytes("UTF-8")), "lib." + AnimGraphLibraryIO.XML_EXT)).find("walk");
    StateNode states = (StateNode) graph.getSkeletonGraph();
    AnimNode first = (AnimNode) states.getInput(0), second = (AnimNode) states.getInput(1);

    // Before "run" is set, only input 0 plays, and 500 ms gives the state's timeline 0.5 s.
    graph.update(walk, 500);
    assertTrue(first.isActive());
    assertFalse(second.isActive());
    assertEquals(0.5f, states.getTimeline().getTime(), 1e-6f);

    graph.getParams().setBool("run", true);
    // The next update sees the param and switches to input 1.
    graph.update(walk, 100);
    assertFalse(first.isActive());
    assertTrue(second.isActive());
    // the state's own timeline restarted on the transition
    assertEquals(0.1f, states.getTimeline().getTime(), 1e-6f);
    // The new state's clip time starts from zero too, so after 100 ms it is 0.1.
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
    // An amount of 1 means fully the second input, so the first input goes inactive.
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
