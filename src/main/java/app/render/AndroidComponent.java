/*
 * Adapts a SceneTarget_android to the IComponent interface, so code written against IComponent can
 * register input listeners and read or set size and location on it. Each listener add, remove and
 * get call looks up the target's event holder through the static SceneTarget_android.eventsOf on
 * every call rather than caching it, so the listeners are kept by that holder, not by this object.
 * Location and size are read from and written to the target's app location and app size.
 * getAwtCanvas returns null and requestFocus does nothing.
 */
package app.render;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.target.android.SceneTarget_android;

public final class AndroidComponent implements IComponent {
    /**
     * The only state; set once by the constructor and read by every method, so getLocation,
     * getSize and setSize throw NullPointerException if it is null.
     */
    private SceneTarget_android target;

    public AndroidComponent(SceneTarget_android target) {
        this.target = target;
    }

    @Override
    public final void addFocusListener(FocusListener listener) {
        // Forwards to the holder that eventsOf returns for this target, the same lookup the
        // matching get and remove methods use.
        SceneTarget_android.eventsOf(target).addFocusListener(listener);
    }

    @Override
    public final void addKeyListener(KeyListener listener) {
        SceneTarget_android.eventsOf(target).addKeyListener(listener);
    }

    @Override
    public final void addMouseListener(MouseListener listener) {
        SceneTarget_android.eventsOf(target).addMouseListener(listener);
    }

    @Override
    public final void addMouseMotionListener(MouseMotionListener listener) {
        SceneTarget_android.eventsOf(target).addMouseMotionListener(listener);
    }

    @Override
    public final void addMouseWheelListener(MouseWheelListener listener) {
        SceneTarget_android.eventsOf(target).addMouseWheelListener(listener);
    }

    @Override
    public final Object getAwtCanvas() {
        // Always null, so callers of this method must cope with there being no AWT canvas.
        return null;
    }

    @Override
    public final Iterable getFocusListeners() {
        // The Iterable from the event holder is returned as is, without wrapping.
        return SceneTarget_android.eventsOf(target).getFocusListeners();
    }

    @Override
    public final Iterable getKeyListeners() {
        return SceneTarget_android.eventsOf(target).getKeyListeners();
    }

    @Override
    public final Point getLocation() {
        return target.getAppLocation();
    }

    @Override
    public final Iterable getMouseListeners() {
        return SceneTarget_android.eventsOf(target).getMouseListeners();
    }

    @Override
    public final Iterable getMouseMotionListeners() {
        return SceneTarget_android.eventsOf(target).getMouseMotionListeners();
    }

    @Override
    public final Iterable getMouseWheelListeners() {
        return SceneTarget_android.eventsOf(target).getMouseWheelListeners();
    }

    @Override
    public final Size getSize() {
        return target.getAppSize();
    }

    @Override
    public final void removeFocusListener(FocusListener listener) {
        SceneTarget_android.eventsOf(target).removeFocusListener(listener);
    }

    @Override
    public final void removeKeyListener(KeyListener listener) {
        SceneTarget_android.eventsOf(target).removeKeyListener(listener);
    }

    @Override
    public final void removeMouseListener(MouseListener listener) {
        SceneTarget_android.eventsOf(target).removeMouseListener(listener);
    }

    @Override
    public final void removeMouseMotionListener(MouseMotionListener listener) {
        SceneTarget_android.eventsOf(target).removeMouseMotionListener(listener);
    }

    @Override
    public final void removeMouseWheelListener(MouseWheelListener listener) {
        SceneTarget_android.eventsOf(target).removeMouseWheelListener(listener);
    }

    @Override
    public final void requestFocus() {}

    @Override
    public final void setSize(int width, int height) {
        // The two ints are packed into a new Size, the same type getSize returns, before being
        // handed to the target.
        target.setAppSize(new Size(width, height));
    }
}
