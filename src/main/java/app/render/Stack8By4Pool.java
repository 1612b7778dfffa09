package app.render;

/**
 * Gives each thread its own ObjectStack, starting at 8 slots and growing by 4.
 */
public final class Stack8By4Pool extends ThreadLocal
{

  @Override
  protected Object initialValue() {
    return new ObjectStack(8, 4);
  }
}
