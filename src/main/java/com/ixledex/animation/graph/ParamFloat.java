package com.ixledex.animation.graph;

/**
 * A float node property, either a fixed value or a reference to a float parameter of the graph,
 * read on each update.
 */
public class ParamFloat {
  private float value;
  private String ref;

  public ParamFloat(float value) {
    this.value = value;
  }

  public final float get() {
    return value;
  }

  public final void set(float value) {
    this.value = value;
  }

  public final void set(ParamFloat other) {
    this.value = other.value;
    this.ref = other.ref;
  }

  /**
   * Takes the referenced parameter's value and reports a change to the owner; a reference to no
   * float parameter keeps the value.
   */
  public final void update(AnimGraph owner) {
    if (ref != null && owner.getParams().isFloat(ref) && value != owner.getParams().getFloat(ref)) {
      value = owner.getParams().getFloat(ref);
      owner.onChange();
    }
  }

  public final String getRef() {
    return ref;
  }

  public final void setRef(String ref) {
    this.ref = ref;
  }
}
