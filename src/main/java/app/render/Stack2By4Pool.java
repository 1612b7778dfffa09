package app.render;

/**
 * Gives each thread its own ObjectStack, starting at 2 slots and growing by 4.
 */
public final class Stack2By4Pool extends ThreadLocal
{

  @Override
  protected Object initialValue() {
    return new ObjectStack(2, 4);
  }
}
