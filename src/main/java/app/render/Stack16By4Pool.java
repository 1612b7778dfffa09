package app.render;

/**
 * Creates a separate per-thread ObjectStack with 16 initial slots and a growth step of 4.
 */
public final class Stack16By4Pool extends ThreadLocal
{

  @Override
  protected Object initialValue() {
    return new ObjectStack(16, 4);
  }
}
