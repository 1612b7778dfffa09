/*
 * Keeps named parameters as boxed values in one map; each getter checks the stored type, so a name
 * that is missing or holds another type reads as false or 0.
 */
package com.ixledex.animation.graph;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Named bool, int and float parameters of an animation graph. A missing name reads as false or 0.
 */
public class Params {
  /**
   * Insertion order is kept, so keySet lists names in the order they were first set; setting a
   * name again keeps its place.
   */
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  public final void set(Params other) {
    values.clear();
    values.putAll(other.values);
  }

  public final boolean getBool(String name) {
    Object v = values.get(name);
    return v instanceof Boolean && (Boolean) v;
  }

  public final int getInt(String name) {
    Object v = values.get(name);
    return v instanceof Integer ? (Integer) v : 0;
  }

  public final float getFloat(String name) {
    Object v = values.get(name);
    // There is no conversion between types: after setInt("n", 3), getFloat("n") gives 0.
    return v instanceof Float ? (Float) v : 0;
  }

  public final void setBool(String name, boolean value) {
    // Overwrites a value of any type, so the name's type becomes bool.
    values.put(name, value);
  }

  public final void setInt(String name, int value) {
    values.put(name, value);
  }

  public final void setFloat(String name, float value) {
    values.put(name, value);
  }

  public final boolean isBool(String name) {
    return values.get(name) instanceof Boolean;
  }

  public final boolean isInt(String name) {
    return values.get(name) instanceof Integer;
  }

  public final boolean isFloat(String name) {
    return values.get(name) instanceof Float;
  }

  public final int getNumParams() {
    return values.size();
  }

  public final Set<String> keySet() {
    return values.keySet();
  }
}
