/*
 * Turns touch, key and focus callbacks from one Android View into the engine's own mouse, key and
 * focus events and hands them to registered listeners. The constructor registers the instance on
 * the view for all three callback kinds, so the view's input flows straight into onTouch, onKey
 * and onFocusChange. Touch is emulated as a single mouse button: down becomes a possible move plus
 * a press, move becomes a drag, and up becomes a release plus a click or double click. The Point
 * fields carry positions from one touch callback to the next. Each listener list is a plain Array
 * that its add method keeps free of duplicates.
 */
package com.ixledex.scene.target.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class AndroidEvents implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {
    
    /**
     * Button number stamped on every emulated press, release, click and drag; it is a public
     * mutable static, so a change affects every instance from the next touch on.
     */
    public static int MOUSE_BUTTON_EMULATED = 1;

    /**
     * Deadline for a second tap to count as a double click: set to the first click's event time
     * plus MouseEvent.DOUBLE_CLICK_DELAY, and reset to 0 after a double click so a third tap
     * starts over as a single click.
     */
    private long lastClickTime;
    
    /**
     * Source component given to every event this class builds.
     */
    private final IComponent component;
    
    private final Array mouseWheelListeners;

    private final Array mouseMotionListeners;

    private final Array mouseListeners;

    private final Array keyListeners;

    private final Array focusListeners;
    
    /**
     * Position seen by the previous touch callback of any action, starting at (-1, -1);
     * ACTION_DOWN compares against it to decide whether to fire a move first.
     */
    private final Point lastTouchPoint;

    /**
     * Last position reported by a drag; ACTION_MOVE fires only when the touch leaves it, so
     * repeated moves at the same whole pixel are dropped.
     */
    private final Point dragPoint;
    
    /**
     * Where the current touch went down; the release must stay within the click tolerance of it to
     * produce a click.
     */
    private final Point pressPoint;
    
    /**
     * Position of the last touch release, click or not; a second click counts as a double only if
     * it lands within the tolerance of it.
     */
    private final Point lastClickPoint;
    
    public AndroidEvents(IComponent component, View view) {
        super();

        this.component = component;
        this.mouseWheelListeners = new Array();
        this.mouseMotionListeners = new Array();
        this.mouseListeners = new Array();
        this.keyListeners = new Array();
        this.focusListeners = new Array();
        this.lastTouchPoint = new Point(-1, -1);
        this.dragPoint = new Point(-1, -1);
        this.pressPoint = new Point(-1, -1);
        this.lastClickPoint = new Point(-1, -1);

        // Routes the view's key, touch and focus callbacks to this instance; a view holds only one
        // listener of each kind, so building a second AndroidEvents on the same view takes them
        // over.
        view.setFocusable(true);
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);
        view.setOnFocusChangeListener(this);

        // Squared click tolerance, scaled to the UI
        final float tolerance = 8.0F * UI.SCALE;
        // MouseEvent.CLICK_TOLERANCE is a static shared by all MouseEvent users, so the last
        // instance constructed sets it. Squaring lets callers skip a square root: with UI.SCALE 2
        // the radius is 16 pixels and the stored value 256.
        MouseEvent.CLICK_TOLERANCE = (int) (tolerance * tolerance);
    }

    /**
     * Squared distance from the point to (x, y), compared against the squared CLICK_TOLERANCE;
     * e.g. (100, 100) to (110, 108) gives 100 + 64 = 164.
     */
    private static final int squaredDistance(Point pointOfReference, int x, int y) {
        final int dx = pointOfReference.getX() - x;
        final int dy = pointOfReference.getY() - y;
        return dx * dx + dy * dy;
    }

    public void addFocusListener(FocusListener listener) {
        // A listener already in the list is ignored, so it is notified once per event however
        // often it is added; the other add methods follow the same rule.
        if (! focusListeners.contains(listener))
            focusListeners.add(listener);
    }

    public void addKeyListener(KeyListener listener) {
        if (! keyListeners.contains(listener))
            keyListeners.add(listener);
    }

    public void addMouseListener(MouseListener listener) {
        if (! mouseListeners.contains(listener))
            mouseListeners.add(listener);
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        if (! mouseMotionListeners.contains(listener))
            mouseMotionListeners.add(listener);
    }

    public void addMouseWheelListener(MouseWheelListener listener) {
        if (! mouseWheelListeners.contains(listener))
            mouseWheelListeners.add(listener);
    }

    public Iterable getFocusListeners() {
        // Returns the backing list itself rather than a copy, so later add and remove calls show
        // through it; the other getters do the same.
        return focusListeners;
    }

    public Iterable getKeyListeners() {
        return keyListeners;
    }

    public Iterable getMouseListeners() {
        return mouseListeners;
    }

    public Iterable getMouseMotionListeners() {
        return mouseMotionListeners;
    }

    public Iterable getMouseWheelListeners() {
        return mouseWheelListeners;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // One event object, with its id picked by the focus direction, is handed to every
        // listener.
        final FocusEvent event
                = new FocusEvent(component, hasFocus ? 1004 : 1005);
        for (final FocusListener listener : (Iterable<FocusListener>) focusListeners)
            if(hasFocus) {
                listener.focusGained(event);
            } else {
                listener.focusLost(event);
            }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Translate Android key codes into the engine's key codes
        final int key;
        // Switches on event.getKeyCode(), not the keyCode parameter; both Alt keys map to one
        // engine code, both Shift keys to another, and DPAD_CENTER shares Enter's code.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HOME:
            key = 36;
            break;
        case KeyEvent.KEYCODE_BACK:
            key = 27;
            break;
        case KeyEvent.KEYCODE_0:
            key = 48;
            break;
        case KeyEvent.KEYCODE_1:
            key = 49;
            break;
        case KeyEvent.KEYCODE_2:
            key = 50;
            break;
        case KeyEvent.KEYCODE_3:
            key = 51;
            break;
        case KeyEvent.KEYCODE_4:
            key = 52;
            break;
        case KeyEvent.KEYCODE_5:
            key = 53;
            break;
        case KeyEvent.KEYCODE_6:
            key = 54;
            break;
        case KeyEvent.KEYCODE_7:
            key = 55;
            break;
        case KeyEvent.KEYCODE_8:
            key = 56;
            break;
        case KeyEvent.KEYCODE_9:
            key = 57;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            key = 38;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            key = 40;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            key = 37;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            key = 39;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            key = 10;
            break;
        case KeyEvent.KEYCODE_CLEAR:
            key = 12;
            break;
        case KeyEvent.KEYCODE_A:
            key = 65;
            break;
        case KeyEvent.KEYCODE_B:
            key = 66;
            break;
        case KeyEvent.KEYCODE_C:
            key = 67;
            break;
        case KeyEvent.KEYCODE_D:
            key = 68;
            break;
        case KeyEvent.KEYCODE_E:
            key = 69;
            break;
        case KeyEvent.KEYCODE_F:
            key = 70;
            break;
        case KeyEvent.KEYCODE_G:
            key = 71;
            break;
        case KeyEvent.KEYCODE_H:
            key = 72;
            break;
        case KeyEvent.KEYCODE_I:
            key = 73;
            break;
        case KeyEvent.KEYCODE_J:
            key = 74;
            break;
        case KeyEvent.KEYCODE_K:
            key = 75;
            break;
        case KeyEvent.KEYCODE_L:
            key = 76;
            break;
        case KeyEvent.KEYCODE_M:
            key = 77;
            break;
        case KeyEvent.KEYCODE_N:
            key = 78;
            break;
        case KeyEvent.KEYCODE_O:
            key = 79;
            break;
        case KeyEvent.KEYCODE_P:
            key = 80;
            break;
        case KeyEvent.KEYCODE_Q:
            key = 81;
            break;
        case KeyEvent.KEYCODE_R:
            key = 82;
            break;
        case KeyEvent.KEYCODE_S:
            key = 83;
            break;
        case KeyEvent.KEYCODE_T:
            key = 84;
            break;
        case KeyEvent.KEYCODE_U:
            key = 85;
            break;
        case KeyEvent.KEYCODE_V:
            key = 86;
            break;
        case KeyEvent.KEYCODE_W:
            key = 87;
            break;
        case KeyEvent.KEYCODE_X:
            key = 88;
            break;
        case KeyEvent.KEYCODE_Y:
            key = 89;
            break;
        case KeyEvent.KEYCODE_Z:
            key = 90;
            break;
        case KeyEvent.KEYCODE_COMMA:
            key = 44;
            break;
        case KeyEvent.KEYCODE_PERIOD:
            key = 46;
            break;
        case KeyEvent.KEYCODE_ALT_LEFT:
            key = 18;
            break;
        case KeyEvent.KEYCODE_ALT_RIGHT:
            key = 18;
            break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
            key = 16;
            break;
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            key = 16;
            break;
        case KeyEvent.KEYCODE_TAB:
            key = 9;
            break;
        case KeyEvent.KEYCODE_SPACE:
            key = 32;
            break;
        case KeyEvent.KEYCODE_DEL:
            key = 8;
            break;
        case KeyEvent.KEYCODE_MINUS:
            key = 45;
            break;
        case KeyEvent.KEYCODE_EQUALS:
            key = 61;
            break;
        case KeyEvent.KEYCODE_LEFT_BRACKET:
            key = 161;
            break;
        case KeyEvent.KEYCODE_RIGHT_BRACKET:
            key = 162;
            break;
        case KeyEvent.KEYCODE_BACKSLASH:
            key = 92;
            break;
        case KeyEvent.KEYCODE_SEMICOLON:
            key = 59;
            break;
        case KeyEvent.KEYCODE_SLASH:
            key = 47;
            break;
        case KeyEvent.KEYCODE_AT:
            key = 512;
            break;
        case KeyEvent.KEYCODE_FORWARD_DEL:
            key = 127;
            break;
        default:
            // Unmapped keys return false, so Android keeps handling them and no listener sees
            // them.
            return false;
        }

        final long when = event.getEventTime();
        int modifiers = 0;
        final int metaState = event.getMetaState();
        // Shift is assigned rather than ORed because modifiers is still 0; each later flag is ORed
        // in, so Shift with Ctrl yields 64 | 0x80 = 192.
        if (event.isShiftPressed()) modifiers = 64;
        if (event.isAltPressed()) modifiers |= 0x200;
        // Ctrl (META_CTRL_ON)
        if ((metaState & 0x1000) != 0) modifiers |= 0x80;
        // Meta (META_META_ON)
        if ((metaState & 0x10000) != 0) modifiers |= 0x100;
        char character = (char)event.getUnicodeChar();
        if(character == 0) character = '\uffff';
        switch (event.getAction()) {
            // A key down reports only a press; nothing is typed until the key comes up.
            case android.view.KeyEvent.ACTION_DOWN:
                final com.ixledex.io.event.KeyEvent downEvent
                    = new com.ixledex.io.event.KeyEvent(component,
                        401, when, modifiers, key, character);
                for (final KeyListener listener : (Iterable<KeyListener>) keyListeners)
                    listener.keyPressed(downEvent);
                break;
            case android.view.KeyEvent.ACTION_UP:
                final com.ixledex.io.event.KeyEvent typeEvent = new com.ixledex.io.event.KeyEvent(component,
                        400, when, modifiers, key, character);
                final com.ixledex.io.event.KeyEvent upEvent
                        = new com.ixledex.io.event.KeyEvent(component,
                                402, when, modifiers, key, character);
                // Every listener gets keyReleased before any listener gets keyTyped; both events
                // carry the same time, modifiers, key and character.
                for (final KeyListener listener : (Iterable<KeyListener>) keyListeners)
                    listener.keyReleased(upEvent);
                for (final KeyListener listener : (Iterable<KeyListener>) keyListeners)
                    listener.keyTyped(typeEvent);
                break;
            // Repeated-key batches are declined; any other action falls through to return true
            // without notifying anyone.
            case android.view.KeyEvent.ACTION_MULTIPLE:
                return false;
        }
        // Returning true marks the key as consumed by this view.
        return true;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        boolean result;
        final long when;
        // Coordinates are truncated to whole pixels, so moves within one pixel compare equal in
        // the checks below.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        when = event.getEventTime();

        switch (event.getAction()) {
        case android.view.MotionEvent.ACTION_DOWN:
            // Check for move
            if (x != lastTouchPoint.getX() || y != lastTouchPoint.getY()) {
                final MouseEvent moveEvent = new MouseEvent(component,
                        503, when, 0, x, y, 0, 0);
                for (final MouseMotionListener listener : (Iterable<MouseMotionListener>) mouseMotionListeners)
                    listener.mouseMoved(moveEvent);
            }

             // Fire press
            final MouseEvent pressEvent = new MouseEvent(component,
                    501, when, 0, x, y, 0, MOUSE_BUTTON_EMULATED);
            for (final MouseListener listener : (Iterable<MouseListener>) mouseListeners) {
                listener.mousePressed(pressEvent);
            }
            // Set after the press listeners run, so the next release and the next move are
            // measured from this spot; the press itself carries click count 0.
            this.pressPoint.set(x, y);
            this.dragPoint.set(x, y);
            result = true;
            break;

        case android.view.MotionEvent.ACTION_UP:
            // The release always fires, however far the finger moved; click detection follows it.
            final MouseEvent releaseEvent = new MouseEvent(component,
                    502, when, 0, x, y, 1, MOUSE_BUTTON_EMULATED);
            for (final MouseListener listener : (Iterable<MouseListener>) mouseListeners) {
                listener.mouseReleased(releaseEvent);
            }

            // Fire click
            if (squaredDistance(this.pressPoint, x, y) <= MouseEvent.CLICK_TOLERANCE) {
                int clickCount = 1;
                int clickX;
                int clickY;
                final long time = event.getEventTime();
                // A double click needs a pending deadline (nonzero), this release before it, and
                // this release near the previous one; lastClickPoint still holds the previous
                // release here because it is updated only after this block.
                if (this.lastClickTime != 0 && time < this.lastClickTime
                        && squaredDistance(this.lastClickPoint, x, y) <= MouseEvent.CLICK_TOLERANCE) {
                    // Double click
                    this.lastClickTime = 0L;
                    clickCount = 2;
                    // The double click reports the first click's position, not this release's.
                    clickX = this.lastClickPoint.getX();
                    clickY = this.lastClickPoint.getY();
                }
                else {
                    // Opens a new double-click window; e.g. a click at time 1000 with a
                    // DOUBLE_CLICK_DELAY of 300 lets a second click before 1300 count as a double.
                    this.lastClickTime = time + MouseEvent.DOUBLE_CLICK_DELAY;
                    clickX = x;
                    clickY = y;
                }
                final MouseEvent clickEvent = new MouseEvent(component,
                        500, when, 0,
                        clickX, clickY, clickCount, MOUSE_BUTTON_EMULATED);
                for (final MouseListener listener : (Iterable<MouseListener>) mouseListeners) {
                    listener.mouseClicked(clickEvent);
                }
            }
            // Updated on every release, even one too far from its press to click, so the next
            // double-click check measures from here.
            this.lastClickPoint.set(x, y);
            result = true;
            break;

        case android.view.MotionEvent.ACTION_MOVE:
            // A drag is sent only when the whole-pixel position changes from the last drag; the
            // event carries modifier 0x400 and click count 1.
            if (x != this.dragPoint.getX() || y != this.dragPoint.getY()) {
                this.dragPoint.set(x, y);
                final MouseEvent dragEvent = new MouseEvent(component,
                        506, when, 0x400, x, y, 1, MOUSE_BUTTON_EMULATED);
                for (final MouseMotionListener listener : (Iterable<MouseMotionListener>) mouseMotionListeners) {
                    listener.mouseDragged(dragEvent);
                }
            }
            result = true;
            break;

        // Other actions, such as ACTION_CANCEL, fire nothing and return false.
        default:
            result = false;
            break;
        }

        // Stored after every action, unhandled ones included, for the next ACTION_DOWN's move
        // check.
        lastTouchPoint.set(x, y);
        return result;
    }

    public void removeFocusListener(FocusListener listener) {
        focusListeners.remove(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        mouseMotionListeners.remove(listener);
    }

    public void removeMouseWheelListener(MouseWheelListener listener) {
        mouseWheelListeners.remove(listener);
    }
}
