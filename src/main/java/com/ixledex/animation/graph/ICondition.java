package com.ixledex.animation.graph;

/**
 * Transition between two states of a {@link StateNode}, from input index getFrom() to input index getTo().
 */
public interface ICondition {
  /**
   * True when the transition is to be taken.
   */
  boolean evaluate(AnimGraph owner);

  int getFrom();

  int getTo();
}
