/*
 * A growable last-in-first-out object stack backed by an array. pop nulls the vacated slot so no
 * reference to the removed item is kept, and it returns null when the stack is empty.
 */
package app.render;

import com.ixledex.math.MathFunc;

public final class ObjectStack
{
  public ObjectStack(int initialSize, int growBy) {
    this.items = new Object[initialSize];
    this.growFactor = growBy;
    this.size = 0;
  }

  public Object pop() {
    Object[] items = this.items;
    int last_index = this.size - 1;
    Object last_element = null;
    if (last_index >= 0) {
      last_element = items[last_index];
      items[last_index] = null;
      --this.size;
    }

    return last_element;
  }

  public void push(Object o) {
    Object[] items = this.items;
    int capacity = items.length;
    int growth = this.size + 1;
    // Growth happens when a push would fill the last slot, so at least one slot always stays free.
    // For example, with capacity 16, size 15 and growBy 4, growth is 16, which is at least 16, so
    // the array grows to 20. A growBy of 0 doubles the capacity, and the max with growth still
    // leaves room when the capacity is 0.
    if (growth >= capacity) {
      int grow = this.growFactor == 0 ? capacity : this.growFactor;
      capacity += grow;
      int growSize = MathFunc.max(capacity, growth);
      Object[] grown = new Object[growSize];
      System.arraycopy(items, 0, grown, 0, this.size);
      items = grown;
      this.items = grown;
    }

    items[this.size] = o;
    ++this.size;
  }

  private Object[] items;
  private int size;
  private final int growFactor;
}
