package app.render;

/**
 * Gives each thread its own ObjectStack, starting at 16 slots and growing by 8.
 */
public final class Stack16By8AltPool extends ThreadLocal
{

  @Override
  protected Object initialValue() {
    return new ObjectStack(16, 8);
  }
}
