package app.render;

/**
 * Provides a scratch object stack per thread.
 */
public final class ThreadLocalScratch extends ThreadLocal {
    /**
     * Each thread gets its own ObjectStack on its first get().
     */
    @Override
    protected final Object initialValue() {
        return new ObjectStack(8, 4);
    }
}
