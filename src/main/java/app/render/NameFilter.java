/*
 * Accepts a GameObject whose name equals the given name; a non-GameObject input fails the cast,
 * and the name given at construction must be non-null.
 */
package app.render;

import com.ixledex.gamekit.GameObject;
import com.ixledex.util.IFilter;

public final class NameFilter implements IFilter {
    private final String name;

    public NameFilter(String name) {
        this.name = name;
    }

    @Override
    public final boolean accept(final Object object) {
        final GameObject o = (GameObject) object;
        return name.equals(o.getName());
    }

}
