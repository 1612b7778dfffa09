/*
 * Condition that holds when a named bool in the owner's parameters equals a fixed value; from and
 * to are only stored and returned.
 */
package com.ixledex.animation.graph;

public class ConditionBool implements ICondition {

  private int from;
  private int to;
  private String valueLeftRef;
  private boolean valueRight;

  public ConditionBool() {
    // With no reference set, evaluate returns false until setValueLeftRef is called.
    this(0, 0, null, false);
  }

  public ConditionBool(int from, int to, String valueLeftRef, boolean valueRight) {
    this.from = from;
    this.to = to;
    this.valueLeftRef = valueLeftRef;
    this.valueRight = valueRight;
  }

  @Override
  public boolean evaluate(AnimGraph owner) {
    boolean result = false;
    String left = this.valueLeftRef;
    // A null reference always evaluates false, even when valueRight is false.
    if (left != null) {
      result = owner.getParams().getBool(left) == valueRight;
    }
    return result;
  }

  @Override
  public int getFrom() {
    return from;
  }

  @Override
  public int getTo() {
    return to;
  }

  public String getValueLeftRef() {
    return valueLeftRef;
  }

  public boolean getValueRight() {
    return valueRight;
  }

  public void setFrom(int value) {
    this.from = value;
  }

  public void setTo(int value) {
    this.to = value;
  }

  public void setValueLeftRef(String valueLeftRef) {
    this.valueLeftRef = valueLeftRef;
  }

  public void setValueRight(boolean valueRight) {
    this.valueRight = valueRight;
  }
}
